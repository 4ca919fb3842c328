// Stand-in for the adapter of the DragDropSwipeRecyclerView library (not served), under the renamed members that its callers use.
package a2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeRecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class a_2<T, VH extends a_2.a_3> extends RecyclerView.Adapter<VH> {
    private List<T> dataSet = new ArrayList<>();
    private DragDropSwipeRecyclerView recyclerView;

    /** A row; a is its whole view. */
    public abstract static class a_3 extends RecyclerView.ViewHolder {
        public final View a;

        public a_3(View itemView) {
            super(itemView);
            a = itemView;
        }
    }

    /** The holder of an inflated row. */
    protected abstract VH X(View itemView);

    /** Shows an item in its row. */
    protected abstract void c0(T item, VH holder, int position);

    /** The view whose long press starts dragging the row, or null. */
    protected abstract View Y(T item, VH holder, int position);

    /** Whether the row may be swiped away. */
    protected boolean J(T item, VH holder, int position) {
        return true;
    }

    /** Replaces the items. */
    public void t0(List<T> items) {
        dataSet = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /** The items in their current order. */
    public List<T> U() {
        return dataSet;
    }

    /** Inserts an item. */
    public void Z(int position, T item) {
        dataSet.add(position, item);
        notifyItemInserted(position);
    }

    @SuppressWarnings("unchecked")
    public boolean canSwipe(RecyclerView.ViewHolder holder) {
        final int position = holder.getAdapterPosition();
        return position != RecyclerView.NO_POSITION && J(dataSet.get(position), (VH) holder, position);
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
        return X(LayoutInflater.from(parent.getContext()).inflate(recyclerView.getItemLayoutId(), parent, false));
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        final T item = dataSet.get(position);
        final View handle = Y(item, holder, position);
        if (handle != null) {
            handle.setOnLongClickListener(v -> {
                recyclerView.startDrag(holder);
                return true;
            });
        }
        c0(item, holder, position);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }
}
