/*
 * Builds the four-item long-press menu for one song and hands the pick to a SongMenuListener,
 * whose switch indexes 0 to 3 must match this item order.
 */
package app.adapters;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import models.Song;
import telvorix.visualplayer.App;

class SongLongClickListener implements View.OnLongClickListener {
    final Context context;
    final Song song;
    final int position;
    final SongAdapter adapter;

    SongLongClickListener(SongAdapter adapter, Context context, Song song, int position) {
        this.adapter = adapter;
        this.context = context;
        this.song = song;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        // Favourite state is read once, when the menu opens, and SongMenuListener acts on that
        // value.
        boolean isAdding = !App.getFavorites().contains(this.song);
        // In mode 1 the third item removes the song from the shown playlist instead of adding it
        // to one.
        String[] menuItems = new String[]{"Play",
                isAdding ? "Add to Favourites" : "Remove from Favourites",
                this.adapter.mode[0] != 1 ? "Add to Playlist" : "Remove from this Playlist",
                "Details"};
        builder.setItems(menuItems, new SongMenuListener(this, isAdding));
        AlertDialog dialog = builder.create();
        dialog.show();
        return true;
    }
}
