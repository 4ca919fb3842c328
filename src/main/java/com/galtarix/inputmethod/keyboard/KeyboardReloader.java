package com.galtarix.inputmethod.keyboard;

import com.galtarix.inputmethod.latin.LatinIME;

/**
 * Lets the settings screens reload the running second keyboard after a change.
 */
public final class KeyboardReloader {
    private static LatinIME latinIme;

    private KeyboardReloader() {
    }

    public static void setLatinIme(LatinIME ime) {
        latinIme = ime;
    }

    public static void onSettingsChanged() {
        if (latinIme != null) {
            latinIme.reloadKeyboard();
        }
    }
}
