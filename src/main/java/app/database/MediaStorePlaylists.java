/*
 * Creates, renames, deletes and reorders audio playlists through the platform media store, using a
 * ContentResolver on the external volume's playlist and playlist-member tables. createPlaylist
 * inserts the playlist row, reads back its id and hands that id to addMembers, which appends after
 * the highest existing play order. moveMember swaps the play orders of two members, or falls back
 * to resetPlayOrder. That method renumbers every member from the playlist the App holds in memory,
 * so the fallback relies on that list already having the new order.
 */
package app.database;

import models.Playlist;
import models.Song;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

import telvorix.visualplayer.App;

/**
 * Internal utility class for performing playlist operations.
 */
public abstract class MediaStorePlaylists {
	/**
	 * Every playlist-level insert, update and delete here targets this table; member operations
	 * use a per-playlist members URI instead.
	 */
	public static final Uri EXTERNAL_CONTENT_URI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

	public static long createPlaylist(final Context context, final Playlist playlist) {
		final ContentResolver resolver = context.getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.PlaylistsColumns.NAME, playlist.name);
        // The returned URI names the new row, so the query below reads exactly that row's _ID.
        final Uri uri = resolver.insert(MediaStorePlaylists.EXTERNAL_CONTENT_URI, values);
        final Cursor cursor = resolver.query(uri,
        		new String[] {MediaStore.Audio.Playlists._ID},
        		null, null, null);
        cursor.moveToFirst();
        final long id = cursor.getLong(0);
        cursor.close();
        // Members are added only once the id is known, because their URI is built from it.
        addMembers(resolver, id, playlist.songs);
        return id;
	}

	public static void addMembers(final ContentResolver resolver, final long playlistId, final ArrayList<Song> songs) {
		final String[] projection = new String[]{
				MediaStore.Audio.Playlists.Members.PLAY_ORDER,
		};
		final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // Sorting by play order descending puts the current maximum first, so reading one row is
        // enough to find where appending starts.
        final Cursor cursor = resolver.query(uri, projection, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
        int base = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                base = cursor.getInt(0);
            }
            cursor.close();
        }
        int offset = 0;
		for (final Song song : songs) {
            final ContentValues values = new ContentValues();
            // Orders continue from the old maximum: with members up to order 3, three songs get 4,
            // 5 and 6, while an empty playlist or a null cursor starts them at 1.
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + offset + 1);
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, song.id);
			resolver.insert(uri, values);
            offset++;
        }
	}

	public static void deletePlaylist(final Context context, final Playlist playlist) {
		final ContentResolver resolver = context.getContentResolver();
        final String where = MediaStore.Audio.Playlists._ID + "=" + playlist.id;
		resolver.delete(MediaStorePlaylists.EXTERNAL_CONTENT_URI, where, null);
	}

	/**
	 * The filter is on AUDIO_ID, so every row of that song in the playlist is removed, not just
	 * one occurrence.
	 */
	public static void removeMember(final ContentResolver resolver, final long playlistId, final Song song) {
		resolver.delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID + "=" + song.id, null);
	}

	public static void renamePlaylist(final Context context, final Playlist playlist, final String newName) {
		final ContentResolver resolver = context.getContentResolver();
		final ContentValues values = new ContentValues();
		values.put("name", newName);
		resolver.update(MediaStorePlaylists.EXTERNAL_CONTENT_URI, values,
				MediaStore.Audio.Playlists._ID + "=" + playlist.id, null);
	}

	/**
	 * The indices are positions in play-order sequence, not play-order values; the members at
	 * those two positions are looked up first.
	 */
	public static void moveMember(final ContentResolver resolver, final long playlistId, final int oldIndex,
			final int newIndex) {
		final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

		final Cursor idCursor = resolver.query(uri, new String[]{
				MediaStore.Audio.Playlists.Members._ID, MediaStore.Audio.Playlists.Members.PLAY_ORDER}, null,
				null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);

		idCursor.moveToPosition(oldIndex);
		final long oldId = idCursor.getInt(0);
		final int oldPlayOrder = idCursor.getInt(1);

		idCursor.moveToPosition(newIndex);
		final long newId = idCursor.getInt(0);
		final int newPlayOrder = idCursor.getInt(1);
		idCursor.close();

		// check for duplicates
		final Cursor oldCheckCursor = resolver.query(uri, new String[]{
				MediaStore.Audio.Playlists.Members._ID,
				MediaStore.Audio.Playlists.Members.PLAY_ORDER},
				MediaStore.Audio.Playlists.Members.PLAY_ORDER + " = " + oldPlayOrder, null, null);

		// Each check matches at least the row read above. The sum is therefore at least 2 whenever
		// both cursors exist, more when a play order is shared, and stays 0 when either is null.
		final Cursor newCheckCursor = resolver.query(uri, new String[]{
				MediaStore.Audio.Playlists.Members._ID,
				MediaStore.Audio.Playlists.Members.PLAY_ORDER},
				MediaStore.Audio.Playlists.Members.PLAY_ORDER + " = " + newPlayOrder, null, null);

		int duplicates = 0;
		if (oldCheckCursor != null && newCheckCursor != null) {
			duplicates = oldCheckCursor.getCount() + newCheckCursor.getCount();
			oldCheckCursor.close();
			newCheckCursor.close();
		}

		// The reset runs when a check query returned null or a play order is shared (swapping it
		// would change nothing): the orders are renumbered from the in-memory playlist, which the
		// caller has already reordered. Otherwise the two rows swap play orders.
		if (duplicates != 2) {
			resetPlayOrder(resolver, playlistId);
		} else {
			final ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, oldPlayOrder);
			resolver.update(uri, values, MediaStore.Audio.Playlists.Members._ID + "=" + newId, null);

			// The same ContentValues is reused, and this put replaces the order written above.
			// Example: with members ordered 1,2,3,4, oldIndex 0 and newIndex 2 leave the first
			// member at 3 and the third at 1, with the others untouched.
			values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, newPlayOrder);
			resolver.update(uri, values, MediaStore.Audio.Playlists.Members._ID + "=" + oldId, null);
		}
	}

	public static void resetPlayOrder(final ContentResolver resolver, final long playlistId) {
		final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
		final ContentValues values = new ContentValues();

		// The numbering comes from this in-memory playlist, not from the rows already in the media
		// store.
		final Playlist playlist = App.findPlaylistById(playlistId);

		for (int i = 0; i < playlist.songs.size(); ++i) {
			values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i + 1);
			// Rows are matched by AUDIO_ID, so a song listed twice ends up with the order of its
			// last position in both rows.
			resolver.update(uri, values, MediaStore.Audio.Playlists.Members.AUDIO_ID + "=" +
					playlist.songs.get(i).id, null);
		}
	}
}
