package com.galtarix.inputmethod.keyboard;

/**
 * A key of the second keyboard's views; only passed around.
 */
public class Key {
}
