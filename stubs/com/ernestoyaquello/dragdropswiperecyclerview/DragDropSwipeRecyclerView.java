// Stand-in for the DragDropSwipeRecyclerView library (not served): a RecyclerView whose ItemTouchHelper drags and swipes the rows of a DragDropSwipeAdapter.
package com.ernestoyaquello.dragdropswiperecyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class DragDropSwipeRecyclerView extends RecyclerView {
    private static final int ALL = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
    private static final int ACROSS = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
    private static final int ALONG = ItemTouchHelper.UP | ItemTouchHelper.DOWN;

    /** How rows may be dragged and swiped. */
    public enum ListOrientation {
        VERTICAL_LIST_WITH_VERTICAL_DRAGGING(ALONG, ACROSS),
        VERTICAL_LIST_WITH_UNCONSTRAINED_DRAGGING(ALL, ACROSS),
        HORIZONTAL_LIST_WITH_HORIZONTAL_DRAGGING(ACROSS, ALONG),
        HORIZONTAL_LIST_WITH_UNCONSTRAINED_DRAGGING(ALL, ALONG),
        GRID_LIST_WITH_HORIZONTAL_SWIPING(ALL, ACROSS),
        GRID_LIST_WITH_VERTICAL_SWIPING(ALL, ALONG);

        final int dragFlags;
        final int swipeFlags;

        ListOrientation(int dragFlags, int swipeFlags) {
            this.dragFlags = dragFlags;
            this.swipeFlags = swipeFlags;
        }
    }

    private ListOrientation orientation = ListOrientation.VERTICAL_LIST_WITH_VERTICAL_DRAGGING;
    private int itemLayoutId;
    private Integer behindSwipedItemLayoutId;
    private View behindSwipedItem;
    private boolean reduceItemAlphaOnSwiping;

    private final ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, ViewHolder holder) {
            return makeMovementFlags(orientation.dragFlags, adapter().canSwipe(holder) ? orientation.swipeFlags : 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, ViewHolder from, ViewHolder to) {
            adapter().moveItem(from.getAdapterPosition(), to.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(ViewHolder holder, int direction) {
            adapter().removeItem(holder.getAdapterPosition());
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, ViewHolder holder, float dX, float dY,
                                int actionState, boolean active) {
            final View item = holder.itemView;
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && item.getWidth() > 0 && item.getHeight() > 0) {
                if (behindSwipedItemLayoutId != null) {
                    if (behindSwipedItem == null) {
                        behindSwipedItem = LayoutInflater.from(getContext()).inflate(behindSwipedItemLayoutId, recyclerView, false);
                    }
                    behindSwipedItem.measure(MeasureSpec.makeMeasureSpec(item.getWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(item.getHeight(), MeasureSpec.EXACTLY));
                    behindSwipedItem.layout(0, 0, item.getWidth(), item.getHeight());
                    c.save();
                    c.translate(item.getLeft(), item.getTop());
                    behindSwipedItem.draw(c);
                    c.restore();
                }
                if (reduceItemAlphaOnSwiping) {
                    item.setAlpha(1f - Math.min(1f, Math.max(Math.abs(dX) / item.getWidth(), Math.abs(dY) / item.getHeight())));
                }
            }
            super.onChildDraw(c, recyclerView, holder, dX, dY, actionState, active);
        }

        @Override
        public void clearView(RecyclerView recyclerView, ViewHolder holder) {
            super.clearView(recyclerView, holder);
            holder.itemView.setAlpha(1f);
        }
    });

    /**
     * The custom attributes in attrs are not read here, so the item layout and the layout behind
     * swiped items stay unset until their setters run. The library's view can also take these from
     * XML.
     */
    public DragDropSwipeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchHelper.attachToRecyclerView(this);
    }

    private DragDropSwipeAdapter<?, ?> adapter() {
        return (DragDropSwipeAdapter<?, ?>) getAdapter();
    }

    public void startDrag(ViewHolder holder) {
        touchHelper.startDrag(holder);
    }

    public void setOrientation(ListOrientation orientation) {
        this.orientation = orientation;
    }

    public int getItemLayoutId() {
        return itemLayoutId;
    }

    public void setItemLayoutId(int itemLayoutId) {
        this.itemLayoutId = itemLayoutId;
    }

    public void setBehindSwipedItemLayoutId(Integer layoutId) {
        behindSwipedItemLayoutId = layoutId;
        behindSwipedItem = null;
    }

    public void setReduceItemAlphaOnSwiping(boolean reduce) {
        reduceItemAlphaOnSwiping = reduce;
    }
}
