/*
 * Keeps the list behind a RecyclerView and reports each change to it, so rows animate. Subclass
 * constructors must set data and layoutResourceId before the view asks for a count. animateTo
 * turns the current list into a new one through the single-item edits removeItem, addItem and
 * moveItem, each with its own notify call.
 */
package telvorix.visualplayer.adapters;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public abstract class FilterableRecyclerAdapter<T,VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    ArrayList<T> data;
    int layoutResourceId;

    @Override
    public int getItemCount() {
        return data.size();
    }

    public ArrayList<T> getData() {
        return data;
    }

    /**
     * The same list object is cleared and refilled rather than replaced, so any holder of that
     * reference sees the new contents; there is no per-row animation.
     */
    public void setData(ArrayList<T> data) {
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public T removeItem(int position) {
        final T item = data.remove(position);
        notifyItemRemoved(position);
        return item;
    }

    public void addItem(int position, T item) {
        data.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * toPosition counts in the list after the removal: moving 0 to 2 in [A,B,C] gives [B,C,A].
     */
    public void moveItem(int fromPosition, int toPosition) {
        final T item = data.remove(fromPosition);
        data.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Order matters: removals, then additions, then moves. For example, [A,B,C] to [C,A] removes
     * B, giving [A,C], then moves A to 1, giving [C,A]. An item listed twice is shown once, at its
     * first place.
     */
    public void animateTo(ArrayList<T> newData) {
        // Copying also leaves the caller's list untouched.
        newData = new ArrayList<>(new LinkedHashSet<>(newData));
        applyAndAnimateRemovals(newData);
        applyAndAnimateAdditions(newData);
        applyAndAnimateMovedItems(newData);
    }

    private void applyAndAnimateRemovals(ArrayList<T> newData) {
        // The walk goes backwards, so a removal shifts only indices that were already checked.
        for (int i = data.size() - 1; i >= 0; i--) {
            final T item = data.get(i);
            if (!newData.contains(item)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(ArrayList<T> newData) {
        // Before step i, data holds every newData item before i, so it has at least i entries and
        // add(i) stays in range.
        for (int i = 0, count = newData.size(); i < count; i++) {
            final T item = newData.get(i);
            if (!data.contains(item)) {
                addItem(i, item);
            }
        }
    }

    private void applyAndAnimateMovedItems(ArrayList<T> newData) {
        // Positions are filled from the end. A move then shifts only lower indices, so items
        // already placed above stay put.
        for (int toPosition = newData.size() - 1; toPosition >= 0; toPosition--) {
            final T item = newData.get(toPosition);
            final int fromPosition = data.indexOf(item);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }
}
