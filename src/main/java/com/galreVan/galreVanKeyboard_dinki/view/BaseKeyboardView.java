/*
 * Draws each key of the current BaseKeyboard at its position offset by the view's padding, and
 * maps a single finger's down and up to listener calls through the keyboard's nearest-key search.
 * downKey holds the touched key's index between touch events and a main-thread Handler that
 * delivers key repeats and the long-press check. Both are cancelled when the finger lifts, the
 * touch is cancelled, the keyboard is replaced or closing runs. A popup previews the pressed key's
 * label above it.
 */
package com.galreVan.galreVanKeyboard_dinki.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galreVan.galreVanKeyboard_dinki.R;
import com.galreVan.galreVanKeyboard_dinki.view.BaseKeyboard.Key2;

import java.util.Arrays;
import java.util.List;

/**
 * Draws a BaseKeyboard and turns touches into key events, in the manner of the platform keyboard
 * view: the listener's onPress runs on the down event and onKey on the up event, both inside
 * onTouchEvent. Repeatable keys are sent on the down event and then repeated while held.
 */
public class BaseKeyboardView extends View {

    /**
     * This view calls only onPress, onKey and onRelease; it never calls onText or the swipe
     * methods.
     */
    public interface OnKeyboardActionListener {
        void onPress(int primaryCode);
        void onRelease(int primaryCode);
        void onKey(int primaryCode, int[] keyCodes);
        void onText(CharSequence text);
        void swipeLeft();
        void swipeRight();
        void swipeDown();
        void swipeUp();
    }

    /**
     * Sorted so the constructor finds each attribute's TypedArray index by binary search.
     */
    private static final int[] ATTRS = sorted(android.R.attr.keyBackground, android.R.attr.keyTextColor,
            android.R.attr.keyTextSize);
    /**
     * Background states for the combinations of Key2.on (checked) and Key2.latched (pressed).
     */
    private static final int[] STATE_NORMAL = {};
    private static final int[] STATE_PRESSED = { android.R.attr.state_pressed };
    private static final int[] STATE_ON = { android.R.attr.state_checked };
    private static final int[] STATE_PRESSED_ON = { android.R.attr.state_pressed, android.R.attr.state_checked };
    private static final int MSG_REPEAT = 1;
    private static final int MSG_LONGPRESS = 2;

    private static int[] sorted(int... attrs) {
        Arrays.sort(attrs);
        return attrs;
    }

    private BaseKeyboard keyboard;
    private OnKeyboardActionListener listener;
    private final Drawable keyBackground;
    private final Paint paint = new Paint();
    private boolean previewEnabled = true;
    private PopupWindow previewPopup;
    private TextView previewText;
    /**
     * Index of the key under the finger from down to release, else -1.
     */
    private int downKey = -1;
    /**
     * Set only for a repeatable key; while it is non-negative the up event sends nothing, because
     * the key was already sent on down.
     */
    private int repeatKey = -1;
    private boolean abortKey;

    /**
     * Repeat ticks send the key and reschedule every 50 ms until releaseKey sets repeatKey to -1.
     * The long-press check runs once; if the subclass consumes the press, releaseKey clears
     * downKey, so the later up sends nothing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REPEAT && repeatKey >= 0) {
                sendKey(repeatKey);
                sendEmptyMessageDelayed(MSG_REPEAT, 50);
            } else if (msg.what == MSG_LONGPRESS && downKey >= 0) {
                if (onLongPress(keyboard.getKeys().get(downKey))) {
                    abortKey = true;
                    releaseKey();
                }
            }
        }
    };

    /**
     * Text colour defaults to black and size to 18 sp; the paint centres text on the x it is
     * given.
     */
    public BaseKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyle, 0);
        keyBackground = a.getDrawable(Arrays.binarySearch(ATTRS, android.R.attr.keyBackground));
        paint.setColor(a.getColor(Arrays.binarySearch(ATTRS, android.R.attr.keyTextColor), Color.BLACK));
        paint.setTextSize(a.getDimension(Arrays.binarySearch(ATTRS, android.R.attr.keyTextSize), 18 * getResources().getDisplayMetrics().scaledDensity));
        a.recycle();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        this.listener = listener;
    }

    /**
     * Pending messages are removed because they refer to indices in the old key list;
     * requestLayout is needed because the measured size follows the keyboard.
     */
    public void setKeyboard(BaseKeyboard keyboard) {
        handler.removeMessages(MSG_REPEAT);
        handler.removeMessages(MSG_LONGPRESS);
        downKey = -1;
        repeatKey = -1;
        this.keyboard = keyboard;
        requestLayout();
        invalidate();
    }

    public BaseKeyboard getKeyboard() {
        return keyboard;
    }

    public boolean setShifted(boolean shifted) {
        if (keyboard != null && keyboard.setShifted(shifted)) {
            invalidate();
            return true;
        }
        return false;
    }

    public boolean isShifted() {
        return keyboard != null && keyboard.isShifted();
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
    }

    /**
     * keyIndex is ignored; the whole view redraws.
     */
    public void invalidateKey(int keyIndex) {
        invalidate();
    }

    /** Dismisses the key preview if it is shown; true when it was. */
    public boolean handleBack() {
        if (previewPopup != null && previewPopup.isShowing()) {
            previewPopup.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Forgets the touched key without clearing its latched flag.
     */
    public void closing() {
        if (previewPopup != null) previewPopup.dismiss();
        handler.removeMessages(MSG_REPEAT);
        handler.removeMessages(MSG_LONGPRESS);
        downKey = -1;
        repeatKey = -1;
    }

    /** Called when a key is held; true consumes the key, so its release sends nothing. */
    protected boolean onLongPress(Key2 key) {
        // Nothing is consumed here, so held keys act as taps unless a subclass overrides this.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (keyboard == null) {
            setMeasuredDimension(getPaddingLeft() + getPaddingRight(), getPaddingTop() + getPaddingBottom());
            return;
        }
        int width = keyboard.getMinWidth() + getPaddingLeft() + getPaddingRight();
        // Under EXACTLY or AT_MOST the spec's width is taken as is; only UNSPECIFIED uses the
        // keys' width. Height always follows the keys.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, keyboard.getHeight() + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (keyboard == null) return;
        for (Key2 key : keyboard.getKeys()) {
            canvas.save();
            canvas.translate(key.x + getPaddingLeft(), key.y + getPaddingTop());
            Drawable background = key.background != null ? key.background : keyBackground;
            if (background != null) {
                background.setState(key.on ? (key.latched ? STATE_PRESSED_ON : STATE_ON) : (key.latched ? STATE_PRESSED : STATE_NORMAL));
                background.setBounds(0, 0, key.width, key.height);
                background.draw(canvas);
            }
            if (key.label != null) {
                String label = key.label.toString();
                // Only single-character labels are upper-cased while shifted.
                if (isShifted() && label.length() == 1) label = label.toUpperCase();
                // Vertical centring: ascent is negative, so height 100, ascent -30 and descent 8
                // put the baseline at 61.
                canvas.drawText(label, key.width / 2f, (key.height - paint.ascent() - paint.descent()) / 2f, paint);
            } else if (key.icon != null) {
                int w = Math.min(key.icon.getIntrinsicWidth(), key.width);
                int h = Math.min(key.icon.getIntrinsicHeight(), key.height);
                int left = (key.width - w) / 2;
                int top = (key.height - h) / 2;
                key.icon.setBounds(left, top, left + w, top + h);
                key.icon.draw(canvas);
            }
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (keyboard == null || listener == null) return true;
        // Into keyboard space, undoing the padding offset used in onDraw.
        int x = (int) me.getX() - getPaddingLeft();
        int y = (int) me.getY() - getPaddingTop();
        // Move events fall to default, so sliding off a key does not change it; the key chosen on
        // down is sent on up.
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                int[] near = keyboard.getNearestKeyIndex(x, y);
                downKey = near.length > 0 ? near[0] : -1;
                abortKey = false;
                // onPress gets 0 when no key is near, and then nothing is latched or timed.
                listener.onPress(downKey >= 0 ? keyboard.getKeys().get(downKey).codes[0] : 0);
                if (downKey < 0) return true;
                Key2 key = keyboard.getKeys().get(downKey);
                key.press();
                showPreview(key);
                invalidateKey(downKey);
                if (key.repeatable) {
                    repeatKey = downKey;
                    sendKey(downKey);
                    handler.sendEmptyMessageDelayed(MSG_REPEAT, 400);
                }
                // Armed for every key, repeatable or not.
                handler.sendEmptyMessageDelayed(MSG_LONGPRESS, ViewConfiguration.getLongPressTimeout());
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // Removed first so neither a repeat nor a long press fires after the lift.
                handler.removeMessages(MSG_REPEAT);
                handler.removeMessages(MSG_LONGPRESS);
                if (downKey >= 0 && repeatKey < 0 && !abortKey) sendKey(downKey);
                releaseKey();
                return true;
            }
            // A cancelled gesture sends nothing.
            case MotionEvent.ACTION_CANCEL:
                releaseKey();
                closing();
                return true;
            default:
                return true;
        }
    }

    /**
     * Stale or negative indices are dropped. onRelease follows each onKey at once, so each repeat
     * gets its own pair instead of one release at lift.
     */
    private void sendKey(int keyIndex) {
        List<Key2> keys = keyboard.getKeys();
        if (keyIndex < 0 || keyIndex >= keys.size()) return;
        int code = keys.get(keyIndex).codes[0];
        listener.onKey(code, keys.get(keyIndex).codes);
        listener.onRelease(code);
    }

    /**
     * Clearing repeatKey also ends the handler's repeat loop.
     */
    private void releaseKey() {
        if (downKey >= 0 && downKey < keyboard.getKeys().size()) {
            keyboard.getKeys().get(downKey).setReleased(true);
            invalidateKey(downKey);
        }
        if (previewPopup != null) previewPopup.dismiss();
        downKey = -1;
        repeatKey = -1;
    }

    private void showPreview(Key2 key) {
        // Shown only for labelled keys, and only once the view is attached, because the popup
        // needs a window token.
        if (!previewEnabled || key.label == null || getWindowToken() == null) return;
        // Built once and reused; not touchable, so it takes none of the keyboard's touches.
        if (previewPopup == null) {
            previewText = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.keyboard_key_preview, null);
            previewPopup = new PopupWindow(previewText);
            previewPopup.setTouchable(false);
        }
        previewText.setText(key.label);
        previewPopup.setWidth(key.width);
        previewPopup.setHeight(key.height);
        int[] location = new int[2];
        getLocationInWindow(location);
        // One key height above the key, at the key's size, in window coordinates.
        previewPopup.showAtLocation(this, Gravity.NO_GRAVITY, location[0] + getPaddingLeft() + key.x,
                location[1] + getPaddingTop() + key.y - key.height);
    }
}
