/*
 * Draws an audio-reactive circle with a spectrum-shaped outline, a pulsing centre of three discs
 * and an optional custom logo, and keeps its settings in App.sharedPreferences. The constructor
 * applies defaults and then stored values, and render is called with FFT bytes for each frame. In
 * render, one sum over all real/imaginary pairs sets how much the centre pulses, while the first
 * 36 pairs shape a smoothed closed path that is drawn three times with small opposite rotations.
 * The magnitudes, ampMultiplier and shakeOffset fields carry values from one frame to the next so
 * the motion stays smooth. showSettingsDialog edits local copies of the settings and writes them
 * back only on Done, while the revert button resets and saves the defaults.
 */
package telvorix.visualplayer.visualizers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Toast;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import telvorix.visualplayer.activities.ImageManagerActivity;
import telvorix.visualplayer.data.Utils;
import telvorix.visualplayer.data.Vector2;
import telvorix.visualplayer.dialogs.HSVColorPicker;
import telvorix.visualplayer.helpers.PictureHelper;

public class CircleVisualizer extends BaseVisualizer {

    public static final String TAG = "Circle";
    /**
     * The colour index from 0 to colors.length - 1 is appended to this key, so each colour has its
     * own key.
     */
    public static final String KEY_COL = "Circle_KEY_COL_";
    public static final String KEY_SENSITIVITY = "Circle_KEY_SENSITIVITY";
    public static final String KEY_CENTER_SENSITIVITY = "Circle_KEY_CENTER_SENSITIVITY";
    public static final String KEY_USE_CUSTOM_LOGO = "Circle_KEY_USE_CUSTOM_LOGO";
    public static final String KEY_CUSTOM_LOGO_SIZE = "Circle_KEY_CUSTOM_LOGO_SIZE";
    public static final String CUSTOM_LOGO_FILENAME = "Circle_customlogo.png";
    /**
     * Holds one smoothed radius per point and keeps it between frames, so each frame blends toward
     * new values instead of jumping.
     */
    private float[] magnitudes;
    private int radius;
    private Context context;
    private Paint paint, bitmapPaint;
    /**
     * render reads fft[p * 2 + 1] for every point, so with 36 points the fft array must hold at
     * least 72 bytes.
     */
    int pointsCount = 36;
    float multiplier = 0.9f;
    private float sensitivity = 1.0f;
    private float centerSensitivity = 1.0f;
    private float ampMultiplier = 1.0f;
    private int[] center = new int[]{0, 0};
    /**
     * Kept across frames so the shake is blended with the last offset rather than picked fresh
     * each frame.
     */
    private int[] shakeOffset = new int[]{0, 0};
    /**
     * The roles follow render: 0 is the top outline fill, 1 and 2 are the two rotated copies and
     * the middle rings, and 3 is the inner background disc.
     */
    private int[] colors;
    private boolean useCustomLogo;
    private float logoSizeMultiplier;
    private Bitmap customLogoBitmap;

    public CircleVisualizer(Context c) {
        context = c;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        magnitudes = new float[pointsCount];
        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setAntiAlias(true);
        // loadDefaults must run first, because loadFromPrefs uses the current values as fallbacks
        // and loops over colors.length, which is null until loadDefaults creates it.
        loadDefaults();
        loadFromPrefs();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void loadDefaults() {
        sensitivity = 1.0f;
        centerSensitivity = sensitivity;
        //set default colors
        colors = new int[]{0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF, context.getResources().getColor(R.color.visualizerBackground)};
        customLogoBitmap = null;
        useCustomLogo = false;
        logoSizeMultiplier = 1f;
    }

    @Override
    public void loadFromPrefs() {
        sensitivity = App.sharedPreferences.getFloat(KEY_SENSITIVITY, sensitivity);
        centerSensitivity = App.sharedPreferences.getFloat(KEY_CENTER_SENSITIVITY, centerSensitivity);
        for (int i = 0; i < colors.length; i++) {
            colors[i] = App.sharedPreferences.getInt(KEY_COL + i, colors[i]);
        }
        useCustomLogo = App.sharedPreferences.getBoolean(KEY_USE_CUSTOM_LOGO, useCustomLogo);
        logoSizeMultiplier = App.sharedPreferences.getFloat(KEY_CUSTOM_LOGO_SIZE, logoSizeMultiplier);
        // The saved image is loaded whatever useCustomLogo says, and render checks both the flag
        // and a non-null bitmap.
        loadLogo();
    }

    @Override
    protected void saveToPrefs() {
        // All values go into one editor, and the final apply() writes them together without
        // blocking the caller.
        SharedPreferences.Editor editor = App.sharedPreferences.edit();
        for (int i = 0; i < colors.length; i++) {
            editor.putInt(KEY_COL + i, colors[i]);
        }
        editor.putFloat(KEY_SENSITIVITY, sensitivity);
        editor.putBoolean(KEY_USE_CUSTOM_LOGO, useCustomLogo);
        editor.putFloat(KEY_CUSTOM_LOGO_SIZE, logoSizeMultiplier);
        editor.putFloat(KEY_CENTER_SENSITIVITY, centerSensitivity).apply();
    }

    private void loadLogo() {
        customLogoBitmap = PictureHelper.loadSavedImageAsBitmap(context, CUSTOM_LOGO_FILENAME);
        // A missing or unreadable file leaves the bitmap null, and render then skips drawing the
        // logo.
        if(customLogoBitmap != null) customLogoBitmap.setHasAlpha(true);
    }

    @Override
    public void render(int left, int top, int width, int height, Canvas canvas, byte[] fft, byte[] wave) {
        center[0] = width / 2 + left;
        center[1] = height / 2 + top;

        //clear
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        //sum up fft arrays
        float amp = 0;
        // Bytes are promoted to int, so each pair's magnitude stays within about 0 to 181 and the
        // squares cannot overflow.
        for (int i = 0; i < fft.length / 2; i++) {
            byte real = fft[i * 2];
            byte imaginary = fft[i * 2 + 1];
            amp += Math.sqrt(real * real + imaginary * imaginary);
        }
        // The sum is divided by twice the array length, which gives a quarter of the average pair
        // magnitude: 1024 bytes whose 512 pairs each have magnitude 10 give 5120 / 1024 / 2 = 2.5.
        amp = amp / fft.length / 2;
        // The target is 1 + amp * centerSensitivity / 1.2, blended with the previous value. For
        // example, amp 2.5 and centerSensitivity 1 give a target of about 3.08.
        ampMultiplier = Utils.lerp(ampMultiplier, 1 + (amp * centerSensitivity) / 1.2f, .2f);
        //compute stroke
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Zero dip gives a width of 0 px. The paint's style is never changed from its default of
        // FILL, so paths and circles are drawn filled.
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, dm);
        paint.setStrokeWidth(strokeWidth);
        //set the main line color
        paint.setColor(colors[0]);
        //scale size
        if (width < 500) radius = width / 4;
        else radius = Math.min(width, height) / 4;
        //prepare path
        Path path = new Path();
        //move path to starting point
        path.moveTo(0, magnitudes[0]);
        // The angle starts at 2π and falls by 2π/36 (10 degrees) for each point, and path.close
        // joins the last point back to the first.
        for (int p = 0; p < pointsCount; p++) {
            byte real = fft[p * 2];
            byte imaginary = fft[p * 2 + 1];

            //compute magnitude depending on distance from center
            magnitudes[p] = Utils.lerp(magnitudes[p], (float) Math.sqrt(real * real + imaginary * imaginary) * multiplier * sensitivity + radius, 0.32f);
            //compute angle for every point
            Vector2 vec = new Vector2(2 * Math.PI - 1.f * p * (2 * Math.PI) / pointsCount);
            vec.mul(magnitudes[p]);
            if (p > 0)
                path.lineTo((float) vec.x, (float) vec.y); //draw path from start to end
            else path.moveTo((float) vec.x, (float) vec.y); //start at this frame's magnitude
        }
        //close path (to make it round)
        path.close();

        //Compute possible shake amplitude
        int sCount = pointsCount / 5;
        float sAmp = 0;
        for (int i = 0; i < sCount; i++) sAmp += magnitudes[i];
        // Dividing by sCount * 5 gives a fifth of their average: seven magnitudes of 300 give 2100
        // / 35 = 60.
        sAmp /= sCount * 5;
        //Reduce shakeAmp when not in shake range
        if (sAmp < 30) sAmp = Utils.lerp(sAmp, 0, .3f);

        //Randomly apply wiggle for shake when there is considerable shaking
        shakeOffset[0] = (int) Utils.lerp(shakeOffset[0], Utils.randomInt((int) sAmp), 0.4f);
        shakeOffset[1] = (int) Utils.lerp(shakeOffset[1], Utils.randomInt((int) sAmp), 0.4f);

        //draw everything (color regions and stroke)
        canvas.save();
        // From here on, the path and circles are drawn relative to (0, 0) at the shaken centre.
        canvas.translate(center[0] + shakeOffset[0], center[1] + shakeOffset[1]); //find center, shaken
        // The turns are -3a, +6a and -3a degrees, where a is ampMultiplier, so the net rotation is
        // zero. For example, at a = 1.2 the copies sit at -3.6° and +3.6°, and the main fill is
        // drawn unrotated on top.
        canvas.rotate(-1.5f * 2 * ampMultiplier);
        paint.setColor(colors[1]); //draw dark part
        canvas.drawPath(path, paint);

        canvas.rotate(1.5f * 2 * 2 * ampMultiplier);
        paint.setColor(colors[2]); //draw light part
        canvas.drawPath(path, paint);
        canvas.rotate(-1.5f * 2 * ampMultiplier);

        paint.setColor(colors[0]); //reset color to main
        canvas.drawPath(path, paint); //draw stroke
        //draw middle region
        paint.setStrokeWidth(0);
        paint.setColor(colors[2]); //draw light part
        // The discs are drawn from largest to smallest so each covers the middle of the one
        // before. With radius 270 and ampMultiplier 1, the radii are 126.9, 99.9 and 72.9.
        canvas.drawCircle(0, 0, 0.47f * radius * ampMultiplier, paint);
        paint.setColor(colors[1]); //draw dark part
        canvas.drawCircle(0, 0, 0.37f * radius * ampMultiplier, paint);
        paint.setColor(colors[3]); //draw background part
        canvas.drawCircle(0, 0, 0.27f * radius * ampMultiplier, paint);
        //draw the logo
        int logoRadius = (int) (0.27f * radius * ampMultiplier * logoSizeMultiplier);
        if(useCustomLogo && customLogoBitmap != null) {
            // A null source rect scales the whole bitmap into the square centred on the origin.
            canvas.drawBitmap(customLogoBitmap, null, new RectF(-logoRadius, -logoRadius, logoRadius, logoRadius), bitmapPaint);
        }
        // This undoes the translate and all rotations, so the next frame starts from an
        // untransformed canvas.
        canvas.restore();
    }

    @Override
    public void showSettingsDialog(final Context context) {
        //Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Visualizer Settings");

        //get layout
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_vizsettings_circle, null);
        //create local copy of color array (for example to render colors even for non-applied changes)
        final int[] selectedColors = new int[colors.length];
        // The colour pickers below write only to this copy, so colors stays unchanged until Done.
        System.arraycopy(colors, 0, selectedColors, 0, colors.length);
        //Adjust values in dialog
        final SeekBar sensitivitySeekBar = (SeekBar) v.findViewById(R.id.dialog_vizsettings_sensitivity);
        // The progress is the value × 10, read back ÷ 10 on Done. The cast truncates, so 1.25 is
        // shown as 12 and comes back as 1.2.
        sensitivitySeekBar.setProgress((int) (sensitivity * 10));
        final SeekBar centerSensitivitySeekBar = (SeekBar) v.findViewById(R.id.dialog_vizsettings_center_sensitivity);
        centerSensitivitySeekBar.setProgress((int) (centerSensitivity * 10));

        //add effects on colorpicker buttons
        v.findViewById(R.id.dialog_vizsettings_setmaincol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new HSVColorPicker(context, selectedColors[0]).setOnColorSelectedListener(new HSVColorPicker.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        selectedColors[0] = color;
                    }
                }).show();
            }
        });
        v.findViewById(R.id.dialog_vizsettings_setcol1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new HSVColorPicker(context, selectedColors[1]).setOnColorSelectedListener(new HSVColorPicker.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        selectedColors[1] = color;
                    }
                }).show();
            }
        });
        v.findViewById(R.id.dialog_vizsettings_setcol2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new HSVColorPicker(context, selectedColors[2]).setOnColorSelectedListener(new HSVColorPicker.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        selectedColors[2] = color;
                    }
                }).show();
            }
        });
        v.findViewById(R.id.dialog_vizsettings_setcol3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new HSVColorPicker(context, selectedColors[3]).setOnColorSelectedListener(new HSVColorPicker.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        selectedColors[3] = color;
                    }
                }).show();
            }
        });
        final CheckBox useCustomLogoCheckBox = (CheckBox) v.findViewById(R.id.dialog_vizsettings_usecustomlogo);
        useCustomLogoCheckBox.setChecked(useCustomLogo);
        v.findViewById(R.id.dialog_vizsettings_setlogo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Get display size to crop the image
                Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // This is half of the smaller display side, for example 540 by 540 on a 1080 by
                // 1920 display.
                int outSize = Math.min(size.x/2, size.y/2); //make it fast and small, it's just a visualizer bitmap
                ImageManagerActivity.pickAndCropImage(context, CUSTOM_LOGO_FILENAME, Bitmap.CompressFormat.PNG, outSize, outSize, true, new ImageManagerActivity.OnImageCroppedCallback() {
                    @Override
                    public void onImageCropped(@Nullable String filename) {
                        //Toast with image loading result
                        if(filename != null) {
                            //load the image
                            loadLogo();
                            //change the checkbox
                            useCustomLogoCheckBox.setChecked(true);
                        }
                        else {
                            Toast.makeText(context, "Logo couldn't be loaded.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        final SeekBar logoSizeSeekBar = (SeekBar) v.findViewById(R.id.dialog_vizsettings_customlogo_size);
        // The scale is 20 steps per unit, so the default 1.0 shows as 20.
        logoSizeSeekBar.setProgress((int) (logoSizeMultiplier * 20));
        builder.setView(v);
        //Add buttons
        builder.setNegativeButton("Cancel", null); //only dismiss
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sensitivity = sensitivitySeekBar.getProgress() / 10.0f;
                centerSensitivity = centerSensitivitySeekBar.getProgress() / 10.0f;
                useCustomLogo = useCustomLogoCheckBox.isChecked();
                logoSizeMultiplier = logoSizeSeekBar.getProgress() / 20f;
                // The local colour copy becomes the live array only here, and saveToPrefs then
                // stores every value.
                System.arraycopy(selectedColors, 0, colors, 0, colors.length);
                saveToPrefs();
            }
        });
        //create dialog
        final AlertDialog dialog = builder.create();
        //add listener to revert to defaults button
        v.findViewById(R.id.dialog_vizsettings_reverttodefaults).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults null the bitmap and turn the logo off, and saving them persists that.
                // The image file is not deleted here, so a later loadFromPrefs loads it again
                // through loadLogo.
                loadDefaults();
                saveToPrefs();
                dialog.dismiss();
            }
        });
        dialog.show();
    }


}
