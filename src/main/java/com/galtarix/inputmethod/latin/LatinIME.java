/*
 * Adds settings-driven key feedback and a clipboard panel to the soft keyboard service. onCreate
 * sets up FeedbackManager and registers the service with KeyboardReloader, so settings screens can
 * call reloadKeyboard; onDestroy removes that registration. onCreateInputView stacks the clipboard
 * panel over the parent's keyboard view in one frame, and the paste key code and the back key show
 * and hide it. Each input start reads the feedback settings again, and the parent's sound,
 * vibration and shift calls go to FeedbackManager.
 */
package com.galtarix.inputmethod.latin;

import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import com.galreVan.galreVanKeyboard_dinki.SoftKeyboard;
import com.galtarix.inputmethod.keyboard.KeyboardReloader;
import com.galtarix.inputmethod.keyboard.clipboard.ClipboardView;
import com.galtarix.inputmethod.latin.settings.SettingsValues;

/**
 * The keyboard under its second component name: its key feedback follows the settings of
 * SettingsActivity, and its paste key opens the clipboard panel.
 */
public class LatinIME extends SoftKeyboard {
    /**
     * Key code that onKey intercepts to open the clipboard panel instead of passing it to the
     * parent.
     */
    private static final int CODE_PASTE = 973;

    private ClipboardView clipboardView;
    private View inputView;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first, so that the later getInstance calls in onStartInput and the feedback methods
        // find it set up.
        FeedbackManager.initialize(this);
        // Starts keeping what is copied from now on.
        ClipboardStore.getInstance(this).getClipboardDataList();
        KeyboardReloader.setLatinIme(this);
    }

    @Override
    public void onDestroy() {
        // Cleared before the service goes away, so a later settings change no longer calls
        // reloadKeyboard on it.
        KeyboardReloader.setLatinIme(null);
        super.onDestroy();
    }

    @Override
    public View onCreateInputView() {
        // A FrameLayout stacks its children, so the clipboard panel, added second, lies over the
        // keyboard view; clipboardView and inputView are replaced on each call, which
        // reloadKeyboard relies on.
        final FrameLayout frame = new FrameLayout(this);
        frame.addView(super.onCreateInputView());
        clipboardView = (ClipboardView) getLayoutInflater().inflate(R.layout.clipboard_view, frame, false);
        clipboardView.setLatinIme(this);
        frame.addView(clipboardView);
        inputView = frame;
        return frame;
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // A fresh SettingsValues snapshot on each input start, so changes saved in the settings
        // take effect from the next field.
        FeedbackManager.getInstance().setSettings(
                new SettingsValues(PreferenceManager.getDefaultSharedPreferences(this), getResources()));
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        if (clipboardView != null) {
            clipboardView.hide(false);
        }
        super.onFinishInputView(finishingInput);
    }

    @Override
    public void onKey(int primaryCode, int[] nearKeys) {
        if (primaryCode == CODE_PASTE && clipboardView != null) {
            clipboardView.show();
            return;
        }
        super.onKey(primaryCode, nearKeys);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key only while the panel is shown; otherwise the parent handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK && clipboardView != null && clipboardView.isClipboardShown()) {
            clipboardView.hide(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void playKeySound(int primaryCode) {
        FeedbackManager.getInstance().playKeySound(primaryCode);
    }

    @Override
    public void vibrate() {
        FeedbackManager.getInstance().vibrateOnKeyPress(inputView);
    }

    @Override
    public void toggleShift() {
        // Long-press feedback comes before the parent toggles shift.
        FeedbackManager.getInstance().vibrateOnLongPress(inputView);
        super.toggleShift();
    }

    /**
     * Puts a text picked in the clipboard panel into the editor.
     */
    public void pasteClipboardText(String text) {
        commitString(text);
    }

    /**
     * Takes changed settings: reads them again and rebuilds the keyboard view.
     */
    public void reloadKeyboard() {
        // With no editor bound there is nothing to restart; otherwise the settings are read first
        // and then a new view is built, which also brings a new clipboardView and inputView.
        if (getCurrentInputEditorInfo() == null) {
            return;
        }
        onStartInput(getCurrentInputEditorInfo(), true);
        setInputView(onCreateInputView());
    }
}
