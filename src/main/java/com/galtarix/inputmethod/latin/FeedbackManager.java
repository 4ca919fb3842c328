package com.galtarix.inputmethod.latin;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.galtarix.inputmethod.latin.settings.SettingsValues;

/**
 * This class gathers elements that relate closely to providing user feedback for the basic
 * operations of the keyboard.
 *
 * For now, this consists of key press vibration and sound.
 */
public final class FeedbackManager {

    /**
     * Single shared instance; state set through it is seen by every caller of getInstance.
     */
    private static final FeedbackManager INSTANCE = new FeedbackManager();
    private AudioManager audioManager;
    private Vibrator vibrator;
    private boolean soundOn;
    private SettingsValues settingsValues;

    private FeedbackManager() {
        // Intentional empty constructor for singleton.
    }

    public static FeedbackManager getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the audio and vibrator system services.
     */
    public static void initialize(final Context context) {
        // Services stay null until this runs. playKeySound and vibrate then do nothing, while
        // vibrateOnLongPress dereferences the vibrator directly.
        INSTANCE.loadSystemServices(context);
    }

    private void loadSystemServices(final Context context) {
        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * False until setSettings supplies values, and false whenever the ringer is silent or set to
     * vibrate.
     */
    private boolean shouldPlaySound() {
        return settingsValues != null && settingsValues.keypressSoundOn
                && audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    public boolean hasVibrator() {
        return vibrator != null && vibrator.hasVibrator();
    }

    /**
     * The ringer mode is read only here. Call this again when the ringer mode changes, or soundOn
     * keeps the old answer.
     */
    public void updateSoundState() {
        soundOn = shouldPlaySound();
    }

    /**
     * To be called when the settings values have changed.
     * @param settingsValues the new settings values.
     */
    public void setSettings(final SettingsValues settingsValues) {
        // Assign before recomputing, because shouldPlaySound reads this field.
        this.settingsValues = settingsValues;
        updateSoundState();
    }

    /**
     * Play the press sound for a particular key press.
     * @param keyCode the code of the key that was pressed.
     */
    public void playKeySound(final int keyCode) {
        // if audioManager is null, then shouldPlaySound will be false
        if (audioManager == null || !soundOn) return;

        // 10 and 32 are the code points of newline and space;
        // any other code gets the standard click.
        final int sound;
        // Get the sound associated with the code of the pressed key
        switch (keyCode) {
        case -5: // delete
            sound = AudioManager.FX_KEYPRESS_DELETE;
            break;
        case 10: // enter
            sound = AudioManager.FX_KEYPRESS_RETURN;
            break;
        case 32: // space
            sound = AudioManager.FX_KEYPRESS_SPACEBAR;
            break;
        default:
            sound = AudioManager.FX_KEYPRESS_STANDARD;
            break;
        }
        // settingsValues is non-null here, because soundOn can only be true after setSettings.
        audioManager.playSoundEffect(sound, settingsValues.keypressSoundVolume);
    }

    /**
     * Vibrates and plays the key sound for a key press.
     * @param keyboardView The view we perform haptic feedback on if no vibration length is set.
     */
    public void onKeyFeedback(int keyCode, final View keyboardView) {
        // Vibration comes before sound, so the sound state cannot delay the haptic response.
        vibrateOnKeyPress(keyboardView);
        playKeySound(keyCode);
    }

    /**
     * Vibrate on key press, if enabled in the settings.
     *
     * With a non-negative vibration length the vibrator is used directly, otherwise haptic
     * feedback is performed on the view.
     *
     * @param keyboardView The view we perform haptic feedback on if no vibration length is set.
     */
    public void vibrateOnKeyPress(final View keyboardView) {
        // Expects setSettings to have run; settingsValues is read without a null check.
        if (!settingsValues.keypressVibrationOn) return;
        final int vibrateLength = settingsValues.keypressVibrationDuration;
        // Zero counts as a length and goes to the vibrator; only negative values use view haptics.
        if (vibrateLength >= 0) {
            vibrate(vibrateLength);
        } else {
            if (keyboardView != null) {
                // The flag makes the keyboard setting alone decide, overriding the system haptic
                // preference.
                keyboardView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        }
    }

    /**
     * Vibrate on long press, if enabled in the settings.
     *
     * With a non-negative vibration length the vibrator runs for 70% of that length, otherwise
     * haptic feedback is performed on the view.
     *
     * @param keyboardView The view we perform haptic feedback on if no vibration length is set.
     */
    public void vibrateOnLongPress(final View keyboardView) {
        // Same duration setting as key presses, scaled down below; also expects setSettings to
        // have run.
        if (!settingsValues.longPressVibrationOn) return;
        final int vibrateLength = settingsValues.keypressVibrationDuration;
        if (vibrateLength >= 0) {
            // Integer division truncates: 50 ms gives 35 ms, 15 ms gives 10 ms.
            final int longVibrateLength = vibrateLength * 7 / 10;
            // VibrationEffect exists from API 26 (O); older releases fall back to the plain
            // duration call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(longVibrateLength,
                        VibrationEffect.DEFAULT_AMPLITUDE),
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT).build());
            } else {
                vibrator.vibrate(longVibrateLength);
            }
        } else {
            if (keyboardView != null) {
                keyboardView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        }
    }

    /**
     * No-op before initialize, or when the device offers no vibrator service.
     */
    public void vibrate(final long milliseconds) {
        if (vibrator == null) return;
        vibrator.vibrate(milliseconds);
    }
}
