/*
 * Static readers that map each setting to its preference key and fallback value; they read only
 * the SharedPreferences, and their Resources and Context parameters go unused. Defaults come from
 * the readDefault methods: -1 for sound volume and vibration duration, 1.0 for sensitivity and all
 * four height scales.
 */
package com.galtarix.inputmethod.latin.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * Reads the second keyboard's settings under the keys and in the types that its screens write.
 * A negative volume or vibration duration stands for the system default.
 */
public final class Settings {
    /**
     * Only static methods; no instances.
     */
    private Settings() {
    }

    // Shared with the keyboard's own settings screen, which switches sound and vibration.
    public static boolean readVibrationEnabled(SharedPreferences prefs, Resources res) {
        // Vibration is on until the switch writes false, while sound below starts off.
        return prefs.getBoolean("vibrate_on", true);
    }

    public static boolean readKeypressSoundEnabled(SharedPreferences prefs, Resources res) {
        return prefs.getBoolean("sound_on", false);
    }

    public static float readDefaultKeypressSoundVolume(Resources res) {
        return -1.0f;
    }

    public static float readKeypressSoundVolume(SharedPreferences prefs, Resources res) {
        // Read as a float, so a value saved under this key with another type makes getFloat throw.
        return prefs.getFloat("pref_keypress_sound_volume", readDefaultKeypressSoundVolume(res));
    }

    public static int readDefaultKeypressVibrationDuration(Resources res) {
        return -1;
    }

    public static int readKeypressVibrationDuration(SharedPreferences prefs, Resources res) {
        return prefs.getInt("pref_vibration_duration_settings", readDefaultKeypressVibrationDuration(res));
    }

    public static float readDefaultKeySensitivity() {
        return 1.0f;
    }

    public static float readKeySensitivity(SharedPreferences prefs) {
        return prefs.getFloat("pref_key_sensitivity", readDefaultKeySensitivity());
    }

    public static float readDefaultKeyboardHeightScale() {
        return 1.0f;
    }

    /**
     * Portrait and landscape heights have separate keys for the two keyboards, and all fall back
     * to the same scale of 1.0.
     */
    public static float readKeyboardHeightScale(SharedPreferences prefs) {
        return prefs.getFloat("pref_galtarix_keyboard_height", readDefaultKeyboardHeightScale());
    }

    public static float readQwertyKeyboardHeightScale(SharedPreferences prefs) {
        return prefs.getFloat("pref_qwerty_keyboard_height", readDefaultKeyboardHeightScale());
    }

    public static float readKeyboardLandscapeHeightScale(SharedPreferences prefs) {
        return prefs.getFloat("pref_galtarix_keyboard_landscape_height", readDefaultKeyboardHeightScale());
    }

    public static float readQwertyKeyboardLandscapeHeightScale(SharedPreferences prefs) {
        return prefs.getFloat("pref_qwerty_keyboard_landscape_height", readDefaultKeyboardHeightScale());
    }

    public static boolean readShowDebugSettings(SharedPreferences prefs) {
        return prefs.getBoolean("show_debug_settings", false);
    }

    public static boolean readShowKeyPreviewPopupOption(Resources res) {
        // Returns true whatever the resources hold, so any caller asking whether to offer the key
        // preview option gets yes.
        return true;
    }

    public static boolean readKeyPreviewPopupEnabled(SharedPreferences prefs, Resources res) {
        return prefs.getBoolean("popup_on", true);
    }

    public static boolean readShowSetupWizardIcon(SharedPreferences prefs, Context context) {
        // The setup wizard icon stays hidden unless the key holds true.
        return prefs.getBoolean("pref_show_setup_wizard_icon", false);
    }
}
