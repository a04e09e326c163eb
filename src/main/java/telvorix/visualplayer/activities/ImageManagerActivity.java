/*
 * Runs an image pick-and-crop flow and returns the result through a static callback. The static
 * start methods store their settings in static fields and then launch the activity. onCreate reads
 * those fields and opens the system content picker. The picked URI goes to the cropper with a
 * fixed aspect ratio. A successful crop is copied into the app's files directory under outputName.
 * In circular mode that file is masked to an oval and rewritten as PNG, and the callback gets the
 * absolute path, or null on failure.
 */
package telvorix.visualplayer.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.canhub.cropper.CropImageView;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageManagerActivity extends AppCompatActivity {

    public interface ResultCallback {
        void onResult(String newFilePath);
    }

    /**
     * These static fields are written by the start methods and read by the activity instance, so
     * each start call overwrites the previous call's settings.
     */
    private static ResultCallback resultCallback;
    private static String outputName;
    private static int mode; // 0 = pick only, 1 = crop pendingUri, 2 = pick then crop
    private static Uri pendingUri;
    private static boolean circular;
    private static int aspectX;
    private static int aspectY;
 
    /**
     * Launchers are registered as field initializers because the Activity Result API requires
     * registration before the activity reaches the started state.
     */
    private final ActivityResultLauncher<String> pickLauncher =
            registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    onImagePicked(uri);
                });
    
    private final ActivityResultLauncher<CropImageContractOptions> cropLauncher =
            registerForActivityResult(
                new CropImageContract(),
                result -> {
                    onCropResult(result);
                });

    /**
     * Rectangular crop: launchCropper picks JPEG output for it, and outputName is used exactly as
     * given.
     */
    public static void startCrop(Context context, String outputName, int ratioX, int ratioY, ResultCallback callback) {
        resultCallback = callback;
        ImageManagerActivity.outputName = outputName;
        aspectX = ratioX;
        aspectY = ratioY;
        circular = false;
        mode = 2;
        launchActivity(context);
    }

    public static void startCircleCrop(Context context, String outputName, int ratioX, int ratioY, ResultCallback callback) {
        resultCallback = callback;
        // Appends ".png" unless it is already present, e.g. "avatar" becomes "avatar.png". The
        // check is case-sensitive, so "avatar.PNG" becomes "avatar.PNG.png".
        ImageManagerActivity.outputName = outputName.endsWith(".png") ? outputName : outputName + ".png";
        aspectX = ratioX;
        aspectY = ratioY;
        circular = true;
        mode = 2;
        launchActivity(context);
    }

    private static void launchActivity(Context context) {
        Intent intent = new Intent(context, ImageManagerActivity.class);
        // NEW_TASK is needed because the context may not be an Activity, for example an
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void launchCropper(Uri uri) {
        CropImageOptions options = new CropImageOptions();
        options.guidelines = CropImageView.Guidelines.ON;
        // Locks the crop frame to aspectX:aspectY; for example, 1 and 1 gives a square frame,
        // which the oval shape then fills as a circle.
        options.fixAspectRatio = true;
        options.aspectRatioX = aspectX;
        options.aspectRatioY = aspectY;
        options.cropShape = circular ? CropImageView.CropShape.OVAL : CropImageView.CropShape.RECTANGLE;
        // PNG keeps an alpha channel for the transparent corners outside the oval; JPEG would not.
        options.outputCompressFormat = circular ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        options.outputCompressQuality = 100;
 
        CropImageContractOptions contract = new CropImageContractOptions(uri, options);
        cropLauncher.launch(contract);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Modes 2 and 0 both start with the picker; mode 1 skips it and crops pendingUri directly.
        switch (mode) {
            case 2: // pick da imagem
            case 0:
                pickLauncher.launch("image/*");
                break;

            case 1: // crop de uri já existente
                if (pendingUri != null) {
                    launchCropper(pendingUri);
                } else {
                    if (resultCallback != null) resultCallback.onResult(null);
                    finish();
                }
                break;
        }
    }

    private void onImagePicked(Uri uri) {
        // The picker returns null when the user backs out; the activity closes without calling the
        // callback.
        if (uri == null) {
            finish();
            return;
        }
        if (mode == 0) {
            finish();
            return;
        }
        if (mode == 2) {
            launchCropper(uri);
        }
    }

    private void onCropResult(CropImageView.CropResult result) {
        if (resultCallback != null) {
            // A crop counts as usable only when the result exists, reports success, and carries a
            // content URI.
            if (result != null && result.isSuccessful() && result.getUriContent() != null) {
                Uri croppedUri = result.getUriContent();
                // The file is stored in app-internal storage, and any existing file with the same
                // name is overwritten.
                File destFile = new File(getFilesDir(), outputName);
                if (copyUriToFile(croppedUri, destFile)) {
                    if (circular) {
                        // makeCircular returns the unmasked copy if masking fails, so the callback
                        // still receives a valid path.
                        File circularFile = makeCircular(destFile);
                        resultCallback.onResult(circularFile.getAbsolutePath());
                    } else {
                        resultCallback.onResult(destFile.getAbsolutePath());
                    }
                } else {
                    resultCallback.onResult(null);
                }
            } else {
                resultCallback.onResult(null);
            }
        }
        // The activity finishes on every path, including when no callback is set.
        finish();
    }

    private File makeCircular(File source) {
        try {
            Bitmap square = BitmapFactory.decodeFile(source.getAbsolutePath());
            // ARGB_8888 provides the alpha channel that keeps pixels outside the oval transparent.
            Bitmap circular = Bitmap.createBitmap(square.getWidth(), square.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(circular);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Rect rect = new Rect(0, 0, square.getWidth(), square.getHeight());
            // The opaque oval is drawn first to act as a mask for the next draw.
            canvas.drawOval(new RectF(rect), paint);

            // SRC_IN keeps the image only where the oval is already drawn, so these two draws must
            // stay in this order.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(square, rect, rect, paint);

            // This is the same name as the source file, so the masked PNG replaces the copied crop
            // in place.
            File circularFile = new File(getFilesDir(), outputName);
            FileOutputStream out = new FileOutputStream(circularFile);
            circular.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            return circularFile;
        } catch (Exception e) {
            // If decodeFile cannot decode the file it returns null, and the getWidth call then
            // throws; that exception is caught here too.
            e.printStackTrace();
            return source;
        }
    }

    // Método para copiar o conteúdo de uma URI para um arquivo
    private boolean copyUriToFile(Uri uri, File dest) {
        // try-with-resources closes both streams on every exit, including the early return.
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(dest)) {
            
            if (in == null) {
                Log.e("ImageManagerActivity", "copyUriToFile: input stream is null for uri: " + uri);
                return false;
            }
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e("ImageManagerActivity", "copyUriToFile: error copying cropped image", e);
            return false;
        }
    }



}
