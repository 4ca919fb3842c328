/*
 * Shows the clipboard history as a drag-and-swipe list. show loads the store's items into the
 * adapter, starts a repeating empty-state check and subscribes to new clips, which go to the top.
 * hide stops the check, writes the adapter's list back to the store and unsubscribes. Tapping an
 * item pastes its text through the input method and hides the view; the pin icon toggles a flag
 * that blocks swiping.
 */
package com.galtarix.inputmethod.keyboard.clipboard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtarix.inputmethod.keyboard.Keyboard;
import com.galtarix.inputmethod.latin.ClipboardStore;
import com.galtarix.inputmethod.latin.R;
import com.galtarix.inputmethod.latin.LatinIME;
import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeAdapter;
import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeRecyclerView;

public class ClipboardView extends FrameLayout implements ClipboardStore.Listener {
    private ClipboardStore clipboardStore;
    private DragDropSwipeRecyclerView recyclerView;
    private ClipboardAdapter adapter;
    private LatinIME latinIme;

    /**
     * Makes show and hide act only on a real change, and keeps the handler and observer from
     * touching the empty view while hidden.
     */
    private boolean visible;

    private static int MSG_UPDATE_EMPTY_VIEW = 100;
    private static int EMPTY_VIEW_CHECK_INTERVAL_MS = 100;
    /**
     * While visible, each message re-runs updateEmptyView, which posts the next message, so the
     * empty-state check repeats every EMPTY_VIEW_CHECK_INTERVAL_MS. Once hidden, the message is ignored and the
     * loop stops.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_EMPTY_VIEW) {
                if (visible) {
                    updateEmptyView();
                }
            }
        }
    };

    public ClipboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        clipboardStore = ClipboardStore.getInstance(getContext());
    }

    private void loadClipboardItems() {
        // Replaces the adapter's items with the store's list each time the view is shown.
        adapter.setDataSet(clipboardStore.getClipboardDataList());
    }

    private void updateEmptyView() {
        if (adapter.getItemCount() == 0) {
            findViewById(R.id.clipboard_empty).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.clipboard_empty).setVisibility(View.GONE);
        }

        // re-check periodically while the view is shown
        handler.removeMessages(MSG_UPDATE_EMPTY_VIEW);
        // Dropping any pending message first keeps a single loop running, since show, the data
        // observer, new clips and the handler itself all call this method.
        handler.sendEmptyMessageDelayed(MSG_UPDATE_EMPTY_VIEW, EMPTY_VIEW_CHECK_INTERVAL_MS);
    }

    public void show() {
        if (visible) {
            return;
        }
        visible = true;
        loadClipboardItems();
        // Comes after visible is set, because the delayed message it posts is ignored unless
        // visible is true.
        updateEmptyView();
        setVisibility(View.VISIBLE);
        clipboardStore.addListener(this);
    }

    public void hide(final boolean restoreMainKeyboard) {
        if (!visible) {
            return;
        }
        visible = false;
        setVisibility(GONE);
        // persist
        clipboardStore.setClipboardDataList(adapter.getDataSet());
        clipboardStore.removeListener(this);
    }

    @Override
    public void onClipDataAdded(ClipboardStore.ClipboardData clipData) {
        // Position 0 puts the new clip at the top of the list.
        adapter.insertItem(0, clipData);
        updateEmptyView();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.recyclerView = findViewById(R.id.clipboard_list);

        adapter = new ClipboardAdapter();
        // Acts only while shown, so data changes while hidden do not restart the polling loop.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (visible) {
                    updateEmptyView();
                }
            }
        });
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Items are dragged vertically by their content container and show a separate layout
        // underneath while swiped.
        recyclerView.setOrientation(DragDropSwipeRecyclerView.ListOrientation.VERTICAL_LIST_WITH_VERTICAL_DRAGGING);
        recyclerView.setItemLayoutId(R.layout.clipboard_item);
        recyclerView.setBehindSwipedItemLayoutId(R.layout.clipboard_item_behind_swipe);
        recyclerView.setReduceItemAlphaOnSwiping(true);
    }

    public void setKeyboard(Keyboard keyboard) {
    }

    public boolean isClipboardShown() {
        return visible;
    }

    public void setLatinIme(LatinIME latinIME) {
        latinIme = latinIME;
    }

    private class ClipboardAdapter extends DragDropSwipeAdapter<ClipboardStore.ClipboardData, ClipboardAdapter.ClipboardViewHolder> {
        @Override
        protected View getViewToTouchToStartDraggingItem(ClipboardStore.ClipboardData clipData, ClipboardViewHolder holder, int position) {
            return holder.contentContainer;
        }

        @Override
        protected void onBindViewHolder(ClipboardStore.ClipboardData data, ClipboardViewHolder holder, int position) {
            holder.textView.setText(flattenText(data.text));

            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing without an input method or with empty text; a paste also hides
                    // the view, which saves the list to the store.
                    if (ClipboardView.this.latinIme != null && !TextUtils.isEmpty(data.text)) {
                        ClipboardView.this.latinIme.pasteClipboardText(data.text);
                        ClipboardView.this.hide(true);
                    }
                }
            });

            if (data.isPinned) {
                holder.pinIcon.setImageResource(R.drawable.ic_clipboard_pinned);
            } else {
                holder.pinIcon.setImageResource(R.drawable.ic_clipboard_unpinned);
            }
            holder.pinIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Changes the item object in place, and the icon is set directly here instead
                    // of rebinding the row.
                    data.isPinned = !data.isPinned;

                    if (data.isPinned) {
                        holder.pinIcon.setImageResource(R.drawable.ic_clipboard_pinned);
                    } else {
                        holder.pinIcon.setImageResource(R.drawable.ic_clipboard_unpinned);

                        // unpinning refreshes the timestamp
                        data.timestampMs = System.currentTimeMillis();
                    }
                }
            });
        }

        private String flattenText(String text) {
            // Trims first, then turns each newline and each carriage return into two spaces so the
            // item fits on one line; for example "  hi\nthere \n" becomes "hi  there", and a \r\n
            // pair becomes four spaces.
            return text.trim().replaceAll("\\n", "  ").replaceAll("\\r", "  ");
        }

        @Override
        protected boolean canBeSwiped(ClipboardStore.ClipboardData item, ClipboardViewHolder holder, int index) {
            // Pinned items and the item marked current cannot be swiped away.
            return !item.isPinned && !item.isCurrent;
        }

        @Override
        protected ClipboardViewHolder getViewHolder(View view) {
            return new ClipboardViewHolder(view);
        }

        /**
         * Holds the content container, text and pin icon views, looked up once per inflated row.
         */
        private class ClipboardViewHolder extends DragDropSwipeAdapter.ViewHolder {
            private View contentContainer;
            private TextView textView;
            private AppCompatImageView pinIcon;

            public ClipboardViewHolder(View itemView) {
                super(itemView);
                contentContainer = itemView.findViewById(R.id.clipboard_item_content);
                textView = itemView.findViewById(R.id.clipboard_item_text);
                pinIcon = itemView.findViewById(R.id.clipboard_item_pin);
            }
        }
    }
}
