/*
 * Loads every album from the external MediaStore, attaches each one to its artist from
 * App.getArtists(), and stores the list with App.setAlbums. Artists are looked up here rather than
 * created, so ArtistsDataLoader should have stored its list first; that way albums link to the
 * shared Artist objects.
 */
package telvorix.visualplayer.loaders;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.data.Album;
import telvorix.visualplayer.data.Artist;

public class AlbumsDataLoader extends DataLoader {

    public AlbumsDataLoader(Context context) {
        this.context = context;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle args) {
        // The column order fixes the cursor indexes read below: 0 id, 1 title, 2 art path, 3
        // artist, 4 song count.
        String[] projection = new String[]{"_id", "album", "album_art", "artist", "numsongs"};

        return new CursorLoader(
                context,
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                "album COLLATE NOCASE ASC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ArrayList<Album> albums = new ArrayList<>();

        while (cursor.moveToNext()) {
            Artist artist = getIfIn(new Artist(cursor.getString(3)), App.getArtists());

            ArrayList<Artist> artists = new ArrayList<>();
            artists.add(artist);
            Uri uri;
            if (cursor.getString(2) == null) {
                uri = null;
            } else {
                uri = Uri.parse("file://" + cursor.getString(2));
            }

            Album album = new Album(
                    cursor.getLong(0),
                    cursor.getString(1),
                    uri,
                    artists,
                    cursor.getInt(4)
            );

            // The album is linked both ways: into the new global list and into its artist's own
            // album list.
            addIfNotIn(album, albums);
            addIfNotIn(album, artist.albums);
        }

        App.setAlbums(albums);

        super.onLoadFinished(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
