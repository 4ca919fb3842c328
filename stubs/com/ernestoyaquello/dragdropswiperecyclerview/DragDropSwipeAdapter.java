// Stand-in for the adapter of the DragDropSwipeRecyclerView library (not served).
package com.ernestoyaquello.dragdropswiperecyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class DragDropSwipeAdapter<T, VH extends DragDropSwipeAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {
    private List<T> dataSet = new ArrayList<>();
    private DragDropSwipeRecyclerView recyclerView;

    /** A row. */
    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** The holder of an inflated row. */
    protected abstract VH getViewHolder(View itemView);

    /** Shows an item in its row. */
    protected abstract void onBindViewHolder(T item, VH holder, int position);

    /** The view whose long press starts dragging the row, or null. */
    protected abstract View getViewToTouchToStartDraggingItem(T item, VH holder, int position);

    /** Whether the row may be swiped away. */
    protected boolean canBeSwiped(T item, VH holder, int position) {
        return true;
    }

    /** Replaces the items. */
    public void setDataSet(List<T> items) {
        dataSet = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /** The items in their current order. */
    public List<T> getDataSet() {
        return dataSet;
    }

    /** Inserts an item. */
    public void insertItem(int position, T item) {
        dataSet.add(position, item);
        notifyItemInserted(position);
    }

    @SuppressWarnings("unchecked")
    public boolean canSwipe(RecyclerView.ViewHolder holder) {
        final int position = holder.getAdapterPosition();
        return position != RecyclerView.NO_POSITION && canBeSwiped(dataSet.get(position), (VH) holder, position);
    }

    public void moveItem(int from, int to) {
        dataSet.add(to, dataSet.remove(from));
        notifyItemMoved(from, to);
    }

    public void removeItem(int position) {
        dataSet.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = (DragDropSwipeRecyclerView) recyclerView;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return getViewHolder(LayoutInflater.from(parent.getContext()).inflate(recyclerView.getItemLayoutId(), parent, false));
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        final T item = dataSet.get(position);
        final View handle = getViewToTouchToStartDraggingItem(item, holder, position);
        if (handle != null) {
            handle.setOnLongClickListener(v -> {
                recyclerView.startDrag(holder);
                return true;
            });
        }
        onBindViewHolder(item, holder, position);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }
}
