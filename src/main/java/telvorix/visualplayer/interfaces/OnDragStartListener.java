/*
 * Callback receiving the RecyclerView view holder whose drag is starting.
 */
package telvorix.visualplayer.interfaces;

import androidx.recyclerview.widget.RecyclerView;

public interface OnDragStartListener {

    void onDragStart(RecyclerView.ViewHolder viewHolder);

}
