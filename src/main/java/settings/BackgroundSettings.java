package settings;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import java.util.HashMap;

import telvorix.visualplayer.App;
import utils.AssetBitmaps;

/**
 * The player's background, kept in App.prefs: mode 0 is a solid colour, mode 1 the image picked
 * for the current orientation (vizbg.jpg or vizbg_land.jpg in getFilesDir()). Without a stored
 * mode the layout keeps its own background.
 */
public class BackgroundSettings {
    private static final String KEY_MODE = "telvorix.visualplayer.KEY_BACKGROUND_MODE";
    private static final String KEY_COLOR = "telvorix.visualplayer.KEY_BACKGROUND_COLOR";

    // Decoded images by file name, reused until a forced update reads the file again.
    private static HashMap<String, Bitmap> images = new HashMap<>();

    public static int getMode() {
        return App.prefs.getInt(KEY_MODE, -1);
    }

    public static void setMode(int mode) {
        App.prefs.edit().putInt(KEY_MODE, mode).apply();
    }

    public static int getBackgroundColor() {
        return App.prefs.getInt(KEY_COLOR, Color.BLACK);
    }

    public static void setColor(int color) {
        App.prefs.edit().putInt(KEY_COLOR, color).apply();
    }

    public static void applyImage(Activity activity, int orientation, ImageView view, boolean forceUpdate) {
        String name = orientation == Configuration.ORIENTATION_LANDSCAPE ? "vizbg_land.jpg" : "vizbg.jpg";
        if (forceUpdate || !images.containsKey(name)) {
            images.put(name, AssetBitmaps.loadBitmap(activity, name));
        }
        view.setImageBitmap(images.get(name));
    }
}
