/*
 * Reads playlist ids and names from the media store, sorted by name without regard to case, and
 * passes the resulting Playlist list to App.setPlaylists. LoaderManager first calls onCreateLoader
 * for the query and then onLoadFinished with the cursor; deliverResult converts the rows, stores
 * the list, tells the listener held by LoaderBase, and closes the cursor.
 */
package app.loaders;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;

import models.Playlist;
import telvorix.visualplayer.App;

public class PlaylistLoader extends LoaderBase {
	public PlaylistLoader(Context context) {
		this.context = context;
	}

	@Override
	public void deliverResult(Loader loader, Cursor data) {

		ArrayList<Playlist> playlistList = new ArrayList<>();
		Playlist playlist;

		// Column 0 is the playlist id and column 1 its name, matching the projection order; each
		// row goes through addToList before the list is stored.
		while ((data != null) && data.moveToNext()) {
			// Playlist
			playlist = new Playlist(
				data.getLong(0),
				data.getString(1)
			);
			
			// Playlist to playlistList
			this.addToList(playlist, playlistList);
		}

		App.setPlaylists(playlistList);
		
		// Call back
		super.deliverResult(loader, data);

		if (data != null) {
			data.close();
		}
	}

	@Override
	public Loader onCreateLoader(int i, Bundle bundle) {
		// Which columns go into cursor
		String[] projection = {
			MediaStore.Audio.Playlists._ID,
			MediaStore.Audio.Playlists.NAME
		};

		// Return cursor loader
		return new CursorLoader(
			// Context
			this.context,
			// Which content can be accessed
			MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
			// Projection
			projection,
			// Selection
			null,
			// Arguments
			null,
			// Sort
			MediaStore.Audio.Playlists.NAME + " COLLATE NOCASE ASC"
		);
	}

	@Override
	public void onLoadFinished(Loader loader, Object o) {
		deliverResult(loader, (Cursor) o);
	}

	@Override
	public void onLoaderReset(Loader loader) {}
}
