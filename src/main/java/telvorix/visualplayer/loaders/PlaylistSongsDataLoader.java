/*
 * Fills one playlist's song list from the MediaStore playlist members table, reusing the Song
 * objects already in App.getSongs() and the Playlist in App.getPlaylists(). Songs and playlists
 * should therefore be loaded before this runs. Unlike the genre loader, this one writes no
 * back-link onto the song.
 */
package telvorix.visualplayer.loaders;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import telvorix.visualplayer.App;
import telvorix.visualplayer.data.Playlist;
import telvorix.visualplayer.data.Song;

public class PlaylistSongsDataLoader extends DataLoader {

    long playlistId;

    public PlaylistSongsDataLoader(Context context, long playlistId) {
        this.context = context;
        this.playlistId = playlistId;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String projection[] = new String[]{"audio_id"};

        // Sorting by play_order makes the rows arrive, and get appended, in the playlist's stored
        // order.
        return new CursorLoader(
                context,
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                projection,
                null,
                null,
                "play_order ASC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Playlist playlist = getIfIn(new Playlist(playlistId, null), App.getPlaylists());

        while (cursor.moveToNext()) {
            // audio_id holds the song's media id, which is matched against the songs list.
            Song song = getIfIn(new Song(cursor.getLong(0)), App.getSongs());

            addIfNotIn(song, playlist.songs);
        }

        super.onLoadFinished(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
