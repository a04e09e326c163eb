/*
 * Reads each playlist's id and name from the external MediaStore, sorted by name without regard to
 * case, and stores the list with App.setPlaylists. PlaylistSongsDataLoader later looks up these
 * Playlist objects and fills them with songs.
 */
package telvorix.visualplayer.loaders;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.data.Playlist;

public class PlaylistsDataLoader extends DataLoader {

    public PlaylistsDataLoader(Context context) {
        this.context = context;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle args) {
        String[] projection = new String[]{"_id", "name"};

        // COLLATE NOCASE puts "mix" before "Road Trip" regardless of case.
        return new CursorLoader(
                context,
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                "name COLLATE NOCASE ASC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ArrayList<Playlist> playlists = new ArrayList<>();

        while (cursor.moveToNext()) {
            // Each playlist is built from its id and name alone; its songs come from a separate
            // query for each playlist.
            Playlist playlist = new Playlist(
                    cursor.getLong(0),
                    cursor.getString(1)
            );

            addIfNotIn(playlist, playlists);
        }

        App.setPlaylists(playlists);

        super.onLoadFinished(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
