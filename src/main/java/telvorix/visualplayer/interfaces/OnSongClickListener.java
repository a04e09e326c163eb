/*
 * Callback receiving a Context and the Song that was clicked.
 */
package telvorix.visualplayer.interfaces;

import android.content.Context;

import models.Song;

public interface OnSongClickListener {

    void onSongClick(Context context, Song song);

}
