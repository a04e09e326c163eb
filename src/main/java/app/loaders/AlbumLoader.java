package app.loaders;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;

import java.util.ArrayList;

import models.Album;
import models.Artist;
import telvorix.visualplayer.App;

public class AlbumLoader extends LoaderBase {
	public AlbumLoader(Context context) {
		this.context = context;
	}

	@Override
	public void deliverResult(Loader loader, Cursor data) {
		String artistName;

		ArrayList<Album> albumList = new ArrayList<>(); 
		ArrayList<Artist> artistList;
		Album album;
		Artist artist;
		
		String albumArtworkUri;
		
		while (data != null && data.moveToNext()) {
			// Getting artist
			// Find existing one or create new one
			artistName = data.getString(3);
			// Artists are looked up in App's shared list so the album and the artist refer to one
			// object.
			artist = (Artist) intern(new Artist(artistName), App.getArtists());
			artistList = new ArrayList<>();
			artistList.add(artist);
			// Getting album artwork
			albumArtworkUri = data.getString(2);
			// Album
			album = new Album(
				// Album id
				data.getLong(0),
				// Album name
				data.getString(1),
				// Album artwork uri
				albumArtworkUri != null ? Uri.parse("file://" + albumArtworkUri) : null,
				// Artist 
				artistList,
				// Number of songs
				data.getInt(4)
			);
			
			// Album to AlbumsList
			this.addToList(album, albumList);

			// Album to Artist
			this.addToList(album, artist.albums);
		}

		// Handed to App only after the loop, so a null cursor yields an empty album list.
		App.setAlbums(albumList);
		
		// Call back
		super.deliverResult(loader, data);

		if (data != null) {
			// Closed only after the listener runs, so it must not keep using the cursor.
			data.close();
		}
	}

	@Override
	public Loader onCreateLoader(int i, Bundle bundle) {
		// Which columns go into cursor
		String[] projection = {
			MediaStore.Audio.Albums._ID,
			AlbumColumns.ALBUM,
			AlbumColumns.ALBUM_ART,
			AlbumColumns.ARTIST,
			AlbumColumns.NUMBER_OF_SONGS
		};

		// Return cursor loader
		return new CursorLoader(
			// Context
			this.context,
			// Which content can be accessed
			MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
			// Projection
			projection,
			// Selection
			null,
			// Arguments
			null,
			// Sort
			AlbumColumns.ALBUM + " COLLATE NOCASE ASC"
		);
	}

	@Override
	public void onLoadFinished(Loader loader, Object o) {
		// LoaderCallbacks is used raw, so the result arrives as Object and is cast back to Cursor.
		deliverResult(loader, (Cursor) o);
	}

	@Override
	public void onLoaderReset(Loader loader) {}
}
