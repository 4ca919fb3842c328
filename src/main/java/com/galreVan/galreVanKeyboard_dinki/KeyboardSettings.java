/*
 * Shows the preference screen from R.xml.prefs and, each time the screen is created, fills the
 * skin_selection list with theme names and values from KeyboardGuide.fillThemeList.
 */
package com.galreVan.galreVanKeyboard_dinki;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.ArrayList;
import java.util.List;

import app.guide.KeyboardGuide;

public class KeyboardSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    ListPreference skinPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
        skinPreference = (ListPreference) findPreference("skin_selection");
        List<CharSequence> keyBoardThemes = new ArrayList<>();
        List<CharSequence> keyboardValues = new ArrayList<>();

        // The call fills both lists, which become the preference's labels and stored values,
        // paired by index.
        KeyboardGuide.fillThemeList(this, keyBoardThemes, keyboardValues);

        skinPreference.setEntries(keyBoardThemes.toArray(new CharSequence[0]));
        skinPreference.setEntryValues(keyboardValues.toArray(new CharSequence[0]));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Accepts every new value unchanged.
        return true;
    }
}
