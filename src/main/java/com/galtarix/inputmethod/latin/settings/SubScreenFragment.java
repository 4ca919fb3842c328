/*
 * Base for the settings sub screens, giving them a change listener on their preferences and
 * helpers keyed by preference key that skip keys not on the screen. Subclasses override
 * onSharedPreferenceChanged; the default ignores every change.
 */
package com.galtarix.inputmethod.latin.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * Base of the settings sub screens: it hears every change of the preferences while it exists.
 */
public abstract class SubScreenFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Registration in onCreate is paired with removal in onDestroy, so changes stop reaching
        // the fragment once it is destroyed.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    SharedPreferences getSharedPreferences() {
        return getPreferenceManager().getSharedPreferences();
    }

    void setPreferenceEnabled(String key, boolean enabled) {
        final Preference preference = findPreference(key);
        // A key not on the screen is ignored, here and in removePreference.
        if (preference != null) {
            preference.setEnabled(enabled);
        }
    }

    void removePreference(String key) {
        final Preference preference = findPreference(key);
        if (preference != null) {
            getPreferenceScreen().removePreference(preference);
        }
    }

    void updateListPreferenceSummaryToCurrentValue(String key) {
        // The key must name a ListPreference or the cast fails; the summary becomes the label of
        // the stored value, or null when no entry matches.
        final ListPreference preference = (ListPreference) findPreference(key);
        if (preference != null) {
            preference.setSummary(preference.getEntry());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    }
}
