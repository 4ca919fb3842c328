/*
 * Draws a horizontally scrollable strip of suggestion strings and turns taps into picks on the
 * keyboard service. setSuggestions replaces the list and runs onDraw with a null canvas to measure
 * each item's offset and width and the total contentWidth; real draws then paint text, dividers
 * and a pressed selector behind the item under the finger. Touch handling records touchX, and the
 * next onDraw maps it plus the scroll offset to selectedIndex, which ACTION_UP or a drag above the
 * top edge passes to pickSuggestionManually. Scrolling either follows the finger directly or eases
 * toward scrollTarget in 20-pixel steps during drawing.
 */
package app.guide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.galreVan.galreVanKeyboard_dinki.R;
import com.galreVan.galreVanKeyboard_dinki.SoftKeyboard;

import java.util.ArrayList;
import java.util.List;

public class CandidateView extends View {
    /**
     * Shared empty list used whenever no suggestions are shown, so onDraw meets an empty list
     * rather than null after clearSuggestions.
     */
    private static final List<String> EMPTY_SUGGESTIONS = new ArrayList<>();
    private SoftKeyboard service;
    private List<String> suggestions;
    /**
     * -1 means no finger is down; otherwise it is the x of the last touch in view coordinates.
     */
    private int touchX = -1;
    private Drawable selector;
    private int selectedIndex;
    private GestureDetector gestureDetector;
    /**
     * Per-item layout filled by onDraw with one slot per suggestion, so at most 32 suggestions
     * fit.
     */
    private int[] itemWidths = new int[32];
    private int[] itemOffsets = new int[32];
    private int contentWidth;
    private Rect padding;
    private boolean firstIsTyped;
    private int normalColor;
    private int recommendedColor;
    private int otherColor;
    private int verticalPadding;
    private Paint paint;
    /**
     * Set once a scroll gesture starts and cleared on the next ACTION_DOWN; while it is set, no
     * item is highlighted or picked on release.
     */
    private boolean userScrolled;
    /**
     * Position that scrollToTarget steps toward; setSuggestions resets it to 0.
     */
    private int scrollTarget;

    public CandidateView(Context context) {
        super(context);

        selector = context.getResources().getDrawable(android.R.drawable.list_selector_background);
        // Forcing the pressed state makes the selector always look highlighted; it is only drawn
        // behind the touched item.
        selector.setState(new int[] {
                android.R.attr.state_enabled,
                android.R.attr.state_focused,
                android.R.attr.state_window_focused,
                android.R.attr.state_pressed
        });

        Resources resources = context.getResources();
        setBackgroundColor(resources.getColor(R.color.candidate_background));
        normalColor = resources.getColor(R.color.candidate_normal);
        recommendedColor = resources.getColor(R.color.candidate_recommended);
        otherColor = resources.getColor(R.color.candidate_other);
        verticalPadding = resources.getDimensionPixelSize(R.dimen.candidate_vertical_padding);
        paint = new Paint();
        paint.setColor(normalColor);
        paint.setAntiAlias(true);
        paint.setTextSize(resources.getDimensionPixelSize(R.dimen.candidate_font_height));
        paint.setStrokeWidth(0);
        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                userScrolled = true;
                // dx is the finger's movement since the last scroll event, positive when dragging
                // left, so adding it moves the view right.
                int newScrollTarget = (int)(getScrollX() + dx);
                if (newScrollTarget < 0) newScrollTarget = 0;
                int viewWidth = getWidth();
                // A step that would show past the content end is undone: with contentWidth 500,
                // width 300, scrollX 190 and dx 20, 210 + 300 exceeds 500, so the target stays
                // 190.
                if (viewWidth + newScrollTarget > contentWidth) newScrollTarget -= dx;
                // Keeping scrollTarget equal to the new position stops onDraw from easing back.
                scrollTarget = newScrollTarget;
                scrollTo(newScrollTarget, getScrollY());
                invalidate();
                return true;
            }
        });
        setHorizontalFadingEdgeEnabled(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    private void clearTouch() {
        touchX = -1;
        invalidate();
    }

    // Moves the scroll position up to 20 pixels toward the target per call.
    private void scrollToTarget() {
        int scrollX = getScrollX();
        // Example: from 0 toward 50 the position goes 20, 40, then 60 is clamped to 50 and layout
        // is requested; each step's invalidate brings another onDraw, which calls back here until
        // the target is reached.
        if (scrollTarget > scrollX) {
            scrollX += 20;
            if (scrollX >= scrollTarget) {
                scrollX = scrollTarget;
                requestLayout();
            }
        } else {
            scrollX -= 20;
            if (scrollX <= scrollTarget) {
                scrollX = scrollTarget;
                requestLayout();
            }
        }
        scrollTo(scrollX, getScrollY());
        invalidate();
    }

    @Override
    public int computeHorizontalScrollRange() {
        return contentWidth;
    }

    public void clearSuggestions() {
        suggestions = EMPTY_SUGGESTIONS;
        touchX = -1;
        selectedIndex = -1;
        invalidate();
    }

    public void setSuggestions(List<String> suggestions, boolean completions, boolean firstIsTyped) {
        clearSuggestions();
        // The list is copied so later changes by the caller do not affect what is drawn; null
        // leaves the empty list in place.
        if (suggestions != null) this.suggestions = new ArrayList<>(suggestions);

        this.firstIsTyped = firstIsTyped;
        scrollTo(0, 0);
        scrollTarget = 0;
        // Measures the items without drawing to compute the content width.
        onDraw(null);
        invalidate();
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas != null) super.onDraw(canvas);

        contentWidth = 0;
        if (suggestions == null) return;

        // Background padding is read once and cached for the view's lifetime.
        if (padding == null) {
            padding = new Rect(0, 0, 0, 0);
            if (getBackground() != null) getBackground().getPadding(padding);
        }

        int suggestionCount = suggestions.size();
        int viewHeight = getHeight();
        Rect padding = this.padding;
        Paint paint = this.paint;
        int touchX = this.touchX;
        int scrollX = getScrollX();
        boolean scrolled = userScrolled;
        boolean typedWordValid = firstIsTyped;

        // Centres the text band vertically: half the spare height gives its top, and subtracting
        // the negative ascent moves down to the baseline.
        int textY = (int)((viewHeight - paint.getTextSize()) / 2.0f - paint.ascent());
        int itemX = 0;
        for (int i = 0; i < suggestionCount; i++) {
            String suggestion = suggestions.get(i);
            // Each item is its text width plus 20 pixels, 10 on each side, matching the itemX + 10
            // text start below.
            int suggestionLength = (int)paint.measureText(suggestion) + 20;
            itemOffsets[i] = itemX;
            itemWidths[i] = suggestionLength;
            paint.setColor(normalColor);

            // touchX plus scrollX converts the finger's view x into content x before testing it
            // against this item's range; this runs in the measuring pass too, so selectedIndex is
            // updated without a canvas.
            if (touchX + scrollX >= itemX && touchX + scrollX < ((itemX + suggestionLength)) && !scrolled) {
                if (canvas != null) {
                    canvas.translate(itemX, 0);
                    selector.setBounds(0, padding.top, suggestionLength, viewHeight);
                    selector.draw(canvas);
                    canvas.translate(-itemX, 0);
                }
                selectedIndex = i;
            }
            // The measuring pass stops here after advancing itemX, skipping all painting.
            if (canvas == null) {
                itemX += suggestionLength;
                continue;
            }

            // The recommended item is the first when firstIsTyped is set, otherwise the second;
            // other items after the first use otherColor, and the first otherwise keeps
            // normalColor.
            if (i == 1 && !typedWordValid || i == 0 && typedWordValid) {
                paint.setFakeBoldText(true);
                paint.setColor(recommendedColor);
            } else if (i != 0) {
                paint.setColor(otherColor);
            }
            canvas.drawText(suggestion, itemX + 10, textY, paint);
            // Dividers are always drawn in otherColor, half a pixel right of the item's end.
            paint.setColor(otherColor);
            canvas.drawLine(itemX + suggestionLength + 0.5f, padding.top, (itemX + suggestionLength + 0.5f), (viewHeight + 1), paint);
            paint.setFakeBoldText(false);
            itemX += suggestionLength;
        }
        contentWidth = itemX;
        // Drawing continues any pending eased scroll, one step per frame.
        if (scrollTarget != getScrollX()) scrollToTarget();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width defaults to 50 pixels but follows the parent's spec; height fits one text line
        // plus the configured padding and the selector's own top and bottom padding.
        int width = resolveSize(50, widthMeasureSpec);
        Rect padding = new Rect();
        selector.getPadding(padding);
        int height = resolveSize((int)paint.getTextSize() + verticalPadding + padding.top + padding.bottom, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Scroll events end here once the detector handles them, leaving the switch below for
        // down, move and up.
        if (gestureDetector.onTouchEvent(motionEvent)) return true;

        int action = motionEvent.getAction();
        int x = (int)motionEvent.getX();
        int y = (int)motionEvent.getY();
        touchX = x;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                userScrolled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging above the view picks the selected candidate.
                if (y <= 0 && selectedIndex >= 0) {
                    service.pickSuggestionManually(selectedIndex);
                    // Clearing the index stops further moves from picking the same item again.
                    selectedIndex = -1;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release after a scroll picks nothing, even if a candidate was highlighted
                // before the scroll began.
                if (!userScrolled && selectedIndex >= 0) {
                    service.pickSuggestionManually(selectedIndex);
                }
                selectedIndex = -1;
                clearTouch();
                requestLayout();
                return true;
            default:
                // Other actions return without redrawing.
                return true;
        }
        invalidate();
        return true;
    }

    public void setService(SoftKeyboard listener) {
        // Must be set before the first tap, since touch handling calls the service directly.
        service = listener;
    }
}
