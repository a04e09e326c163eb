package utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Images the app keeps in its files folder (the effects' custom logos and the player backgrounds
 * that ImageManagerActivity writes there).
 */
public class AssetBitmaps {

    /**
     * Decodes getFilesDir()/name; null when the file is missing or cannot be decoded.
     */
    public static Bitmap loadBitmap(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        if (!file.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
