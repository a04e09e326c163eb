package stubs;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the phone's media scanner service behind MediaScannerConnection.scanFile (Robolectric's own only
 * records the paths): each file is scanned by {@link MediaScanner} into the media store, and the listener is called
 * back with the file's content URI, or null when the file could not be read, as the scanner service does.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerConnectionShadow {
	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		for (String path : paths) {
			Uri uri;
			try {
				uri = MediaScanner.scanFile(context, new File(path));
			} catch (IOException e) {
				uri = null;
			}
			Uri scanned = uri;
			if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path, scanned));
		}
	}
}
