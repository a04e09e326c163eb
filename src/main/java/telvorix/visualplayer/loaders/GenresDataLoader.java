/*
 * Reads each genre's id and name from the external MediaStore, sorted by name without regard to
 * case, and stores the result with App.setGenres. GenreSongsDataLoader later fills each genre's
 * songs and removes any genre that stays empty or unnamed.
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
import telvorix.visualplayer.data.Genre;

public class GenresDataLoader extends DataLoader {

    public GenresDataLoader(Context context) {
        this.context = context;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle args) {
        // The loop below reads index 0 as the id and index 1 as the name, which matches this
        // order.
        String[] projection = new String[]{"_id", "name"};

        return new CursorLoader(
                context,
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                "name COLLATE NOCASE ASC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ArrayList<Genre> genres = new ArrayList<>();

        while (cursor.moveToNext()) {
            Genre genre = new Genre(
                    cursor.getLong(0),
                    cursor.getString(1)
            );

            addIfNotIn(genre, genres);
        }

        // The list is stored before super.onLoadFinished, so the listener sees the new list.
        App.setGenres(genres);

        super.onLoadFinished(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
