/*
 * Queries artist names from the external MediaStore, builds one Artist per row and stores the list
 * with App.setArtists before notifying the listener. The album and song loaders look artists up in
 * this list, so it should be loaded first.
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
import telvorix.visualplayer.data.Artist;

public class ArtistsDataLoader extends DataLoader {

    public ArtistsDataLoader(Context context) {
        this.context = context;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle args) {
        String[] projection = new String[]{"artist"};

        // COLLATE NOCASE sorts without regard to case, so "abba" comes before "Beatles".
        return new CursorLoader(
                context,
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                "artist COLLATE NOCASE ASC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ArrayList<Artist> artists = new ArrayList<>();

        while (cursor.moveToNext()) {
            // Only the name column is queried, so each Artist is built from the name alone.
            Artist artist = new Artist(cursor.getString(0));

            addIfNotIn(artist, artists);
        }

        App.setArtists(artists);

        super.onLoadFinished(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
