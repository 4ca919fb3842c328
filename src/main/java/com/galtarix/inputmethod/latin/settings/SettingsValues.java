/*
 * Snapshot of the key feedback settings, read through Settings when constructed and never updated,
 * so a new instance is needed to see later changes.
 */
package com.galtarix.inputmethod.latin.settings;

import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * The key feedback settings, read once from the preferences.
 */
public final class SettingsValues {
    public final boolean keypressSoundOn;
    public final float keypressSoundVolume;
    public final boolean keypressVibrationOn;
    public final boolean longPressVibrationOn;
    public final int keypressVibrationDuration;

    public SettingsValues(SharedPreferences prefs, Resources res) {
        keypressSoundOn = Settings.readKeypressSoundEnabled(prefs, res);
        keypressSoundVolume = Settings.readKeypressSoundVolume(prefs, res);
        keypressVibrationOn = Settings.readVibrationEnabled(prefs, res);
        // There is no separate long-press setting: it follows the key-press vibration switch.
        longPressVibrationOn = keypressVibrationOn;
        keypressVibrationDuration = Settings.readKeypressVibrationDuration(prefs, res);
    }
}
