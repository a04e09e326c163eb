package app.loaders;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import models.Genre;
import models.Song;
import telvorix.visualplayer.App;

/**
 * Loads the members of one genre, given by genreId, and links each song and the genre both ways.
 */
public class GenreSongLoader extends LoaderBase {
	long genreId;

	public GenreSongLoader(Context context, long id) {
		this.context = context;
		this.genreId = id;
	}

	@Override
	public void deliverResult(Loader loader, Cursor data) {
		Genre genre;
		Song song;

		// Created with an empty name, so unless intern returns an already named genre, the check
		// below removes it.
		genre = (Genre) intern(new Genre(genreId, ""), App.getGenres());

		// Looping through songs in genre
		if (data != null) {
			while (data.moveToNext()) {
				// Song to library
				song = (Song) intern(new Song(data.getLong(0)), App.getSongs());
				// Genre to Song
				this.addToList(genre, song.genres);
				// Song to Genre
				this.addToList(song, genre.songs);
			}
		}

		// Removing genres without songs or without a name
		if (genre.songs.isEmpty() || genre.name.trim().isEmpty()) {
			App.getGenres().remove(genre);
		}

		// Genre with songs are now ready
		super.deliverResult(loader, data);

		if (data != null) {
			data.close();
		}
	}

	@Override
	public Loader onCreateLoader(int i, Bundle bundle) {
		// Which columns go into cursor
		String[] projection = {MediaStore.Audio.Genres.Members.AUDIO_ID};

		// Return cursor loader
		return new CursorLoader(
			// Context
			this.context,
			// Which content can be accessed
			MediaStore.Audio.Genres.Members.getContentUri(
				"external",
				genreId
			),
			// Projection
			projection,
			// Selection
			null,
			// Arguments
			null,
			// Sort
			null
		);
	}

	@Override
	public void onLoadFinished(Loader loader, Object o) {
		deliverResult(loader, (Cursor) o);
	}

	@Override
	public void onLoaderReset(Loader loader) {}
}
