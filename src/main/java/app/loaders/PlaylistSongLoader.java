package app.loaders;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import models.Playlist;
import models.Song;
import telvorix.visualplayer.App;

/**
 * Loads one playlist's members, given by playlistId, into the playlist's song list.
 */
public class PlaylistSongLoader extends LoaderBase {
	long playlistId;

	public PlaylistSongLoader(Context context, long id) {
		this.context = context;
		this.playlistId = id;
	}

	@Override
	public void deliverResult(Loader loader, Cursor data) {
		Playlist playlist;
		Song song;

		// The name is null here, and unlike genres, an empty or unnamed playlist is never removed.
		playlist = (Playlist) intern(new Playlist(playlistId, null), App.getPlaylists());

		// Looping through songs in playlist
		while (data != null && data.moveToNext()) {
			// Song to library
			song = (Song) intern(new Song(data.getLong(0)), App.getSongs());
			// Song to Playlist
			this.addToList(song, playlist.songs);
		}

		// Playlist with songs is ready
		super.deliverResult(loader, data);

		if (data != null) {
			data.close();
		}
	}

	@Override
	public Loader onCreateLoader(int i, Bundle bundle) {
		// Which columns go into cursor
		String[] projection = {MediaStore.Audio.Playlists.Members.AUDIO_ID};

		// Return cursor loader
		return new CursorLoader(
			// Context
			this.context,
			// Which content can be accessed
			MediaStore.Audio.Playlists.Members.getContentUri(
				"external",
				playlistId
			),
			// Projection
			projection,
			// Selection
			null,
			// Arguments
			null,
			// Sort
			MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC"
		);
	}

	@Override
	public void onLoadFinished(Loader loader, Object o) {
		deliverResult(loader, (Cursor) o);
	}

	@Override
	public void onLoaderReset(Loader loader) {}
}
