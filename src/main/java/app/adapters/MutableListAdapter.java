/*
 * Base adapter that holds a list of items and a row layout resource for its subclasses. It changes
 * the list only through methods that report each change to RecyclerView as a matching move, remove
 * or insert event. updateItems brings the shown list in line with a new one by calling
 * removeAbsent, addMissing and reorderItems in turn, so rows animate one by one instead of the
 * whole list being redrawn.
 */
package app.adapters;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public abstract class MutableListAdapter<ListItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	ArrayList<ListItem> items;
	int layoutRes;

	public void moveItem(int fromPosition, int toPosition)
	{
		// Because the item is removed first and then inserted at toPosition, toPosition is its
		// index in the resulting list: moving 0 to 2 in [A, B, C] gives [B, C, A].
		ListItem item = items.remove(fromPosition);
		items.add(toPosition, item);

		notifyItemMoved(fromPosition, toPosition);
	}

	public ListItem removeItem(int position)
	{
		ListItem item = items.remove(position);

		notifyItemRemoved(position);

		return item;
	}

	public ArrayList<ListItem> getItems()
	{
		return items;
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	public void insertItem(int newPosition, ListItem item)
	{
		items.add(newPosition, item);
		notifyItemInserted(newPosition);
	}

	public void replaceItems(ArrayList<ListItem> newItems)
	{
		items.clear();
		items.addAll(newItems);
		notifyDataSetChanged();
	}

	/**
	 * The order matters. Removing first leaves only wanted items, inserting then brings the set to
	 * match, and reordering runs last. An item listed twice is shown once, at its first place, so
	 * the positions of currentItems are those of the list it becomes.
	 */
	@SuppressWarnings("unchecked")
	public void updateItems(ArrayList<ListItem> currentItems)
	{
		currentItems = new ArrayList<>(new LinkedHashSet<>(currentItems));
		removeAbsent(currentItems);
		addMissing(currentItems);
		reorderItems(currentItems);
	}

	/*
	 * private:
	 */

	private void addMissing(ArrayList<ListItem> currentItems)
	{
		int listsize = currentItems.size();

		for (int toPosition = 0; toPosition < listsize; toPosition++)
		{
			ListItem item = currentItems.get(toPosition);

			if (!this.items.contains(item))
			{
				insertItem(toPosition, item);
			}
		}
	}

	private void removeAbsent(ArrayList<ListItem> currentItems)
	{
		// Walking backwards keeps the indexes still to be visited valid after each removal.
		for (int i = this.items.size() - 1; i >= 0; i--)
		{
			ListItem item = this.items.get(i);
			if (!currentItems.contains(item))
			{
				removeItem(i);
			}
		}
	}

	private void reorderItems(ArrayList<ListItem> currentItems)
	{
		// Positions are filled from the last one down. For [A, B, C] and target [C, A, B], B moves
		// from 1 to 2, giving [A, C, B], then A moves from 0 to 1, giving [C, A, B].
		for (int toPosition = currentItems.size() - 1; toPosition >= 0; toPosition--)
		{
			ListItem item = currentItems.get(toPosition);
			int fromPosition = this.items.indexOf(item);

			if (fromPosition >= 0 && fromPosition != toPosition)
			{
				moveItem(fromPosition, toPosition);
			}
		}
	}
}
