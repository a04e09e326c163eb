/*
 * Reads every artist name from the device media store, sorted case-insensitively, into a list of
 * Artist objects passed to App.setArtists. LoaderManager calls onCreateLoader to build the query,
 * then onLoadFinished with the cursor, which runs deliverResult; that method fills the list,
 * stores it, signals the listener held by LoaderBase and closes the cursor.
 */
package app.loaders;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.ArtistColumns;

import java.util.ArrayList;

import models.Artist;
import telvorix.visualplayer.App;

public class ArtistLoader extends LoaderBase {
	public ArtistLoader(Context context) {
		this.context = context;
	}

	@Override
	public void deliverResult(Loader loader, Cursor data) {

		ArrayList<Artist> artistList = new ArrayList<>();
		Artist artist;

		// A null cursor skips the loop, so an empty list is still stored and the listener still
		// fires; column 0 is the only column in the projection.
		while (data != null && data.moveToNext()) {
			// Artist
			artist = new Artist(data.getString(0));
			
			// Artist to artistList
			this.addToList(artist, artistList);
		}

		App.setArtists(artistList);
		
		// Call back
		super.deliverResult(loader, data);

		if (data != null) {
			data.close();
		}
	}

	@Override
	public Loader onCreateLoader(int i, Bundle bundle) {
		// Which columns go into cursor
		String[] projection = {ArtistColumns.ARTIST};

		// Return cursor loader
		return new CursorLoader(
			// Context
			this.context,
			// Which content can be accessed
			MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
			// Projection
			projection,
			// Selection
			null,
			// Arguments
			null,
			// Sort
			ArtistColumns.ARTIST + " COLLATE NOCASE ASC"
		);
	}

	@Override
	public void onLoadFinished(Loader loader, Object o) {
		deliverResult(loader, (Cursor) o);
	}

	@Override
	public void onLoaderReset(Loader loader) {}
}
