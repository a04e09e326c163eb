/*
 * Carries out the long-press menu pick for the song held by longClickListener. Index 0 plays the
 * song through the adapter's click listener, and 1 adds it to or removes it from favourites and
 * then rebinds its row. Index 2 either removes it from the playlist shown in mode 1 or opens a
 * playlist picker, and 3 shows a details dialog. The adapter, context and song all come from the
 * SongLongClickListener that built the menu.
 */
package app.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;

class SongMenuListener implements DialogInterface.OnClickListener {
    final SongLongClickListener longClickListener;
    /**
     * Fixed when the menu was built, so index 1 performs the action whose label was shown.
     */
    final boolean addToFavorites;
    SongMenuListener(SongLongClickListener longListener, boolean add) {
        this.longClickListener = longListener;
        this.addToFavorites = add;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int index) {
        switch (index) {
            case 0:
                // Without a click listener the Play item does nothing.
                if (longClickListener.adapter.clickListener != null) {
                    longClickListener.adapter.clickListener.onSongClick(longClickListener.context, longClickListener.song);
                }
                return;
            case 1:
                if (this.addToFavorites) {
                    App.addToFavorites(longClickListener.song);
                } else {
                    App.removeFromFavorites(longClickListener.song);
                }
                // Rebinds the row at the position captured when it was bound.
                longClickListener.adapter.notifyItemChanged(longClickListener.position);
                return;

            case 2:
                // Mode 1 shows one playlist whose id is in mode[1]. The song leaves the stored
                // playlist first, then this adapter's list where it is now (an earlier removal may
                // have moved it from its bound position).
                if (longClickListener.adapter.mode[0] == 1) {
                    App.removeFromPlaylist(longClickListener.context, App.findPlaylistById(longClickListener.adapter.mode[1]), longClickListener.song);
                    longClickListener.adapter.removeItem(longClickListener.adapter.items.indexOf(longClickListener.song));
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(longClickListener.context);
                // Names follow the order of App.getPlaylists(), so the picked index maps back to
                // the same playlist in PlaylistPickListener. With no playlists the list is empty.
                String[] playlistNames = new String[App.getPlaylists().size()];
                for (int playlistIndex = 0; playlistIndex < App.getPlaylists().size(); playlistIndex++) {
                    playlistNames[playlistIndex] = App.getPlaylists().get(playlistIndex).name;
                }
                // PlaylistPickListener reaches the song and context back through this listener.
                builder.setItems(playlistNames, new PlaylistPickListener(this));
                builder.show();
                return;

            case 3:
                AlertDialog.Builder detailsBuilder = new AlertDialog.Builder(longClickListener.context);
                detailsBuilder.setTitle(longClickListener.song.title);
                // The context is cast to Activity to get its inflater, so a context that is not an
                // Activity throws ClassCastException here.
                View layoutView = ((Activity) longClickListener.context).getLayoutInflater().inflate(R.layout.detail, null);
                // A null artist or album leaves that field as the layout defines it.
                if (longClickListener.song.artist != null) {
                    ((TextView) layoutView.findViewById(R.id.artist)).setText(longClickListener.song.artist.name);
                }
                if (longClickListener.song.album != null) {
                    ((TextView) layoutView.findViewById(R.id.album)).setText(longClickListener.song.album.name);
                }
                ((TextView) layoutView.findViewById(R.id.track_length)).setText(longClickListener.song.duration.text);
                ((TextView) layoutView.findViewById(R.id.track_year)).setText("" + longClickListener.song.track);
                ((TextView) layoutView.findViewById(R.id.track_date_added)).setText(longClickListener.song.dateModified);
                ((TextView) layoutView.findViewById(R.id.track_size)).setText(longClickListener.song.size);
                ((TextView) layoutView.findViewById(R.id.track_path)).setText(longClickListener.song.path);
                ((TextView) layoutView.findViewById(R.id.track_format)).setText(longClickListener.song.mimeType);
                detailsBuilder.setView(layoutView);
                // The positive button has no listener, so pressing it only dismisses the dialog.
                detailsBuilder.setPositiveButton("Cancel", null);
                AlertDialog dialog = detailsBuilder.create();
                dialog.show();
                return;
        }
    }
}
