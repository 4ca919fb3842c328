/*
 * Nested-scroll parent contract that adds an onNestedScroll overload taking a consumed array after
 * the scroll type.
 */
package nested.scroll;

import android.view.View;

import androidx.core.view.NestedScrollingParent2;

public interface NestedScrollListener extends NestedScrollingParent2 {

    void onNestedScroll(View target, int dxConsumed, int dyConsumed,
                        int dxUnconsumed, int dyUnconsumed,
                        int type, int[] consumed);
}
