/*
 * Guides the user through making this input method usable: enable it in system settings, make it
 * the current input method and, for setup type 1, turn on its language subtypes. updateViews reads
 * the current state through InputMethodHelper, enables only the button for the next step, and
 * shows the completion text once every step is done. It runs on resume, again 500 ms later, and
 * whenever the window regains focus, so the screen follows changes made in system screens and
 * dialogs.
 */
package com.galreVan.galreVanKeyboard_dinki;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import helper.IntentHelper;

import keyboard.prompt.InputMethodHelper;

public class SetupActivity extends Activity {
    Button currentButton;
    Button enableButton;
    View enableDescription;
    private InputMethodManager inputMethodManager;
    Button localeButton;
    View localeEnableDescription;
    View completeText;
    /**
     * 1 when the launching intent's "type" extra is 1, otherwise 0; type 1 adds the language step
     * and its views.
     */
    int setupType;

    private void refresh() {
        updateViews();
    }

    private void updateViews() {
        // States are checked from most to least advanced: already the default, then enabled, then
        // not enabled.
        if (InputMethodHelper.isImeDefault(this, this.inputMethodManager, this.setupType)) {
            if (this.setupType != 1 || InputMethodHelper.hasKoreanAndEnglishSubtypes(this, this.inputMethodManager, this.setupType)) {
                if (this.setupType == 1) {
                    this.localeButton.setEnabled(false);
                    this.localeEnableDescription.setVisibility(View.GONE);
                }
                this.enableButton.setEnabled(false);
                this.enableDescription.setVisibility(View.GONE);
                this.currentButton.setEnabled(false);
                this.completeText.setVisibility(View.VISIBLE);
                return;
            }
            // Reached only for setup type 1, because every other type takes the completed branch
            // above. The input method is current but lacks the Korean and English subtypes, so
            // only the language button is offered.
            this.enableButton.setEnabled(false);
            this.enableDescription.setVisibility(View.GONE);
            this.currentButton.setEnabled(false);
            this.completeText.setVisibility(View.GONE);
            this.localeButton.setEnabled(true);
            this.localeEnableDescription.setVisibility(View.VISIBLE);
        } else if (InputMethodHelper.isImeEnabled(this, this.inputMethodManager, this.setupType)) {
            this.enableButton.setEnabled(false);
            this.enableDescription.setVisibility(View.GONE);
            this.currentButton.setEnabled(true);
            this.completeText.setVisibility(View.GONE);
            if (this.setupType == 1) {
                this.localeButton.setEnabled(false);
                this.localeEnableDescription.setVisibility(View.GONE);
            }
        } else {
            this.enableButton.setEnabled(true);
            this.enableDescription.setVisibility(View.VISIBLE);
            this.currentButton.setEnabled(false);
            this.completeText.setVisibility(View.GONE);
            if (this.setupType == 1) {
                this.localeButton.setEnabled(false);
                this.localeEnableDescription.setVisibility(View.GONE);
            }
        }
    }

    public void onCloseButtonClicked(View view) {
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        // i ends as 1 only for type 1, which selects the Latin setup layout with the language
        // step; any other type uses the plain layout.
        int i = 1;
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int i_type = intent.getIntExtra("type", 0);
        if (i_type == 1) {
            setupType = i;
        } else {
            i = 0;
        }

        int id;
        if(i != 0){
            id = R.layout.setup_latin_activity;
        }else{
            id = R.layout.setup_activity;
        }

        setContentView(id);
        this.inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        this.enableButton = findViewById(R.id.galtarix_enable);
        this.currentButton = findViewById(R.id.galtarix_current);
        this.localeButton = findViewById(R.id.galtarix_locale);
        this.localeEnableDescription = findViewById(R.id.locale_enable_description);
        this.enableDescription = findViewById(R.id.galtarix_enable_description);
        this.completeText = findViewById(R.id.galtarix_complete_text);
    }

    public void onEnableButtonClicked(View view) {
        // Opens the system input method settings screen where this keyboard can be enabled;
        // returning triggers onResume, which updates the buttons.
        startActivityForResult(new Intent("android.settings.INPUT_METHOD_SETTINGS"), 0);
    }

    public void onLanguageButtonClicked(View view) {

        // Targets this keyboard's subtype settings by its component name, and the title extra sets
        // the heading of that screen.
        Intent i_open = IntentHelper.createSubtypeSettingsIntent("com.galreVan.galreVanKeyboard_dinki/com.galtarix.inputmethod.latin.LatinIME", 0);

        i_open.putExtra("android.intent.extra.TITLE", "딩굴 키보드 언어 선택");
        startActivityForResult(i_open, 0);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    protected void onResume() {
        super.onResume();
        updateViews();
        // A second check 500 ms after the immediate one reads the input method state again.
        new Handler().postDelayed(() -> SetupActivity.this.refresh(), 500);
    }

    public void onSelectButtonClicked(View view) {
        this.inputMethodManager.showInputMethodPicker();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns, for example, when the input method picker closes; the null check skips
        // calls made before onCreate has set the manager.
        if (hasFocus && this.inputMethodManager != null) {
            updateViews();
        }
    }
}
