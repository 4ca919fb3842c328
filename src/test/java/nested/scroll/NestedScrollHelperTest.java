/*
 * Tests NestedScrollHelper against a FrameLayout parent that accepts only vertical nested scrolls,
 * takes half of each pre-scroll and records when a scroll stops. One child is walked through the
 * order the helper needs: enable nested scrolling, start on an axis, dispatch pre-scrolls, then
 * stop. The parent's answer is checked at each step.
 */
package nested.scroll;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.NestedScrollingParent2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NestedScrollHelperTest {
    /** Takes half of every vertical pre-scroll. */
    static class Parent extends FrameLayout implements NestedScrollingParent2 {
        /**
         * Set by onStopNestedScroll so the test can see that the stop reached the parent.
         */
        boolean stopped;

        Parent(Context context) {
            super(context);
        }

        @Override public boolean onStartNestedScroll(View child, View target, int axes, int type) {
            // Accepts only when the vertical bit is in axes, so a start on the horizontal axis
            // alone is refused.
            return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
        }
        @Override public void onNestedScrollAccepted(View child, View target, int axes, int type) { }
        @Override public void onStopNestedScroll(View target, int type) {
            stopped = true;
        }
        @Override public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                                             int dyUnconsumed, int type) { }
        @Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
            // Integer division, so a dy of 10 gives 5 and an odd dy of 7 would give 3.
            consumed[1] = dy / 2;
        }
    }

    @Test
    public void aScrollGoesToTheParentThatAcceptedIt() {
        Context context = RuntimeEnvironment.getApplication();
        Parent parent = new Parent(context);
        View child = new View(context);
        parent.addView(child);
        NestedScrollHelper helper = new NestedScrollHelper(child);
        // Nested scrolling is off until it is enabled, so even an axis the parent accepts fails
        // here.
        assertFalse(helper.startNestedScroll(View.SCROLL_AXIS_VERTICAL));
        helper.setNestedScrollingEnabled(true);
        // Nested scrolling is now enabled, but the parent's onStartNestedScroll rejects the
        // horizontal axis.
        assertFalse(helper.startNestedScroll(View.SCROLL_AXIS_HORIZONTAL));
        assertTrue(helper.startNestedScroll(View.SCROLL_AXIS_VERTICAL));
        int[] consumed = new int[2];
        // The parent takes 10 / 2 = 5 of dy into consumed[1], and the call is expected to report
        // true because part of the scroll was consumed.
        assertTrue(helper.dispatchNestedPreScroll(0, 10, consumed, null));
        assertEquals(5, consumed[1]);
        // The same pre-scroll with type 1 is expected to fail, since only the scroll started above
        // through the call without a type has a parent.
        assertFalse(helper.dispatchNestedPreScroll(0, 10, consumed, null, 1));
        // Stopping must reach the parent's onStopNestedScroll and also drop the helper's link to
        // that parent, as the next two assertions check.
        helper.stopNestedScroll();
        assertTrue(parent.stopped);
        assertFalse(helper.hasNestedScrollingParent());
    }
}
