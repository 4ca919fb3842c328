/*
 * Builds the skin chooser in code from the parallel name and value lists filled by KeyboardGuide,
 * one checkbox per skin keyed by its value. A tap stores that value in skin_selection and sets the
 * boxes again; the listener registered by the base class then sees the change and asks
 * KeyboardReloader to reload the running keyboard. updateKeyboardThemeSummary lets another screen
 * show the chosen skin's name.
 */
package com.galtarix.inputmethod.latin.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.galtarix.inputmethod.keyboard.KeyboardReloader;

import java.util.ArrayList;
import java.util.List;

import app.guide.KeyboardGuide;

/**
 * The keyboard's theme is its skin: one entry per skin, the chosen one stored in skin_selection.
 */
public final class ThemeSettingsFragment extends SubScreenFragment {
    /**
     * Holds the chosen skin's value; both readers below fall back to "1" when nothing is stored.
     */
    private static final String KEY = "skin_selection";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        final Context context = getActivity();
        final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        final List<CharSequence> names = new ArrayList<>();
        final List<CharSequence> values = new ArrayList<>();
        KeyboardGuide.fillThemeList(context, names, values);
        for (int i = 0; i < names.size(); i++) {
            final CheckBoxPreference entry = new CheckBoxPreference(context);
            // Not persistent, so checking a box writes nothing under its own key; the choice lives
            // only in skin_selection.
            entry.setPersistent(false);
            entry.setTitle(names.get(i));
            entry.setKey(values.get(i).toString());
            screen.addPreference(entry);
        }
        setPreferenceScreen(screen);
        updateChecks();
    }

    private void updateChecks() {
        final String selected = getSharedPreferences().getString(KEY, "1");
        final PreferenceScreen screen = getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            final CheckBoxPreference entry = (CheckBoxPreference) screen.getPreference(i);
            // Only an entry whose key equals the stored value ends up checked, whatever the tap
            // did to the tapped box.
            entry.setChecked(entry.getKey().equals(selected));
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        getSharedPreferences().edit().putString(KEY, preference.getKey()).apply();
        updateChecks();
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (KEY.equals(key)) {
            // Reloads only for the skin key; other changes are ignored.
            KeyboardReloader.onSettingsChanged();
        }
    }

    /**
     * Shows the name of the chosen skin.
     */
    public static void updateKeyboardThemeSummary(Preference pref) {
        final Context context = pref.getContext();
        final List<CharSequence> names = new ArrayList<>();
        final List<CharSequence> values = new ArrayList<>();
        KeyboardGuide.fillThemeList(context, names, values);
        // Example: values "1" and "2" with "2" stored gives index 1 and that skin's name; a stored
        // value not in the list gives -1 and clears the summary.
        final int index = values.indexOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY, "1"));
        pref.setSummary(index < 0 ? null : names.get(index));
    }
}
