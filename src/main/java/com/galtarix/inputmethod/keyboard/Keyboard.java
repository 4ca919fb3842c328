package com.galtarix.inputmethod.keyboard;

/**
 * A keyboard of the second keyboard's views; only passed around.
 */
public class Keyboard {
}
