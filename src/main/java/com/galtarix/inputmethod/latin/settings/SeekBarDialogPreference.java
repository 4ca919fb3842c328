/*
 * Shows a slider dialog whose value is read, stored, labelled and previewed through the Listener.
 * The slider itself runs from 0 to maxValue minus minValue, and every conversion adds or subtracts
 * minValue: with minValue 10 and maxValue 100 the bar spans 0 to 90, and progress 25 stands for
 * 35. The label follows each step, the listener's preview runs when the finger lifts, OK persists
 * the value and the neutral button removes the stored one.
 */
package com.galtarix.inputmethod.latin.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtarix.inputmethod.latin.R;

/**
 * A dialog with a slider between minValue and maxValue. What the value means, and where it is
 * stored, is up to the listener.
 */
public final class SeekBarDialogPreference extends DialogPreference
        implements SeekBar.OnSeekBarChangeListener {

    public interface Listener {
        void persistValue(int value, String key);
        void removeValue(String key);
        int currentValue(String key);
        int getDefaultValue(String key);
        String formatValue(int value);
        void previewValue(int value);
    }

    /**
     * Range bounds from the layout attributes, 0 and 100 when not given.
     */
    private final int minValue;
    private final int maxValue;
    private Listener listener;
    private TextView valueView;
    private SeekBar seekBar;

    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarDialogPreference);
        minValue = a.getInt(R.styleable.SeekBarDialogPreference_minValue, 0);
        maxValue = a.getInt(R.styleable.SeekBarDialogPreference_maxValue, 100);
        a.recycle();
    }

    /**
     * Also sets the summary at once; every callback uses the listener without a null check, so
     * this has to be called before the summary or dialog is needed.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        updateSummary();
    }

    private void updateSummary() {
        setSummary(listener.formatValue(listener.currentValue(getKey())));
    }

    @Override
    protected View onCreateDialogView() {
        final LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 0);
        valueView = new TextView(getContext());
        valueView.setGravity(Gravity.CENTER);
        seekBar = new SeekBar(getContext());
        seekBar.setMax(maxValue - minValue);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(valueView);
        layout.addView(seekBar);
        return layout;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        final int value = listener.currentValue(getKey());
        // Stored values outside the range are clamped for the bar only: a stored -1 with minValue
        // 0 puts the bar at 0, while the label below shows formatValue(-1).
        seekBar.setProgress(Math.max(minValue, Math.min(maxValue, value)) - minValue);
        // Set after the progress, so that a stored "system default" keeps its label.
        valueView.setText(listener.formatValue(value));
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // All three buttons report to onClick below.
        builder.setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .setNeutralButton(R.string.settings_default, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.persistValue(seekBar.getProgress() + minValue, getKey());
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            // The neutral button resets by removing the stored value instead of writing a number.
            listener.removeValue(getKey());
        } else {
            // The negative button and any other outcome leave the stored value and the summary
            // untouched.
            return;
        }
        updateSummary();
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Runs for every progress change, from touch or from setProgress, so the label tracks the
        // bar.
        valueView.setText(listener.formatValue(progress + minValue));
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        // Preview only once the drag ends, not on every step.
        listener.previewValue(bar.getProgress() + minValue);
    }
}
