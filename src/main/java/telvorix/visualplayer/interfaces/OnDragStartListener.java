package telvorix.visualplayer.interfaces;

import android.support.v7.widget.RecyclerView;

/**
 * Receives the holder of the row whose drag is starting.
 */
public interface OnDragStartListener {

    void onDragStart(RecyclerView.ViewHolder viewHolder);

}
