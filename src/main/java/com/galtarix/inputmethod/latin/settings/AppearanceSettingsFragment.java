/*
 * Builds the appearance settings screen and wires five seek-bar dialogs. Four of them set portrait
 * and landscape height scales for the galtarix and qwerty keyboards, each stored as a float and
 * shown as progress times 100; the fifth sets a one-hand mode size stored as a plain int. One
 * entry raises the soft keyboard over this screen so changes can be tried out, and another opens
 * BackgroundImagePickerActivity. On every preference change the keyboard is told to reload, the
 * soft keyboard is hidden and the theme summary is refreshed. Pausing also hides the soft
 * keyboard.
 */
package com.galtarix.inputmethod.latin.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.view.inputmethod.InputMethodManager;

import com.galtarix.inputmethod.keyboard.KeyboardReloader;
import com.galtarix.inputmethod.latin.R;

public final class AppearanceSettingsFragment extends SubScreenFragment {
    /**
     * Sets up the galtarix portrait height slider and then the qwerty one. If the first preference
     * is absent, the method returns before it looks for the second, so the qwerty slider gets a
     * listener only when both are on the screen.
     */
    private void setupKeyboardHeightPreferences() {
        SeekBarDialogPreference pref = (SeekBarDialogPreference) findPreference("pref_galtarix_keyboard_height");
        if (pref == null) return;

        final SharedPreferences prefs = getSharedPreferences();
        final Resources r = getResources();
        pref.setListener(new SeekBarDialogPreference.Listener() {
            @Override
            public int getDefaultValue(String key) {
                // The two portrait height sliders share one default scale, and a scale of 1.0 maps
                // to progress 100.
                return toProgress(Settings.readDefaultKeyboardHeightScale());
            }

            @Override
            public void previewValue(int progress) {
                // no-op
            }

            @Override
            public void persistValue(int progress, String key) {
                prefs.edit().putFloat(key, fromProgress(progress)).apply();
            }

            @Override
            public String formatValue(int progress) {
                // A negative progress is shown with the system default label.
                if (progress < 0) {
                    return r.getString(R.string.settings_system_default);
                } else {
                    return Integer.toString(progress);
                }
            }

            @Override
            public void removeValue(String key) {
                prefs.edit().remove(key).apply();
            }

            @Override
            public int currentValue(String key) {
                return toProgress(Settings.readKeyboardHeightScale(prefs));
            }

            // Truncating cast: a stored scale of 1.25 gives 125, and 0.5 gives 50.
            private int toProgress(float value) {
                return (int)(value * 100);
            }

            // Progress 125 is saved as 1.25.
            private float fromProgress(int value) {
                return value / 100f;
            }
        });

        // Reuses the same prefs and Resources. This listener differs from the one above only in
        // reading its current value through readQwertyKeyboardHeightScale.
        pref = (SeekBarDialogPreference) findPreference("pref_qwerty_keyboard_height");
        if (pref == null) {
            return;
        }

        pref.setListener(new SeekBarDialogPreference.Listener() {
            @Override
            public int getDefaultValue(String key) {
                return toProgress(Settings.readDefaultKeyboardHeightScale());
            }

            @Override
            public void previewValue(int progress) {
                // no-op
            }

            @Override
            public void persistValue(int progress, String key) {
                prefs.edit().putFloat(key, fromProgress(progress)).apply();
            }

            @Override
            public String formatValue(int progress) {
                if (progress < 0) {
                    return r.getString(R.string.settings_system_default);
                } else {
                    return Integer.toString(progress);
                }
            }

            @Override
            public void removeValue(String key) {
                prefs.edit().remove(key).apply();
            }

            @Override
            public int currentValue(String key) {
                return toProgress(Settings.readQwertyKeyboardHeightScale(prefs));
            }

            private int toProgress(float value) {
                return (int)(value * 100);
            }

            private float fromProgress(int value) {
                return value / 100f;
            }
        });
    }

    /**
     * Landscape version of setupKeyboardHeightPreferences. It has the same early return, which
     * skips the qwerty slider when the galtarix one is missing.
     */
    private void setupLandscapeHeightPreferences() {
        SeekBarDialogPreference pref = (SeekBarDialogPreference) findPreference("pref_galtarix_keyboard_landscape_height");
        if (pref == null) {
            return;
        }

        final SharedPreferences prefs = getSharedPreferences();
        final Resources r = getResources();
        pref.setListener(new SeekBarDialogPreference.Listener() {
            @Override
            public int getDefaultValue(String key) {
                // The landscape sliders use the same default scale as the portrait ones.
                return toProgress(Settings.readDefaultKeyboardHeightScale());
            }

            @Override
            public void previewValue(int progress) {
                // no-op
            }

            @Override
            public void persistValue(int progress, String key) {
                prefs.edit().putFloat(key, fromProgress(progress)).apply();
            }

            @Override
            public String formatValue(int progress) {
                if (progress < 0) {
                    return r.getString(R.string.settings_system_default);
                } else {
                    return Integer.toString(progress);
                }
            }

            @Override
            public void removeValue(String key) {
                prefs.edit().remove(key).apply();
            }

            @Override
            public int currentValue(String key) {
                return toProgress(Settings.readKeyboardLandscapeHeightScale(prefs));
            }

            private int toProgress(float value) {
                return (int)(value * 100);
            }

            private float fromProgress(int value) {
                return value / 100f;
            }
        });

        // Differs from the galtarix landscape listener only in reading its current value through
        // readQwertyKeyboardLandscapeHeightScale.
        pref = (SeekBarDialogPreference) findPreference("pref_qwerty_keyboard_landscape_height");
        if (pref == null) {
            return;
        }

        pref.setListener(new SeekBarDialogPreference.Listener() {
            @Override
            public int getDefaultValue(String key) {
                return toProgress(Settings.readDefaultKeyboardHeightScale());
            }

            @Override
            public void previewValue(int progress) {
                // no-op
            }

            @Override
            public void persistValue(int progress, String key) {
                prefs.edit().putFloat(key, fromProgress(progress)).apply();
            }

            @Override
            public String formatValue(int progress) {
                if (progress < 0) {
                    return r.getString(R.string.settings_system_default);
                } else {
                    return Integer.toString(progress);
                }
            }

            @Override
            public void removeValue(String key) {
                prefs.edit().remove(key).apply();
            }

            @Override
            public int currentValue(String key) {
                return toProgress(Settings.readQwertyKeyboardLandscapeHeightScale(prefs));
            }

            private int toProgress(float value) {
                return (int)(value * 100);
            }

            private float fromProgress(int value) {
                return value / 100f;
            }
        });
    }

    /**
     * The one-hand size is stored unscaled as an int, so progress 72 is saved as 72.
     */
    private void setupOneHandSizePreference() {
        SeekBarDialogPreference pref = (SeekBarDialogPreference) findPreference("pref_one_hand_mode_size");
        if (pref == null) {
            return;
        }
        final SharedPreferences prefs = getSharedPreferences();
        final Resources r = getResources();
        pref.setListener(new SeekBarDialogPreference.Listener() {
            @Override
            public int getDefaultValue(String key) {
                // 80 matches the fallback in currentValue, so a reset and an unset key show the
                // same value.
                return 80;
            }

            @Override
            public void previewValue(int progress) {
                // no-op
            }

            @Override
            public void persistValue(int progress, String key) {
                prefs.edit().putInt(key, progress).apply();
            }

            @Override
            public String formatValue(int progress) {
                if (progress < 0) {
                    return r.getString(R.string.settings_system_default);
                } else {
                    return Integer.toString(progress);
                }
            }

            @Override
            public void removeValue(String key) {
                prefs.edit().remove(key).apply();
            }

            @Override
            public int currentValue(String key) {
                return prefs.getInt(key, 80);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.prefs_screen_appearance);

        setupKeyboardHeightPreferences();

        setupLandscapeHeightPreferences();

        setupOneHandSizePreference();

        // Making the fragment's view focusable and focused gives showSoftInput a focused view to
        // attach the keyboard to, so the current settings can be tried on this screen.
        findPreference("pref_test_keyboard").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getView().setFocusableInTouchMode(true);
                getView().setFocusable(true);
                getView().requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(getView(), InputMethodManager.SHOW_IMPLICIT);
                return true;
            }
        });

        findPreference("pref_has_background").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent();
                // The picker is started as an ordinary activity and no result is read back here.
                intent.setClass(getActivity(), BackgroundImagePickerActivity.class);
                getActivity().startActivity(intent);
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard opened by the test entry when leaving the screen. Any exception, such
        // as one from a view that is already gone, is ignored so that pausing continues.
        try {

            getView().clearFocus();
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), 0);

        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The theme summary comes from ThemeSettingsFragment, so it shows what was chosen on the
        // theme screen.
        ThemeSettingsFragment.updateKeyboardThemeSummary(findPreference("screen_theme"));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // SubScreenFragment handles the change first, and then the keyboard is asked to reload
        // with the new values.
        super.onSharedPreferenceChanged(sharedPreferences, key);
        KeyboardReloader.onSettingsChanged();

        // The test keyboard is hidden after each change, and errors from a missing view or window
        // token are ignored.
        try {
            getView().clearFocus();
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception e) {

        }
        ThemeSettingsFragment.updateKeyboardThemeSummary(findPreference("screen_theme"));
    }
}
