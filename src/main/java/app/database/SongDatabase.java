/*
 * Persists the play queue and the favourite songs in a private SQLite database of two tables keyed
 * by song id, and restores both into App state. Saves rebuild a table from what App currently
 * returns. Loads read the ids back, match each one against App.getSongs() with MathUtils.findMatch
 * and keep only the matches, so the song library needs to be loaded first. Most work runs on new
 * threads, but loadCurrentSongs and saveFavourites call run() and so execute on the caller's
 * thread.
 */
package app.database;

import utils.MathUtils;
import models.Song;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import telvorix.visualplayer.App;

public class SongDatabase extends SQLiteOpenHelper {
	public SongDatabase(final Context context) {
		// This is version 1 with no upgrade steps; onCreate makes both tables on first open.
		super(context, "VisualPlayer.db", null, 1);
	}

	public void saveCurrentSongs() {
		new Thread(new Runnable() {
			public void run() {
				final SQLiteDatabase db = getWritableDatabase();
				// The where clause "1" matches every row, so the table is cleared before the queue
				// is written back.
				db.delete("current_songs", "1", null);
				int order = 0;
				for (final Song song : App.getOriginalQueue()) {
					final ContentValues values = new ContentValues();
					values.put("song_id", song.id);
					// song_order records the queue position starting from 0, so loadCurrentSongs
					// can restore the order with an ascending sort.
					values.put("song_order", order);
					db.insert("current_songs", null, values);
					order++;
				}
			}
		}).start();
	}

	public void loadCurrentSongs() {
		new Thread(new Runnable() {
			public void run() {
				final SQLiteDatabase db = getReadableDatabase();
				final ArrayList<Song> songs = new ArrayList<Song>();
				final Cursor cursor = db.query("current_songs", null, "1", null,
						null, null, "song_order ASC");
				if (!cursor.moveToFirst()) {
					cursor.close();
					// An empty table falls back to the whole library as the queue, or to an empty
					// list when the library is not loaded.
					if (App.getSongs() != null)
						App.setOriginalQueue(App.getSongs());
					else
						App.setOriginalQueue(songs);
					return;
				}
				do {
					// Column 0 is song_id, the first column declared in onCreate, since the query
					// asks for all columns.
					final Song potential = new Song(cursor.getLong(0));
					final Song equiv = MathUtils.findMatch(potential, App.getSongs());
					// When findMatch returns the probe itself, that is taken as no match. Ids
					// missing from App.getSongs() are dropped.
					if (potential != equiv)
						songs.add(equiv);
				} while (cursor.moveToNext());
				cursor.close();
				App.setOriginalQueue(songs);
			}
		}).run();
	}

	public void saveFavourites() {
		new Thread(new Runnable() {
			public void run() {
				final SQLiteDatabase db = getWritableDatabase();
				db.delete("favourite_songs", "1", null);
				for (final Song song : App.getFavorites()) {
					final ContentValues values = new ContentValues();
					values.put("song_id", song.id);
					values.put("song_name", song.title);
					db.insert("favourite_songs", null, values);
				}
			}
		}).run();
	}

	public void addFavourite(final Song song) {
		new Thread(new Runnable() {
			public void run() {
				final SQLiteDatabase db = getWritableDatabase();
				final ContentValues values = new ContentValues();
				values.put("song_id", song.id);
				values.put("song_name", song.title);
				db.insert("favourite_songs", null, values);
			}
		}).start();
	}

	public void removeFavourite(final Song song) {
		new Thread(new Runnable() {
			public void run() {
				final SQLiteDatabase db = getWritableDatabase();
				db.delete("favourite_songs", "song_id = " + song.id, null);
			}
		}).start();
	}

	/**
	 * Favourites come back sorted by their stored title, not in the order they were added.
	 */
	public void loadFavourites() {
		new Thread(new Runnable() {
			public void run() {
				final SQLiteDatabase db = getReadableDatabase();
				final ArrayList<Song> songs = new ArrayList<Song>();
				final Cursor cursor = db.query("favourite_songs", null, "1", null,
						null, null, "song_name ASC");
				if (!cursor.moveToFirst()) {
					cursor.close();
					App.setFavorites(songs);
					return;
				}
				do {
					final Song potential = new Song(cursor.getLong(0));
					final Song equiv = MathUtils.findMatch(potential, App.getSongs());
					if (potential != equiv)
						songs.add(equiv);
				} while (cursor.moveToNext());
				cursor.close();
				App.setFavorites(songs);
			}
		}).start();
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// song_id is the primary key in both tables, so a second insert of the same id is rejected
		// and SQLiteDatabase.insert returns -1 without adding the row.
		db.execSQL("CREATE TABLE IF NOT EXISTS current_songs (song_id INTEGER PRIMARY KEY, song_order INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS favourite_songs (song_id INTEGER PRIMARY KEY, song_name TEXT);");
	}

	@Override
	public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Delegating to the empty onUpgrade means that opening with a different version leaves the
		// tables as they are instead of throwing on a downgrade.
		onUpgrade(db, oldVersion, newVersion);
	}
	
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
	}

}
