/*
 * Builds the advanced settings screen from XML, removes entries that the device or configuration
 * does not support, and attaches listeners to three seek-bar dialogs that convert between stored
 * values and slider progress. onCreate does the removals first and then runs the slider setup
 * methods, each of which returns early when its preference was removed; it ends by syncing which
 * sliders are enabled. The preview delay list gets its entries and values at runtime from
 * resources. The license entry opens a dialog with text read from a raw resource. onResume and
 * onSharedPreferenceChanged keep summaries, enabled states and the setup wizard icon in step with
 * the shared preferences.
 */
package com.galtarix.inputmethod.latin.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;

import com.galtarix.inputmethod.latin.FeedbackManager;
import com.galtarix.inputmethod.latin.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import dialogs.DialogUtils;
import setup.SetupWizardIcon;

public final class AdvancedSettingsFragment extends SubScreenFragment {

    /**
     * Reads the raw license resource line by line and ends every line with a newline, including
     * the last one. Any exception during reading returns an empty string, so the dialog then opens
     * with no text. The stream is closed in every case, and only a failure in that close can leave
     * this method as an IOException.
     */
    private String readLicenseText() throws IOException {
        final InputStream is = getResources().openRawResource(R.raw.licenses);
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            final StringBuilder sb = new StringBuilder();
            String line;
            while (null != (line = reader.readLine())) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        } finally {
            is.close();
        }
    }

    /**
     * Enables the vibration duration slider only while vibration is on, and the volume slider only
     * while keypress sound is on. It runs at the end of onCreate and after every preference
     * change, so the sliders follow their toggles.
     */
    private void updateSliderEnabledStates() {
        final SharedPreferences prefs = getSharedPreferences();
        final Resources res = getResources();

        setPreferenceEnabled("pref_vibration_duration_settings",
                Settings.readVibrationEnabled(prefs, res));
        setPreferenceEnabled("pref_keypress_sound_volume",
                Settings.readKeypressSoundEnabled(prefs, res));
    }

    /**
     * Wires the sensitivity slider, which stores a float and shows it as progress scaled by 100.
     * It does nothing when the preference is not on the screen.
     */
    private void setupSensitivityPreference() {
        SeekBarDialogPreference pref = (SeekBarDialogPreference) findPreference("pref_key_sensitivity");
        if (pref == null) return;
        final SharedPreferences prefs = getSharedPreferences();
        final Resources r = getResources();
        pref.setListener(new SeekBarDialogPreference.Listener() {
            @Override
            public int getDefaultValue(String key) {
                return toProgress(Settings.readDefaultKeySensitivity());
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
                // A negative progress stands for the system default and is shown with that label
                // instead of a number.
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
                return toProgress(Settings.readKeySensitivity(prefs));
            }

            // Truncating conversion from the stored float to a slider position: 0.75 becomes 75,
            // and 1.257 becomes 125.
            private int toProgress(float value) {
                return (int)(value * 100);
            }

            // Inverse of toProgress, used when saving: progress 75 is stored as 0.75.
            private float fromProgress(int value) {
                return value / 100f;
            }
        });
    }

    /**
     * Uses the same times-100 float mapping as sensitivity, but reading the default and current
     * values needs Resources, and moving the slider plays a sample keypress sound.
     */
    private void setupKeypressVolumePreference() {
        SeekBarDialogPreference pref = (SeekBarDialogPreference) findPreference("pref_keypress_sound_volume");
        if (pref == null) return;
        final SharedPreferences prefs = getSharedPreferences();
        final Resources r = getResources();
        final AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        pref.setListener(new SeekBarDialogPreference.Listener() {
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
            public void previewValue(int progress) {
                // Plays the standard keypress effect at the chosen volume, so progress 40 plays at
                // 0.4 and the user hears the level before saving.
                am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, fromProgress(progress));
            }

            @Override
            public void removeValue(String key) {
                prefs.edit().remove(key).apply();
            }

            @Override
            public int currentValue(String key) {
                return toProgress(Settings.readKeypressSoundVolume(prefs, r));
            }

            @Override
            public int getDefaultValue(String key) {
                return toProgress(Settings.readDefaultKeypressSoundVolume(r));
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
     * Vibration duration is stored and shown as whole milliseconds with no scaling. Progress 30 is
     * saved as the int 30 and displayed with the millisecond unit string.
     */
    private void setupVibrationDurationPreference() {
        SeekBarDialogPreference pref = (SeekBarDialogPreference) findPreference("pref_vibration_duration_settings");
        if (pref == null) return;
        final SharedPreferences prefs = getSharedPreferences();
        final Resources r = getResources();

        pref.setListener(new SeekBarDialogPreference.Listener() {
            @Override
            public int getDefaultValue(String key) {
                return Settings.readDefaultKeypressVibrationDuration(r);
            }

            @Override
            public void previewValue(int progress) {
                // Relies on FeedbackManager having been initialized in onCreate, which happens
                // before this listener can run.
                FeedbackManager.getInstance().vibrate(progress);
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
                    return r.getString(R.string.abbreviation_unit_milliseconds, progress);
                }
            }

            @Override
            public void removeValue(String key) {
                prefs.edit().remove(key).apply();
            }

            @Override
            public int currentValue(String key) {
                return Settings.readKeypressVibrationDuration(prefs, r);
            }
        });
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The preferences must be inflated before any findPreference or removePreference call
        // below.
        addPreferencesFromResource(R.xml.prefs_screen_advanced);
        final Resources res = getResources();

        // Must run before hasVibrator is checked and before any slider preview can vibrate.
        FeedbackManager.initialize(getActivity());

        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        if (!Settings.readShowDebugSettings(prefs)) {
            removePreference("screen_debug");
        }

        // On devices without a vibrator the duration slider is removed, so
        // setupVibrationDurationPreference finds nothing and returns early.
        if (!FeedbackManager.getInstance().hasVibrator()) {
            removePreference("pref_vibration_duration_settings");
        }

        if (!Settings.readShowKeyPreviewPopupOption(res)) {
            removePreference("pref_key_preview_popup_dismiss_delay");
        } else {
            // The list gets two choices built at runtime: off, stored as "0", and the configured
            // linger timeout, stored as its decimal string.
            final ListPreference preview = (ListPreference)findPreference("pref_key_preview_popup_dismiss_delay");
            final String delayDefaultValue = Integer.toString(res.getInteger(R.integer.config_key_preview_linger_timeout));

            final String[] entries = new String[] {
                    res.getString(R.string.settings_delay_off),
                    res.getString(R.string.settings_delay_default),
            };
            preview.setEntries(entries);

            final String[] entryValues = new String[] {
                    "0",
                    delayDefaultValue
            };
            preview.setEntryValues(entryValues);

            // Default to default value in case of an invalid setting
            if (preview.getValue() == null) {
                preview.setValue(delayDefaultValue);
            }

            // The delay list is usable only while the preview popup is enabled;
            // onSharedPreferenceChanged keeps this in sync when "popup_on" changes.
            preview.setEnabled(Settings.readKeyPreviewPopupEnabled(prefs, res));
        }

        if (!res.getBoolean(R.bool.config_support_nfc_message_callback)) {
            removePreference("pref_show_setup_wizard_icon");
        }

        // Metrics logging is removed on every configuration.
        removePreference("pref_enable_metrics_logging");

        // Runs after the removals above, so each setup call only sees preferences that remain.
        setupVibrationDurationPreference();
        setupKeypressVolumePreference();

        setupSensitivityPreference();


        final Preference licensePref = findPreference("licenses");
        // Each tap reads the license text again and shows it in a dialog that can be dismissed;
        // returning true marks the click as handled.
        licensePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(DialogUtils.getThemedContext(getActivity()));
                try {
                    builder.setMessage(readLicenseText())
                            .setCancelable(true)
                            .setNegativeButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .show();
                } catch (IOException e) {
                    // Only a failed stream close reaches this point, and then no dialog is shown.
                    e.printStackTrace();
                }

                return true;
            }
        });

        updateSliderEnabledStates();
    }

    @Override
    public void onResume() {
        super.onResume();

        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        final TwoStatePreference pref =
                (TwoStatePreference)findPreference("pref_show_setup_wizard_icon");
        if (pref != null) {
            // The switch is set from Settings.readShowSetupWizardIcon, which takes the activity as
            // well as the prefs, instead of from the raw stored value.
            pref.setChecked(Settings.readShowSetupWizardIcon(prefs, getActivity()));
        }

        updateListPreferenceSummaryToCurrentValue("pref_key_preview_popup_dismiss_delay");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        final Resources res = getResources();
        // Toggling the key preview popup enables or disables its delay list.
        if (key.equals("popup_on")) {
            final boolean enabled = Settings.readKeyPreviewPopupEnabled(prefs, res);
            setPreferenceEnabled("pref_key_preview_popup_dismiss_delay", enabled);
        } else if (key.equals("pref_show_setup_wizard_icon")) {
            SetupWizardIcon.updateVisibility(getActivity());
        }
        // These refreshes run for every changed key, not only for the two keys handled above.
        updateListPreferenceSummaryToCurrentValue("pref_key_preview_popup_dismiss_delay");
        updateSliderEnabledStates();
    }
}
