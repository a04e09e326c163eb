/*
 * Builds the song list from every audio row in the external MediaStore, sorted by title without
 * regard to case, and stores it with App.setSongs. Each row is tied to the shared Artist and Album
 * objects from App.getArtists() and App.getAlbums(), so both lists should be loaded first. The
 * album and artist are cross-linked as the rows are read. The genre and playlist loaders later
 * look songs up in the stored list.
 */
package telvorix.visualplayer.loaders;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.Formatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import telvorix.visualplayer.App;
import telvorix.visualplayer.data.Album;
import telvorix.visualplayer.data.Artist;
import telvorix.visualplayer.data.ShortTime;
import telvorix.visualplayer.data.Song;

public class SongsDataLoader extends DataLoader {

    public SongsDataLoader(Context context) {
        this.context = context;
    }

    public Loader<Cursor> onCreateLoader(int i, Bundle args) {
        // The index order matters: for example, 5 is duration, 6 album_id, 9 _size and 11
        // date_modified, as read below.
        String[] projection = new String[]{
                "_id",
                "artist",
                "title",
                "_data",
                "_display_name",
                "duration",
                "album_id",
                "album",
                "track",
                "_size",
                "mime_type",
                "date_modified"
        };

        return new CursorLoader(
                context,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,

                /* Order: */
                "title COLLATE NOCASE ASC"
        );
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ArrayList<Song> songs = new ArrayList<>();

        while (cursor.moveToNext()) {
            Artist artist = getIfIn(new Artist(cursor.getString(1)), App.getArtists());

            Album album = getIfIn(new Album(
                    cursor.getLong(6),
                    cursor.getString(7),
                    null,
                    null,
                    0
            ), App.getAlbums());

            // Unknown artists are not added to an album's artist list, and both checks skip an
            // album whose artist list is null, as the lookup probe above is built with.
            if (!artist.isUnknown() && album.artists != null) addIfNotIn(artist, album.artists);

            if (album.artists != null && artist.albums != null) addIfNotIn(album, artist.albums);

            ShortTime time;
            // A duration that is null or not a number makes parseInt throw, so the song gets
            // ShortTime(-1) instead; "215000" gives ShortTime(215000).
            try {
                time = new ShortTime(Integer.parseInt(cursor.getString(5)));
            } catch (NumberFormatException e) {
                time = new ShortTime(-1);
            }

            Song song = new Song(
                    cursor.getLong(0),
                    cursor.getString(2),
                    artist,
                    time,
                    cursor.getString(3)
            );

            song.album = album;
            song.trackNumber = cursor.getInt(8);
            song.type = cursor.getString(10);

            song.size = Formatter.formatFileSize(context, cursor.getLong(9));

            SimpleDateFormat formatter = new SimpleDateFormat("dd. MM. yyyy");
            // date_modified is in seconds and Date expects milliseconds, so 1500 becomes 1500000
            // before it is formatted as day. month. year.
            song.date = formatter.format(new Date((cursor.getLong(11)) * 1000));

            album.addSong(song);
            artist.albums.get(0).addSong(song);

            addIfNotIn(song, songs);
        }

        App.setSongs(songs);

        super.onLoadFinished(loader, cursor);
    }

    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
