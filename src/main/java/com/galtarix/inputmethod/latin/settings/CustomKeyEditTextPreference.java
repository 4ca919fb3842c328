/*
 * Edit-text preference that falls back to its XML default whenever it is given empty text, and
 * that always shows its current text as the summary.
 */
package com.galtarix.inputmethod.latin.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

public class CustomKeyEditTextPreference extends EditTextPreference {
    private String defaultText;

    public CustomKeyEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomKeyEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomKeyEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomKeyEditTextPreference(Context context) {
        super(context);
    }

    /**
     * The framework calls this only when a default value is declared, so otherwise defaultText
     * stays null.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        Object result = super.onGetDefaultValue(a, index);
        if (result instanceof String) {
            defaultText = (String)result;
        }
        return result;
    }

    @Override
    public void setText(String text) {
        // With default "x", clearing the field stores "x"; without a default, the empty text is
        // kept.
        if (TextUtils.isEmpty(text) && !TextUtils.isEmpty(defaultText)) {
            text = defaultText;
        }
        super.setText(text);

        setSummary(text);
    }
}
