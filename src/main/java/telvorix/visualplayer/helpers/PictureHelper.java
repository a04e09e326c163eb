/*
 * Builds intents for picking an image and cropping it into a file in the app's internal files
 * directory, and reads such files back. getCropIntent writes its result to getLocalFile(context,
 * output), and the load methods resolve names in the same directory, so loading with the name that
 * was passed as output reads what the crop saved. Every method is static and keeps no state.
 */
package telvorix.visualplayer.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

public class PictureHelper {

    public static Intent getPickIntent() {
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");

        return Intent.createChooser(getIntent, "Select picture");
    }

    /**
     * Locks the crop to an x:y aspect ratio and requests an x-by-y output, so x=512, y=256 gives a
     * 2:1 frame and a 512x256 request; the compressed result goes to the named file in the files
     * directory.
     */
    public static Intent getCropIntent(Context context, Uri source, String output, Bitmap.CompressFormat mode, int x, int y, boolean oval) {
        CropImage.ActivityBuilder builder = CropImage.activity(source)
                .setFixAspectRatio(true)
                .setAspectRatio(x, y)
                .setOutputCompressFormat(mode)
                .setRequestedSize(x, y)
                .setOutputUri(Uri.fromFile(getLocalFile(context, output)));

        if (oval) builder.setCropShape(CropImageView.CropShape.OVAL);

        return builder.getIntent(context);
    }

    public static Drawable loadSavedImageAsDrawable(Context context, String name) {
        File file = new File(context.getFilesDir(), name);

        return Drawable.createFromPath(file.getAbsolutePath());
    }

    public static Bitmap loadSavedImageAsBitmap(Context context, String name) {
        File file = getLocalFile(context, name);

        // Returns null when nothing was saved under that name; decodeFile also returns null for a
        // file it cannot decode.
        if (!file.exists()) return null;

        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public static File getLocalFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    public static void toOvalBitmap(@NonNull Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);

        canvas.drawARGB(0xFF, 0xFF, 0x0, 0x0);
    }

}
