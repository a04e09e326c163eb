/*
 * Adds the long-pressed song to the playlist at the picked index of App.getPlaylists(), the same
 * list whose names SongMenuListener showed, and passes true as the last argument.
 */
package app.adapters;

import android.content.DialogInterface;

import telvorix.visualplayer.App;

class PlaylistPickListener implements DialogInterface.OnClickListener {
    final SongMenuListener menuListener;

    PlaylistPickListener(SongMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int index) {
        App.addSongToPlaylist(menuListener.longClickListener.context, App.getPlaylists().get(index), menuListener.longClickListener.song, true);
    }
}
