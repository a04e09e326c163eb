/*
 * Draws a ring of bars driven by audio FFT data, with a translucent center disc and an optional
 * logo, and manages the settings for it. Each render call computes a beat-based scale, clears the
 * canvas, draws the disc, draws one rotated bar per bin (with an optional wider border stroke
 * underneath), and then draws the logo. Settings are held in fields: loadDefaults resets them,
 * loadFromPrefs reads them from App.sharedPreferences, and saveToPrefs writes them back.
 * showSettingsDialog edits them and saves when Done is pressed. ampMultiplier and magnitudes keep
 * their values between frames.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import telvorix.visualplayer.activities.ImageManagerActivity;
import telvorix.visualplayer.data.Utils;
import telvorix.visualplayer.dialogs.HSVColorPicker;
import telvorix.visualplayer.helpers.PictureHelper;

public class RadialBarsVisualizer extends BaseVisualizer {
    public static final String TAG = "RadialBars";

    public static final String KEY_SENSITIVITY = TAG + "_KEY_SENSITIVITY";
    public static final String KEY_SCALE_TO_BEAT = TAG + "_KEY_SCALE_TO_BEAT";
    public static final String KEY_BORDER_WIDTH = TAG + "_KEY_BORDER_WIDTH";
    public static final String KEY_BAR_WIDTH = TAG + "_KEY_BAR_WIDTH";

    public static final String KEY_USE_CUSTOM_LOGO = TAG + "_KEY_USE_CUSTOM_LOGO";
    public static final String KEY_CUSTOM_LOGO_SIZE = TAG + "_KEY_CUSTOM_LOGO_SIZE";
    /**
     * File name that the logo picker saves the cropped image under and that loadLogo reads back.
     */
    public static final String CUSTOM_LOGO_FILENAME = TAG + "_customlogo.png";

    public static final String KEY_FILL_TYPE = TAG + "_KEY_FILL_TYPE";
    public static final String KEY_FILL_COLOR = TAG + "_KEY_FILL_COLOR";
    public static final String KEY_BORDER_COLOR = TAG + "_KEY_KEY_BORDER_COLOR";
    private static final String KEY_CENTER_COLOR = TAG + "_KEY_KEY_CENTER_COLOR";

    /**
     * Number of bars, one per FFT bin. The constructor sizes magnitudes from this value only once.
     */
    int streaksCount = 36;
    /**
     * Base ring radius as a fraction of the smaller side of the drawing area. For example, a
     * 1080x1920 area gives a radius of 162 px.
     */
    float radiusMultiplier = 0.15f;
    float multiplier = 2f;

    private float sensitivity = 1f;
    private boolean scaleToBeat;

    private float dpBorderWidth;
    /**
     * These minimums and ranges are static, so loadDefaults sets them for every instance. The
     * dialog uses them to map slider progress (0-100) to dp widths.
     */
    private static float minDpBorderWidth;
    private static float dpBorderWidthRange;

    private float dpBarWidth = 5f;
    private static float minDpBarWidth = 3f;
    private static float dpBarWidthRange = 5f;

    private int fillType;
    private int[] colors;

    private boolean useCustomLogo;
    private float logoSizeMultiplier;

    private Bitmap customLogoBitmap;
    private Context context;

    /**
     * Scale applied to the disc, the bar start radius and the logo. It carries over from frame to
     * frame so the pulse stays smooth.
     */
    private float ampMultiplier = 1f;
    private int radius;
    private Paint paint, bitmapPaint, borderPaint;
    private float[] magnitudes;
    private int[] center = {0, 0};

    public RadialBarsVisualizer(Context context) {
        this.context = context;

        // Must run before loadFromPrefs, because loadFromPrefs writes into the colors array that
        // loadDefaults creates.
        loadDefaults();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setAntiAlias(true);

        magnitudes = new float[streaksCount];

        // Saved values override the defaults. Any key that has never been saved keeps its default
        // value.
        loadFromPrefs();
    }

    @Override protected void loadDefaults() {
        sensitivity = 1f;
        scaleToBeat = true;
        customLogoBitmap = null;
        useCustomLogo = false;
        logoSizeMultiplier = 1f;
        dpBarWidth = 5f;
        minDpBarWidth = 1f;
        dpBarWidthRange = 9f;
        dpBorderWidth = 0f;
        minDpBorderWidth = 0f ;
        dpBorderWidthRange = 12f;
        fillType = FillType.HueGradient;
        colors = new int[] {
                Color.CYAN,
                Color.WHITE,
                Color.rgb(40, 40, 40)
        };
    }

    /**
     * Each read falls back to the field's current value, so this method only changes settings that
     * were saved earlier.
     */
    @Override public void loadFromPrefs() {
        sensitivity = App.sharedPreferences.getFloat(KEY_SENSITIVITY, sensitivity);
        scaleToBeat = App.sharedPreferences.getBoolean(KEY_SCALE_TO_BEAT, scaleToBeat);
        dpBarWidth = App.sharedPreferences.getFloat(KEY_BAR_WIDTH, dpBarWidth);
        dpBorderWidth = App.sharedPreferences.getFloat(KEY_BORDER_WIDTH, dpBorderWidth);
        fillType = App.sharedPreferences.getInt(KEY_FILL_TYPE, fillType);
        colors[0] = App.sharedPreferences.getInt(KEY_FILL_COLOR, colors[0]);
        colors[1] = App.sharedPreferences.getInt(KEY_BORDER_COLOR, colors[1]);
        colors[2] = App.sharedPreferences.getInt(KEY_CENTER_COLOR, colors[2]);
        useCustomLogo = App.sharedPreferences.getBoolean(KEY_USE_CUSTOM_LOGO, useCustomLogo);
        logoSizeMultiplier = App.sharedPreferences.getFloat(KEY_CUSTOM_LOGO_SIZE, logoSizeMultiplier);
        // Reloads the logo bitmap every time, even when useCustomLogo is false, so the Done button
        // can enable it without reading from disk again.
        loadLogo();
    }

    @Override protected void saveToPrefs() {
        SharedPreferences.Editor editor = App.sharedPreferences.edit();
        editor.putFloat(KEY_BAR_WIDTH, dpBarWidth);
        editor.putBoolean(KEY_SCALE_TO_BEAT, scaleToBeat);
        editor.putFloat(KEY_SENSITIVITY, sensitivity);
        editor.putFloat(KEY_BORDER_WIDTH, dpBorderWidth);
        editor.putInt(KEY_FILL_TYPE, fillType);
        editor.putInt(KEY_FILL_COLOR, colors[0]);
        editor.putInt(KEY_BORDER_COLOR, colors[1]);
        editor.putInt(KEY_CENTER_COLOR, colors[2]);
        editor.putBoolean(KEY_USE_CUSTOM_LOGO, useCustomLogo);
        editor.putFloat(KEY_CUSTOM_LOGO_SIZE, logoSizeMultiplier);
        // apply() updates the in-memory preferences right away and writes them to disk in the
        // background.
        editor.apply();
    }

    /**
     * Plain int codes stored under KEY_FILL_TYPE. If a stored value matches neither code, render
     * leaves the bar paint's color as it was.
     */
    private class FillType {
        private static final int HueGradient = 0;
        private static final int SingleColor = 1;
    }

    private void loadLogo() {
        customLogoBitmap = PictureHelper.loadSavedImageAsBitmap(context, CUSTOM_LOGO_FILENAME);

        // If no saved image is found, customLogoBitmap stays null and render skips the logo.
        if(customLogoBitmap != null) {
            customLogoBitmap.setHasAlpha(true);
        }
    }

    @Override public String getTag() {
        return TAG;
    }

    @Override public void render(int x, int y, int width, int height, Canvas canvas, byte[] fft, byte[] waveform) {
        center[0] = width/2 + x;
        center[1] = height/2 + y;

        // Wipes the whole canvas, including its alpha, so the previous frame does not show
        // through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        radius = (int)(Math.min(width, height) * radiusMultiplier);

        if(scaleToBeat) {
            float ybar = 0f;
            // fft holds interleaved real and imaginary bytes, so there are fft.length/2 bins. Byte
            // products are promoted to int, so a squared sum is at most 32768 and cannot overflow.
            for(int i = 0; i < fft.length/2; i++) {
                byte rfk = fft[i * 2];
                byte ifk = fft[i * 2 + 1];
                float power = (rfk * rfk + ifk * ifk);
                ybar = (float)(ybar + Math.sqrt(power));
            }
            // Dividing by fft.length and then by 2 gives one quarter of the mean bin magnitude.
            // For example, 512 bins of magnitude 2 give 1024/1024/2 = 0.5.
            ybar = ybar/(float)fft.length/(float)2;
            // A ybar of 0.5 gives a target of 0.5/1.2 + 1 ≈ 1.42. The previous ampMultiplier and
            // the factor 0.2 are passed to Utils.lerp together with this target.
            ampMultiplier = Utils.lerp(ampMultiplier, (ybar / 1.2f) + 1f, 0.2f);
        } else {
            // Without beat scaling, the size is fixed at 1.6 times radius.
            ampMultiplier = 1.6f;
        }

        paint.setStrokeWidth(0f);
        paint.setColor(colors[2]);
        int oldAlpha = paint.getAlpha();
        paint.setAlpha(127);
        // The paint's default fill style with alpha 127 draws a half-transparent solid disc at
        // two-thirds of the scaled radius. The old alpha is restored afterwards because the same
        // paint draws the bars.
        canvas.drawCircle(center[0], center[1], radius * 0.67f * ampMultiplier, paint);
        paint.setAlpha(oldAlpha);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Widths are stored in dp and converted to pixels for the current screen density on every
        // frame.
        float barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpBarWidth, dm);
        float borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpBorderWidth, dm);
        paint.setStrokeWidth(barWidth);

        // The border stroke is borderWidth wider than the bar, so it shows borderWidth/2 on each
        // side of the bar drawn on top of it.
        borderPaint.setStrokeWidth(barWidth + borderWidth);
        borderPaint.setColor(colors[1]);

        for(int i = 0; i < streaksCount; i++) {
            // Reads bytes up to index 2*streaksCount - 1, so fft must hold at least 72 bytes.
            byte rfk = fft[i * 2];
            byte ifk = fft[i * 2 + 1];
            // For example, with rfk = 10, ifk = 0, sensitivity 1 and radius 160, the target is
            // sqrt(100 * 2 * 1 * 1) ≈ 14.1 px. Scaling by radius/160 makes bar length grow with
            // the view size.
            magnitudes[i] = Utils.lerp(magnitudes[i], (float)Math.sqrt((rfk * rfk + ifk * ifk) * multiplier * sensitivity * (radius / 160f)), 0.5f);

            if(fillType == FillType.HueGradient) {
                // Spreads the hue evenly around the ring: bar i gets hue i*10 degrees, from 0 up
                // to 350.
                float pct = (i * 1f) / (float)streaksCount;
                paint.setColor(Color.HSVToColor(new float[]{pct * 360f, 1, 1}));
            } else if(fillType == FillType.SingleColor) {
                paint.setColor(colors[0]);
            }

            canvas.save();
            canvas.translate(center[0], center[1]);
            // Each bar is drawn pointing up from the origin and then rotated into place. The -180
            // offset points bar 0 straight down, and each following bar is turned a further 360/36
            // = 10 degrees.
            canvas.rotate((i * 360f / streaksCount) - 180);
            // The border pass is skipped when the border width is zero, so the bar is not drawn
            // twice.
            if(borderWidth > 0) {
                canvas.drawLine(0, -radius * ampMultiplier, 0, -radius * ampMultiplier - (magnitudes[i]) - 1, borderPaint);
            }
            // The extra 1 px keeps a zero-magnitude bar from having zero length, so its round cap
            // still draws a dot on the ring.
            canvas.drawLine(0, -radius * ampMultiplier, 0, -radius * ampMultiplier - magnitudes[i] - 1, paint);
            canvas.restore();
        }

        // logoSize is half the side of the square. For example, radius 162, ampMultiplier 1.6 and
        // multiplier 1 give 173, so the square is 346 px across and centered on the ring.
        int logoSize = (int)(radius * 0.67f * ampMultiplier * logoSizeMultiplier);
        if (useCustomLogo && customLogoBitmap != null) {
            canvas.drawBitmap(customLogoBitmap, null, new RectF(center[0] - logoSize, center[1] - logoSize, center[0] + logoSize, center[1] + logoSize), bitmapPaint);
        }
    }

    @Override public void showSettingsDialog(final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_vizsettings_radialbars, null);

        // Color picks go into this copy and are copied back only on Done, so Cancel throws them
        // away.
        final int[] tempColors = new int[colors.length];
        System.arraycopy(colors, 0, tempColors, 0, colors.length);

        final SeekBar sensSeekBar = (SeekBar)view.findViewById(R.id.dialog_vizsettings_sensitivity);
        // Sensitivity maps to the slider in tenths. For example, 1.5 sets progress 15.
        sensSeekBar.setProgress((int)(sensitivity * 10f));

        final SeekBar barWidthSeekBar = (SeekBar)view.findViewById(R.id.dialog_vizsettings_barwidth);
        // With the default width 5, minimum 1 and range 9, progress is (4/9)*100 = 44. On Done it
        // maps back to 0.44*9 + 1 = 4.96 dp, because the int cast truncates.
        barWidthSeekBar.setProgress((int)(((dpBarWidth - minDpBarWidth) / dpBarWidthRange) * 100f));

        final SeekBar borderWidthSeekBar = (SeekBar)view.findViewById(R.id.dialog_vizsettings_borderwidth);
        borderWidthSeekBar.setProgress((int)(((dpBorderWidth - minDpBorderWidth) / dpBorderWidthRange) * 100f));

        final CheckBox fillHueGradient = (CheckBox)view.findViewById(R.id.dialog_vizsettings_huegradient);
        fillHueGradient.setChecked(fillType == FillType.HueGradient);

        final CheckBox scaleToBeatChk = (CheckBox)view.findViewById(R.id.dialog_vizsettings_scaletobeat);
        scaleToBeatChk.setChecked(scaleToBeat);

        final Button setFillColButton = (Button)view.findViewById(R.id.dialog_vizsettings_setcol0);
        // The fill color button only applies to single-color fill, so it stays disabled while hue
        // gradient is ticked.
        setFillColButton.setEnabled(!fillHueGradient.isChecked());
        fillHueGradient.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setFillColButton.setEnabled(!isChecked);
            }
        });

        setFillColButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                new HSVColorPicker(context, tempColors[0]).setOnColorSelectedListener(new HSVColorPicker.OnColorSelectedListener() {
                    @Override public void onColorSelected(int color) {
                        tempColors[0] = color;
                    }
                }).show();
            }
        });

        view.findViewById(R.id.dialog_vizsettings_setcol1).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                new HSVColorPicker(context, tempColors[1]).setOnColorSelectedListener(new HSVColorPicker.OnColorSelectedListener() {
                    @Override public void onColorSelected(int color) {
                        tempColors[1] = color;
                    }
                }).show();
            }
        });
        view.findViewById(R.id.dialog_vizsettings_setcol2).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                new HSVColorPicker(context, tempColors[2]).setOnColorSelectedListener(new HSVColorPicker.OnColorSelectedListener() {
                    @Override public void onColorSelected(int color) {
                        tempColors[2] = color;
                    }
                }).show();
            }
        });

        final CheckBox useCustomLogoChk = (CheckBox)view.findViewById(R.id.dialog_vizsettings_usecustomlogo);
        useCustomLogoChk.setChecked(useCustomLogo);

        view.findViewById(R.id.dialog_vizsettings_setlogo).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Requires the context passed in to be an Activity, or this cast throws.
                Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
                Point displaySize = new Point();
                display.getSize(displaySize);
                // The crop is a square whose side equals the shorter side of the display.
                int sizeInPixels = Math.min(displaySize.x, displaySize.y);

                // The image is saved and reloaded as soon as cropping finishes, so the new logo
                // takes effect even if the dialog is later cancelled.
                ImageManagerActivity.pickAndCropImage(context, CUSTOM_LOGO_FILENAME, Bitmap.CompressFormat.PNG, sizeInPixels, sizeInPixels, true, new ImageManagerActivity.OnImageCroppedCallback() {
                    @Override
                    public void onImageCropped(@Nullable String filename) {
                        if (filename != null) {
                            // Shows the new logo right away and ticks the box, so pressing Done
                            // keeps it.
                            loadLogo();
                            useCustomLogoChk.setChecked(true);
                        } else {
                            Toast.makeText(context, "Logo couldn't be loaded.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        final SeekBar logoSizeSeekBar = (SeekBar)view.findViewById(R.id.dialog_vizsettings_customlogo_size);
        // The logo size multiplier maps to the slider in twentieths. For example, 1.0 sets
        // progress 20 and progress 30 gives 1.5.
        logoSizeSeekBar.setProgress((int)(logoSizeMultiplier * 20));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Visualizer Settings");
        builder.setView(view);
        // Passing a null listener means Cancel only closes the dialog and leaves every field
        // unchanged.
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Done applies every control at once, using the inverse of the mappings used to
                // set up the sliders.
                sensitivity = (float)sensSeekBar.getProgress() / 10f;
                scaleToBeat = scaleToBeatChk.isChecked();
                dpBarWidth = (barWidthSeekBar.getProgress() / 100f) * dpBarWidthRange + minDpBarWidth;
                dpBorderWidth = (borderWidthSeekBar.getProgress() / 100f) * dpBorderWidthRange + minDpBorderWidth;
                useCustomLogo = useCustomLogoChk.isChecked();
                // Covers the case where the box is ticked but no bitmap is in memory, such as
                // after revert to defaults cleared it.
                if(useCustomLogo && customLogoBitmap == null) loadLogo();
                logoSizeMultiplier = logoSizeSeekBar.getProgress() / 20f;
                // Copies the picked colors in place rather than replacing the array, so render
                // keeps using the same colors object.
                System.arraycopy(tempColors, 0, colors, 0, colors.length);
                if(fillHueGradient.isChecked()) {
                    fillType = FillType.HueGradient;
                } else {
                    fillType = FillType.SingleColor;
                }
                saveToPrefs();
            }
        });

        // The dialog is created before the revert listener is attached so that the listener can
        // dismiss it.
        final AlertDialog dialog = builder.create();

        view.findViewById(R.id.dialog_vizsettings_reverttodefaults).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Defaults are saved and the dialog closes without Done, so pending slider and
                // checkbox edits are dropped. customLogoBitmap stays null until loadLogo runs
                // again, as Done does when the custom logo is ticked.
                loadDefaults();
                saveToPrefs();
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
