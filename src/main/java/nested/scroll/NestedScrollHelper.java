/*
 * Handles the child side of nested scrolling for one view. startNestedScroll finds an ancestor
 * that accepts the scroll and remembers it, separately for touch and non-touch scrolls, and the
 * dispatch methods forward scroll and fling deltas to that remembered parent. Calls go in the
 * order start, then pre-scroll and scroll for each step, then stop, which notifies the parent and
 * forgets it. Dispatches read the view's window position before and after, so offsetInWindow
 * reports how far the parent moved the view. Scroll and fling dispatches do nothing unless nested
 * scrolling is enabled.
 */
package nested.scroll;

import android.view.View;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewParentCompat;

public class NestedScrollHelper {

    /**
     * Values match ViewCompat.TYPE_TOUCH and TYPE_NON_TOUCH, so callers may pass those constants.
     */
    private static final int TYPE_TOUCH = 0;
    private static final int TYPE_NON_TOUCH = 1;

    private final View view;
    private boolean nestedScrollingEnabled;
    private ViewParent touchParent;
    private ViewParent nonTouchParent;
    /**
     * Lazily created two-element scratch array, used whenever a caller passes no consumed array;
     * pre-scroll and scroll share it.
     */
    private int[] tempConsumed;

    public NestedScrollHelper(View view) {
        this.view = view;
    }


    /**
     * Flings always go to the touch-type parent, even when a non-touch scroll was started.
     */
    public boolean dispatchNestedFling(float velocityX, float velocityY,
                                          boolean consumed) {
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getNestedScrollParent(TYPE_TOUCH);
            if (parent != null) {
                return ViewParentCompat.onNestedFling(parent, view, velocityX, velocityY,
                        consumed);
            }
        }
        return false;
    }


    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getNestedScrollParent(TYPE_TOUCH);
            if (parent != null) {
                return ViewParentCompat.onNestedPreFling(parent, view, velocityX, velocityY);
            }
        }
        return false;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed,
                                           int[] offsetInWindow) {
        return dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, TYPE_TOUCH);
    }


    /**
     * Example: with dy 30 and a parent that takes 10, consumed[1] is 10 and the result is true. If
     * the parent moved the view from window y 200 to 190, offsetInWindow[1] ends as -10.
     */
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed,
                                           int[] offsetInWindow, int type) {
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getNestedScrollParent(type);
            if (parent == null) {
                return false;
            }

            boolean parentConsumed = false;

            // A zero delta is not dispatched: the offset is zeroed and the result is false.
            if (dx == 0 && dy == 0) {
                if (offsetInWindow != null) {
                    offsetInWindow[0] = 0;
                    offsetInWindow[1] = 0;
                }
            } else {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    // Reads the position before the parent acts, so the later read can be turned
                    // into a shift.
                    view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }

                if (consumed == null) {
                    consumed = getTempConsumed();
                }
                // Cleared before dispatch, so parentConsumed reflects only what this parent took.
                consumed[0] = 0;
                consumed[1] = 0;
                ViewParentCompat.onNestedPreScroll(parent, view, dx, dy, consumed, type);

                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }
                parentConsumed = consumed[0] != 0 || consumed[1] != 0;
            }

            return parentConsumed;
        }
        return false;
    }

    /**
     * Returns nothing; the internal result is dropped.
     */
    public void dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                     int dyUnconsumed, int[] offsetInWindow,
                                     final int type, int[] consumed) {
        dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow, type, consumed);
    }


    /**
     * Touch-type form with no consumed array, so the scratch array is used.
     */
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed,
                dyUnconsumed, offsetInWindow, TYPE_TOUCH, null);
    }

    private boolean dispatchNestedScrollInternal(int dxConsumed, int dyConsumed,
                                                 int dxUnconsumed, int dyUnconsumed,
                                                 int[] offsetInWindow, int type,
                                                 int[] consumed) {
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getNestedScrollParent(type);
            if (parent == null) {
                return false;
            }
            // Any nonzero component is dispatched, and the result is then true whether or not the
            // parent moved.
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }

                // A caller's array is passed through without clearing.
                if (consumed == null) {
                    consumed = getTempConsumed();
                    // Reset the shared scratch array before use
                    consumed[0] = 0;
                    consumed[1] = 0;
                }

                ViewParentCompat.onNestedScroll(parent, view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                        type, consumed);

                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }
                return true;
            } else if (offsetInWindow != null) {
                // No motion, no dispatch. Keep offsetInWindow up to date.
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    public boolean hasNestedScrollingParent() {
        return hasNestedScrollingParent(TYPE_TOUCH);
    }


    public boolean hasNestedScrollingParent(int type) {
        return getNestedScrollParent(type) != null;
    }

    public boolean isNestedScrollingEnabled() {
        return nestedScrollingEnabled;
    }

    /**
     * While nested scrolling is currently enabled, any ongoing nested scroll of the view is
     * stopped first, even when it is being enabled again.
     */
    public void setNestedScrollingEnabled(boolean enabled) {
        if (nestedScrollingEnabled) {
            ViewCompat.stopNestedScroll(view);
        }
        nestedScrollingEnabled = enabled;
    }

    /**
     * Types other than the two known values have no slot: this returns null for them and
     * setNestedScrollParent ignores them.
     */
    private ViewParent getNestedScrollParent(int type) {
        switch (type) {
            case TYPE_TOUCH:
                return touchParent;
            case TYPE_NON_TOUCH:
                return nonTouchParent;
        }
        return null;
    }

    private void setNestedScrollParent(int type, ViewParent parent) {
        switch (type) {
            case TYPE_TOUCH:
                touchParent = parent;
                break;
            case TYPE_NON_TOUCH:
                nonTouchParent = parent;
                break;
        }
    }

    private int[] getTempConsumed() {
        if (tempConsumed == null) {
            tempConsumed = new int[2];
        }
        return tempConsumed;
    }

    public boolean startNestedScroll(int axes) {
        return startNestedScroll(axes, TYPE_TOUCH);
    }

    /**
     * Returns true at once if a parent is already stored for this type. Otherwise it walks up from
     * the direct parent, and the first ancestor that accepts becomes the parent and is told the
     * scroll was accepted; child is that ancestor's direct child on the path and view is the
     * target. Returns false when nested scrolling is disabled or no ancestor accepts.
     */
    public boolean startNestedScroll(int axes, int type) {
        if (!hasNestedScrollingParent(type)) {
            if (isNestedScrollingEnabled()) {
                ViewParent p = view.getParent();
                View child = view;
                while (p != null) {
                    if (ViewParentCompat.onStartNestedScroll(p, child, view, axes, type)) {
                        setNestedScrollParent(type, p);
                        ViewParentCompat.onNestedScrollAccepted(p, child, view, axes, type);
                        return true;
                    }
                    // A parent that is not a View, such as the window root, leaves child
                    // unchanged.
                    if (p instanceof View) {
                        child = (View) p;
                    }
                    p = p.getParent();
                }
            }
            return false;
        } else {
            return true;
        }
    }

    public void stopNestedScroll() {
        stopNestedScroll(TYPE_TOUCH);
    }

    /**
     * Clearing the slot lets the next startNestedScroll search again; with no stored parent
     * nothing is sent.
     */
    public void stopNestedScroll(int type) {
        ViewParent parent = getNestedScrollParent(type);
        if (parent != null) {
            ViewParentCompat.onStopNestedScroll(parent, view, type);
            setNestedScrollParent(type, null);
        }
    }
}
