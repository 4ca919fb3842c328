/*
 * Walks the settings screens of SettingsActivity as a user would: it taps entries by key, moves
 * slider dialogs, and checks what lands in the default SharedPreferences and on the device. open
 * builds a fresh activity at the root before each tap path. current drains the looper so that a
 * fragment switch from the last tap is committed before the fragment is looked up. The last test
 * takes the background picker through choosing, cropping, accepting and removing an image.
 */
package com.galtarix.inputmethod.latin.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.galtarix.inputmethod.latin.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;

import setup.SetupWizardIcon;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LatinSettingsTest {
    private SettingsActivity activity;

    private PreferenceFragment current() {
        ShadowLooper.idleMainLooper();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps an entry of the current screen, as the list does. */
    private PreferenceFragment tap(String key) {
        PreferenceScreen screen = current().getPreferenceScreen();
        // Clicks the item's position in the screen's root adapter, the way a list tap reaches a
        // preference. A missing key fails with an AssertionError naming it.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, 0);
                return current();
            }
        }
        throw new AssertionError(key);
    }

    private PreferenceFragment open(String key) {
        // A new activity each time, so the tap starts from the root screen.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return tap(key);
    }

    /**
     * Depth-first search for the first SeekBar in a view tree; returns null if there is none.
     */
    private static SeekBar seekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SeekBar found = seekBar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens a slider, moves it to value and presses the button. */
    private void slide(PreferenceFragment screen, String key, int value, int button) {
        tap(key);
        AlertDialog dialog = (AlertDialog) ((SeekBarDialogPreference) screen.findPreference(key)).getDialog();
        SeekBar bar = seekBar(dialog.getWindow().getDecorView());
        // A bar with maximum 99 counts from 1 and the others from 50, so progress is value minus
        // that offset: 30 gives progress 29, and 120 gives 70.
        bar.setProgress(value - (bar.getMax() == 99 ? 1 : 50));
        ((SeekBarDialogPreference) screen.findPreference(key)).onStopTrackingTouch(bar);
        dialog.getButton(button).performClick();
        // Lets work posted by the button run before the checks.
        ShadowLooper.idleMainLooper();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void rootLeadsToEachSubScreen() {
        assertTrue(open("screen_appearance") instanceof AppearanceSettingsFragment);
        assertTrue(tap("screen_theme") instanceof ThemeSettingsFragment);
        assertTrue(open("screen_advanced") instanceof AdvancedSettingsFragment);
        assertTrue(open("screen_custom_keys") instanceof CustomKeysSettingsFragment);
    }

    @Test
    public void advancedSlidersWriteAndDefaultRemoves() {
        PreferenceFragment screen = open("screen_advanced");
        assertNull(screen.findPreference("screen_debug"));
        assertNull(screen.findPreference("pref_enable_metrics_logging"));
        slide(screen, "pref_vibration_duration_settings", 30, DialogInterface.BUTTON_POSITIVE);
        assertEquals(30, prefs().getInt("pref_vibration_duration_settings", 0));
        // Releasing the slider plays a vibration of the chosen length.
        assertEquals(30, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals("30 ms", screen.findPreference("pref_vibration_duration_settings").getSummary());
        slide(screen, "pref_key_sensitivity", 75, DialogInterface.BUTTON_POSITIVE);
        // This slider stores a fraction, so 75 becomes 0.75.
        assertEquals(0.75f, prefs().getFloat("pref_key_sensitivity", 0), 0.001f);
        // The neutral button returns to the default by removing the key.
        slide(screen, "pref_vibration_duration_settings", 50, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs().contains("pref_vibration_duration_settings"));
        // A volume that was never set shows the system-default summary.
        assertEquals(activity.getString(R.string.settings_system_default),
                screen.findPreference("pref_keypress_sound_volume").getSummary());
        ListPreference delay = (ListPreference) screen.findPreference("pref_key_preview_popup_dismiss_delay");
        assertEquals("100", delay.getValue());
        assertEquals(2, delay.getEntries().length);
        // Turns the launcher alias on through the package manager.
        tap("pref_show_setup_wizard_icon");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, SetupWizardIcon.ALIAS)));
        tap("licenses");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Gson"));
    }

    @Test
    public void appearanceSlidersWriteAndEntriesOpenTheirScreens() {
        PreferenceFragment screen = open("screen_appearance");
        slide(screen, "pref_qwerty_keyboard_landscape_height", 120, DialogInterface.BUTTON_POSITIVE);
        // 120 is stored as 1.2.
        assertEquals(1.2f, prefs().getFloat("pref_qwerty_keyboard_landscape_height", 0), 0.001f);
        assertEquals("80", screen.findPreference("pref_one_hand_mode_size").getSummary());
        assertEquals("스킨 1", screen.findPreference("screen_theme").getSummary());
        tap("pref_test_keyboard");
        // Tapping the test keyboard entry gives focus to the fragment's view.
        assertTrue(screen.getView().isFocused());
        tap("pref_has_background");
        // The background entry starts the picker activity.
        assertEquals(BackgroundImagePickerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void customKeyFallsBackToItsDefaultAndThemeIsTheSkin() {
        CustomKeyEditTextPreference key = (CustomKeyEditTextPreference) open("screen_custom_keys").findPreference("pref_custom_key_1");
        key.setText("!");
        assertEquals("!", prefs().getString("pref_custom_key_1", null));
        // Empty text falls back to the key's default ",", for both the text and the summary.
        key.setText("");
        assertEquals(",", key.getText());
        assertEquals(",", key.getSummary());
        open("screen_appearance");
        tap("screen_theme");
        // Tapping a skin stores its key and leaves only that skin checked.
        tap("2");
        assertEquals("2", prefs().getString("skin_selection", null));
        assertTrue(((android.preference.CheckBoxPreference) current().findPreference("2")).isChecked());
        assertFalse(((android.preference.CheckBoxPreference) current().findPreference("1")).isChecked());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backgroundIsPickedCroppedAcceptedAndRemoved() throws Exception {
        BackgroundImagePickerActivity picker = Robolectric.buildActivity(BackgroundImagePickerActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(picker);
        picker.findViewById(R.id.choose_photo_button).performClick();
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File image = new File(picker.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 40 by 20 PNG in the cache is returned as the chosen image.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        // Receiving the image makes the picker start the cropper.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        // The layout's second child is the button that confirms the crop.
        layout.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The cropper's result is handed back to the picker.
        shadow.receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        // Accepting copies the image to background.jpg in the files directory, stores its URI and
        // records the time.
        picker.findViewById(R.id.accept_photo_button).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(picker);
        File saved = new File(picker.getFilesDir(), "background.jpg");
        assertEquals(Uri.fromFile(saved).toString(), prefs.getString("background_image_uri", ""));
        assertTrue(saved.length() > 0);
        assertTrue(prefs.getLong("background_image_updated_time_ms", 0) > 0);

        picker = Robolectric.buildActivity(BackgroundImagePickerActivity.class).setup().get();
        // Remove followed by accept sets the URI to an empty string and closes the picker.
        picker.findViewById(R.id.remove_photo_button).performClick();
        picker.findViewById(R.id.accept_photo_button).performClick();
        assertEquals("", prefs.getString("background_image_uri", null));
        assertTrue(picker.isFinishing());
    }
}
