/*
 * Serves the media store's audio URIs from an in-memory database that MediaScanner fills, and
 * checks no permission. The system's media store, by contrast, needs storage or audio read
 * permission before it returns other apps' media.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stands in for the phone's media store (the system's provider of authority "media"), which Robolectric has not:
 * MediaStore.Audio Media, Albums and Artists (grouped from the songs, no album art), Genres and their members,
 * Playlists and their members, over an in-memory SQLite database that {@link MediaScanner} fills. It takes the
 * program's inserts, updates and deletes of playlists and members, and openFile hands out a song's audio file.
 * Changes are not announced to content observers.
 */
public class MediaStoreProvider extends ContentProvider {
	private static final int MEDIA_ID = 2;
	/** Per path below: the table or view read, the table written (null: read only), the column the URI's id fills. */
	private static final String[][] TABLES = {null,
			{"audio", "audio", null}, {"audio", "audio", "_id"}, {"album_info", null, null},
			{"artist_info", null, null}, {"genres", null, null}, {"genre_members", null, "genre_id"},
			{"playlists", "playlists", null}, {"playlists", "playlists", "_id"},
			{"playlist_members_info", "playlist_members", "playlist_id"}};
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String[] paths = {null, "*/audio/media", "*/audio/media/#", "*/audio/albums", "*/audio/artists",
				"*/audio/genres", "*/audio/genres/#/members", "*/audio/playlists", "*/audio/playlists/#",
				"*/audio/playlists/#/members"};
		for (int i = 1; i < paths.length; i++) MATCHER.addURI(MediaStore.AUTHORITY, paths[i], i);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
				+ " title TEXT, artist TEXT, album TEXT, genre TEXT, track INTEGER, duration INTEGER, _size INTEGER,"
				+ " mime_type TEXT, date_added INTEGER, date_modified INTEGER, is_music INTEGER DEFAULT 1,"
				+ " artist_id INTEGER, album_id INTEGER, genre_id INTEGER)");
		db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT UNIQUE)");
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT UNIQUE)");
		db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, date_added INTEGER,"
				+ " date_modified INTEGER)");
		db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
				+ " audio_id INTEGER, play_order INTEGER)");
		db.execSQL("CREATE VIEW album_info AS SELECT album_id AS _id, album_id, album, MIN(artist) AS artist,"
				+ " NULL AS album_art, COUNT(*) AS numsongs FROM audio GROUP BY album_id");
		db.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id)"
				+ " AS number_of_albums, COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
		db.execSQL("CREATE VIEW genre_members AS SELECT *, _id AS audio_id FROM audio");
		db.execSQL("CREATE VIEW playlist_members_info AS SELECT m._id, m.audio_id, m.playlist_id, m.play_order,"
				+ " a.title, a.artist, a.album, a.album_id, a.artist_id, a.duration, a._data, a.mime_type"
				+ " FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
		return true;
	}

	private static String[] table(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
		return TABLES[match];
	}

	/** The selection with the URI's id (if the URI has one) as its first condition. */
	private static String where(Uri uri, String selection) {
		String key = table(uri)[2];
		if (key == null) return selection;
		return key + "=?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
	}

	private static String[] args(Uri uri, String[] args) {
		if (table(uri)[2] == null) return args;
		String[] all = new String[args == null ? 1 : args.length + 1];
		all[0] = uri.getPathSegments().get(3);
		if (args != null) System.arraycopy(args, 0, all, 1, args.length);
		return all;
	}

	private static String written(Uri uri) {
		String table = table(uri)[1];
		if (table == null) throw new UnsupportedOperationException("Read only: " + uri);
		return table;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri)[0], projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = written(uri);
		values = new ContentValues(values);
		if (table(uri)[2] != null) values.put(table(uri)[2], uri.getPathSegments().get(3));
		if (table.equals("audio")) names(values);
		if (table.equals("playlists") && !values.containsKey("date_added"))
			values.put("date_added", System.currentTimeMillis() / 1000);
		long id = db.insertOrThrow(table, null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = written(uri);
		values = new ContentValues(values);
		if (table.equals("audio")) names(values);
		return db.update(table, values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete(written(uri), where(uri, selection), args(uri, selectionArgs));
		// a deleted playlist takes its members along
		db.delete("playlist_members", "playlist_id NOT IN (SELECT _id FROM playlists)", null);
		return count;
	}

	/** Gives a song's artist, album and genre the ids of their names. */
	private void names(ContentValues values) {
		if (values.containsKey("artist")) values.put("artist_id", id("artists", "artist", values.getAsString("artist")));
		if (values.containsKey("album")) values.put("album_id", id("albums", "album", values.getAsString("album")));
		if (values.containsKey("genre")) values.put("genre_id", id("genres", "name", values.getAsString("genre")));
	}

	private Long id(String table, String column, String name) {
		if (name == null) return null;
		ContentValues row = new ContentValues();
		row.put(column, name);
		db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_IGNORE);
		try (Cursor c = db.query(table, new String[] {"_id"}, column + "=?", new String[] {name}, null, null, null)) {
			c.moveToFirst();
			return c.getLong(0);
		}
	}

	@Override
	public String getType(Uri uri) {
		// Only a single song's URI has a type here. The system's store also types directory URIs,
		// such as audio/media, for which it gives vnd.android.cursor.dir/audio.
		if (MATCHER.match(uri) != MEDIA_ID) return null;
		try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (MATCHER.match(uri) != MEDIA_ID) throw new FileNotFoundException("No file for " + uri);
		try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
			if (!c.moveToFirst()) throw new FileNotFoundException("No song " + uri);
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
		}
	}
}
