/*
 * Shows the custom keys settings screen from XML and asks KeyboardReloader to reload on every
 * preference change.
 */
package com.galtarix.inputmethod.latin.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.galtarix.inputmethod.keyboard.KeyboardReloader;
import com.galtarix.inputmethod.latin.R;

public final class CustomKeysSettingsFragment extends SubScreenFragment {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.prefs_screen_custom_keys);
        getResources();

        getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        KeyboardReloader.onSettingsChanged();
    }
}
