package app.loaders;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.text.format.Formatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import models.Album;
import models.Artist;
import models.Duration;
import models.Song;
import telvorix.visualplayer.App;

public class SongLoader extends LoaderBase {
	public SongLoader(Context context) {
		this.context = context;
	}

	@Override
	public void deliverResult(Loader loader, Cursor data) {

		Artist artist;
		Album album;
		ArrayList<Song> songList = new ArrayList<>();
		Song song;

		while (data != null && data.moveToNext()) {
			// Find existing artist or create new one
			artist = (Artist) intern(new Artist(data.getString(1)), App.getArtists());

			// Find existing album or create new one
			album = (Album) intern(new Album(
				// Album id
				data.getLong(6),
				// Album name
				data.getString(7),
				// Album artwork uri
				null,
				// Artists
				null,
				// Number of songs
				0
			), App.getAlbums());
			
			// Create reference between artist and album
			if (!artist.isPlaceholder() && album.artists != null) {
				this.addToList(artist, album.artists);
			}
			
			if (artist.albums != null && album.artists != null) {
				this.addToList(album, artist.albums);
			}

			// Song
			// Add all variables to song
			try {
				song = new Song(
					// Id
					data.getLong(0),
					// Title
					data.getString(2),
					// Artist
					artist,
					// Duration
					new Duration(Integer.parseInt(data.getString(5))),
					// Path
					data.getString(3)
				);
			} catch (NumberFormatException e) {
				song = new Song(
					// Id
					data.getLong(0),
					// Title
					data.getString(2),
					// Artist
					artist,
					// Duration
					new Duration(-1L),
					// Path
					data.getString(3)
				);
			}
			
			// Setting properties that don't go into constructor
			song.album = album;
			song.track = data.getInt(8);
			song.mimeType = data.getString(10);
			// Formats the byte count as a readable size for the context's locale.
			song.size = Formatter.formatFileSize(this.context, data.getLong(9));
			// DATE_MODIFIED is in seconds, while Date expects milliseconds, hence the * 1000.
			song.dateModified = new SimpleDateFormat("dd. MM. yyyy")
				.format(new Date(data.getLong(11) * 1000L));
			
			// Adding song to album and first album of the artist
			album.addSong(song);
			artist.albums.get(0).addSong(song);
				
			// Adding song to list
			this.addToList(song, songList);
		}
		
		// Songs are ready
		App.setSongs(songList);
		
		// Runs after App.setSongs so the listener sees the new song list.
		super.deliverResult(loader, data);
		
		if (data != null) {
			data.close();
		}
	}
	
	@Override
	public Loader onCreateLoader(int i, Bundle b) {
		// Which columns go into cursor
		String[] projection = {
			AudioColumns._ID,
			AudioColumns.ARTIST,
			AudioColumns.TITLE,
			AudioColumns.DATA,
			AudioColumns.DISPLAY_NAME,
			AudioColumns.DURATION,
			AudioColumns.ALBUM_ID,
			AudioColumns.ALBUM,
			AudioColumns.TRACK,
			AudioColumns.SIZE,
			AudioColumns.MIME_TYPE,
			AudioColumns.DATE_MODIFIED
		};

		// Return cursor loader
		return new CursorLoader(
			// Context
			this.context,
			// Which content can be accessed
			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			// Projection
			projection,
			// Selection
			null,
			// Arguments
			null,
			// Sort
			AudioColumns.TITLE + " COLLATE NOCASE ASC"
		);
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object o) {
		deliverResult(loader, (Cursor) o);
	}

	@Override
	public void onLoaderReset(Loader loader) {}
}
