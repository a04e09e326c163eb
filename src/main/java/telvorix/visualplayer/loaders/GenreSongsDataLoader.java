/*
 * Fills one genre's song list from the MediaStore genre members table and links each song back to
 * the genre. It uses the objects already stored in App.getGenres() and App.getSongs(), so those
 * lists should be loaded before this runs.
 */
package telvorix.visualplayer.loaders;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import telvorix.visualplayer.App;
import telvorix.visualplayer.data.Genre;
import telvorix.visualplayer.data.Song;

public class GenreSongsDataLoader extends DataLoader {

    long genreId;

    public GenreSongsDataLoader(Context context, long id) {
        this.context = context;
        genreId = id;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String[] projection = new String[]{"audio_id"};

        return new CursorLoader(
                context,
                MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                projection,
                null,
                null,
                null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The probe carries only the id and an empty name; everything after this works on whatever
        // the lookup returns.
        Genre genre = getIfIn(new Genre(genreId, ""), App.getGenres());

        while (cursor.moveToNext()) {
            Song song = getIfIn(new Song(cursor.getLong(0)), App.getSongs());

            addIfNotIn(genre, song.genres);
            addIfNotIn(song, genre.songs);
        }

        // A genre that is left with no songs, or whose name is blank after trimming (such as "
        // "), is dropped from the global list.
        if (genre.songs.isEmpty() || genre.name.trim().isEmpty()) {
            App.getGenres().remove(genre);
        }

        super.onLoadFinished(loader, cursor);
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
