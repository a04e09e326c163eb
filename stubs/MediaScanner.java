package stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the phone's media scanner: reads WAV files into the media store ({@link MediaStoreProvider}).
 * Title, artist, album, genre and track come from the RIFF LIST/INFO chunk (INAM, IART, IPRD, IGNR, ITRK); without
 * a tag the title is the file name, the album the folder's name and the artist MediaStore.UNKNOWN_STRING, as a
 * phone's scanner does. The duration comes from the fmt and data chunks' header.
 */
public final class MediaScanner {
	private MediaScanner() {}

	/** Scans each .wav file of the folder. */
	public static void scan(Context context, File folder) throws IOException {
		File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".wav"));
		if (files == null) throw new IOException("Not a folder: " + folder);
		Arrays.sort(files);
		for (File file : files) scanFile(context, file);
	}

	/** Scans one file: its row is updated when its path is known already, inserted otherwise. Returns its URI. */
	public static Uri scanFile(Context context, File file) throws IOException {
		Map<String, String> tags = new HashMap<>();
		long duration = read(file, tags);
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(AudioColumns.TITLE, tags.getOrDefault("INAM", dot > 0 ? name.substring(0, dot) : name));
		values.put(AudioColumns.ARTIST, tags.getOrDefault("IART", MediaStore.UNKNOWN_STRING));
		values.put(AudioColumns.ALBUM, tags.getOrDefault("IPRD", file.getAbsoluteFile().getParentFile().getName()));
		values.put(AudioColumns.GENRE, tags.get("IGNR"));
		values.put(AudioColumns.TRACK, number(tags.get("ITRK")));
		values.put(AudioColumns.DURATION, duration);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);

		ContentResolver resolver = context.getContentResolver();
		Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		try (Cursor known = resolver.query(media, new String[] {AudioColumns._ID}, AudioColumns.DATA + "=?",
				new String[] {file.getAbsolutePath()}, null)) {
			if (known.moveToFirst()) {
				Uri uri = ContentUris.withAppendedId(media, known.getLong(0));
				resolver.update(uri, values, null, null);
				return uri;
			}
		}
		values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		return resolver.insert(media, values);
	}

	/** Reads the INFO tags into tags and returns the duration in ms. */
	private static long read(File file, Map<String, String> tags) throws IOException {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] id = new byte[4];
			in.readFully(id);
			String riff = new String(id, StandardCharsets.US_ASCII);
			in.readInt();
			in.readFully(id);
			if (!riff.equals("RIFF") || !new String(id, StandardCharsets.US_ASCII).equals("WAVE"))
				throw new IOException("Not a WAV file: " + file);
			long byteRate = 0, dataSize = 0;
			while (in.getFilePointer() + 8 <= in.length()) {
				in.readFully(id);
				String chunk = new String(id, StandardCharsets.US_ASCII);
				long size = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
				long next = in.getFilePointer() + size + (size & 1);
				if (chunk.equals("fmt ")) {
					in.skipBytes(8);
					byteRate = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
				} else if (chunk.equals("data")) {
					dataSize = Math.min(size, in.length() - in.getFilePointer());
				} else if (chunk.equals("LIST")) {
					byte[] list = new byte[(int) size];
					in.readFully(list);
					if (new String(list, 0, 4, StandardCharsets.US_ASCII).equals("INFO")) info(list, tags);
				}
				in.seek(next);
			}
			return byteRate == 0 ? 0 : dataSize * 1000 / byteRate;
		}
	}

	private static void info(byte[] list, Map<String, String> tags) {
		for (int at = 4; at + 8 <= list.length; ) {
			String key = new String(list, at, 4, StandardCharsets.US_ASCII);
			int size = (list[at + 4] & 0xff) | (list[at + 5] & 0xff) << 8 | (list[at + 6] & 0xff) << 16
					| (list[at + 7] & 0xff) << 24;
			int length = 0;
			while (length < size && at + 8 + length < list.length && list[at + 8 + length] != 0) length++;
			String value = new String(list, at + 8, length, StandardCharsets.UTF_8).trim();
			if (!value.isEmpty()) tags.put(key, value);
			at += 8 + size + (size & 1);
		}
	}

	/** The leading number of a track tag ("3" or "3/12"), 0 without one. */
	private static int number(String track) {
		int n = 0;
		for (int i = 0; track != null && i < track.length() && Character.isDigit(track.charAt(i)); i++)
			n = n * 10 + track.charAt(i) - '0';
		return n;
	}
}
