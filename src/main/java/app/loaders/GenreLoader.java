/*
 * Loads genre ids and names from the media store, ordered by name ignoring case, into Genre
 * objects passed to App.setGenres. onCreateLoader builds the query; onLoadFinished hands the
 * cursor to deliverResult, which converts the rows, stores the list, notifies the LoaderBase
 * listener and then closes the cursor.
 */
package app.loaders;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;

import models.Genre;
import telvorix.visualplayer.App;

public class GenreLoader extends LoaderBase {
	public GenreLoader(Context context) {
		this.context = context;
	}

	@Override
	public void deliverResult(Loader loader, Cursor data) {

		ArrayList<Genre> genreList = new ArrayList<>();
		Genre genre;

		// Column 0 is the id and column 1 the name, in the projection's order; a null cursor
		// leaves the list empty, but it is still stored and the listener still fires.
		while (data != null && data.moveToNext()) {
			// Genre
			genre = new Genre(
				data.getLong(0),
				data.getString(1)
			);
			
			// Genre to genreList
			this.addToList(genre, genreList);
		}

		App.setGenres(genreList);
		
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
			MediaStore.Audio.Genres._ID,
			MediaStore.Audio.Genres.NAME
		};

		// Return cursor loader
		return new CursorLoader(
			// Context
			this.context,
			// Which content can be accessed
			MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
			// Projection
			projection,
			// Selection
			null,
			// Arguments
			null,
			// Sort
			MediaStore.Audio.Genres.NAME + " COLLATE NOCASE ASC"
		);
	}

	@Override
	public void onLoadFinished(Loader loader, Object o) {
		deliverResult(loader, (Cursor) o);
	}

	@Override
	public void onLoaderReset(Loader loader) {}
}
