/*
 * Draws an audio-reactive ring: each frame it smooths a set of per-sample radii toward targets
 * built from the magnitudes, joins them into one closed path and fills it three times at small
 * opposite angles. Three concentric circles and an optional logo bitmap sit in the middle. A
 * single smoothed value, rotation, sets both the angle of those copies and the size of the center
 * circles. loadSettings copies the stored preferences into fields that drawBars reads on each
 * frame.
 */
package app.visualizer.effects;

import models.PolarPoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import utils.AssetBitmaps;
import utils.MathUtils;

import telvorix.visualplayer.R;
import telvorix.visualplayer.activities.ImageManagerActivity;

public class CircleVisualizer extends VisualizerBase {
    /**
     * Scales each magnitude, after which sensitivity is applied, when the target radius of a
     * sample is built.
     */
    private final float spreadFactor;
    private Paint strokePaint;
    private int[] colors;

    /**
     * One smoothed radius per sample, kept between frames so that each frame only moves part of
     * the way toward its new target.
     */
    private float[] radii;

    /**
     * Damping values become a blend weight of 1 - damping, so a higher damping gives a slower
     * response; the settings allow 0.4 to 0.95.
     */
    private float sensitivity, centerSensitivity, damping, centerDamping, scale;
    private int radius;

    private int[] center;
    private int[] offset;
    /**
     * Starts at 1 and serves both as a degree multiplier for the copies of the path and as a size
     * factor for the center circles and the logo.
     */
    private float rotation;

    private Bitmap logoBitmap;
    private Paint bitmapPaint;
    private boolean useCustomLogo;
    private float customLogoSize;

    public CircleVisualizer(Context context) {
        super(context);
        spreadFactor = 0.9f;
        colors = new int[4];
        rotation = 1f;
        center = new int[] {0, 0};
        offset = new int[] {0, 0};

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        radii = new float[sampleCount];


        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setAntiAlias(true);

        // Registration must come before loadSettings, because loadSettings looks up each key and
        // reads .value from what it finds.
        settings.addSettings(
                new FloatSetting("KEY_SENSITIVITY", "Sensitivity", 1.0f, 0.0f, 10f),
                new FloatSetting("KEY_CENTER_SENSITIVITY", "Beat Sensitivity", 1.0f, 0.0f, 10f),
                new ColorSetting("KEY_COL_0","Set Main Color", Color.YELLOW),
                new ColorSetting("KEY_COL_2","Set Color 1", Color.MAGENTA),
                new ColorSetting("KEY_COL_1","Set Color 2", Color.CYAN),
                new ColorSetting("KEY_COL_3","Set Center Color", context.getResources().getColor(R.color.visualizer_center_color)),
                new ButtonSetting("LOGO", "Pick Custom Logo", "Circle_customlogo.png", new ImageManagerActivity.ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        // A null result only shows a toast; otherwise the logo is reloaded and, if
                        // the settings dialog is open, its show-logo checkbox is ticked.
                        if(result != null) {
                            loadLogo();
                            AlertDialog dialog = settings.getDialog();
                            if(settings.getDialog() != null) {
                                Setting setting = settings.findBooleanSetting("KEY_USE_CUSTOM_LOGO");
                                if(setting != null) {
                                    CheckBox checkbox = dialog.findViewById(setting.id);
                                    if(checkbox != null) {
                                        checkbox.setChecked(true);
                                    }
                                }
                            }
                        }
                        else Toast.makeText(context, "Logo couldn't be loaded.", Toast.LENGTH_SHORT).show();
                }
                }),
                new BooleanSetting("KEY_USE_CUSTOM_LOGO", "Show Custom Logo", false),
                new FloatSetting("KEY_CUSTOM_LOGO_SIZE", "Custom Logo Size", 1.0f, 0f, 5f),
                new FloatSetting("DAMPING", "Damping", 0.68f, 0.4f, 0.95f),
                new FloatSetting("CENTER_DAMPING", "Center Damping", 0.8f, 0.4f, 0.95f),
                new FloatSetting("SCALE", "Scale", 1f, 0.1f, 2.5f)
        );

        // The dialog shows a divider after each of these settings.
        settings.addDividerAfter("KEY_CENTER_SENSITIVITY");
        settings.addDividerAfter("KEY_COL_3");
        settings.addDividerAfter("KEY_CUSTOM_LOGO_SIZE");

        loadSettings();
    }

    private void loadLogo() {
        // A null bitmap, for example when the asset is absent, makes drawBars skip the logo.
        logoBitmap = AssetBitmaps.loadBitmap(context, "Circle_customlogo.png");
        if(logoBitmap != null)
            logoBitmap.setHasAlpha(true);
    }

    @Override
    protected int getSampleCount() {
        return 36;
    }

    @Override
    public String getName() {
        return "Circle";
    }

    @Override
    public void loadSettings() {
        // Preferences are loaded first so the fields below take the stored values rather than the
        // defaults.
        settings.loadPreferences();

        sensitivity = settings.findFloatSetting("KEY_SENSITIVITY").value;
        centerSensitivity = settings.findFloatSetting("KEY_CENTER_SENSITIVITY").value;
        damping = settings.findFloatSetting("DAMPING").value;
        centerDamping = settings.findFloatSetting("CENTER_DAMPING").value;
        scale = settings.findFloatSetting("SCALE").value;

        // Index 0 is the main path color and index 3 is the innermost circle; drawBars uses
        // indices 1 and 2 for the rotated copies and the outer circles.
        colors[0] = settings.findIntSetting("KEY_COL_0").value;
        colors[1] = settings.findIntSetting("KEY_COL_1").value;
        colors[2] = settings.findIntSetting("KEY_COL_2").value;
        colors[3] = settings.findIntSetting("KEY_COL_3").value;

        useCustomLogo = settings.findBooleanSetting("KEY_USE_CUSTOM_LOGO").value;
        customLogoSize = settings.findFloatSetting("KEY_CUSTOM_LOGO_SIZE").value;

        // The logo is read again on every settings load, so a newly picked file shows up.
        loadLogo();
    }

    @Override
    public void drawBars(int x, int y, int w, int h, Canvas canvas, float[] magnitudes) {
        // Integer halves: with w = 401 and x = 0 the center is 200.
        center[0] = (w / 2) + x;
        center[1] = (h / 2) + y;

        // Balanced by the restore at the end, which undoes the scale, translate and rotations for
        // the caller.
        canvas.save();

        if(scale != 1f)
        {
            canvas.scale(scale, scale, center[0], center[1]);
        }

        float sum = 0;
        for (int i = 0; i < sampleCount; i++) {
            sum += magnitudes[i];
        }

        // Center Circle depends on all magnitudes
        rotation = MathUtils.lerp(rotation, sum / (sampleCount * 20) * centerSensitivity / 1.2f + 1, 1 - centerDamping);

        // Builds the path
        float strokeWidth = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 0, context.getResources().getDisplayMetrics());
        // Zero dp converts to a width of 0 px; the paint keeps the default fill style, so the path
        // and circles are drawn as filled shapes.
        strokePaint.setStrokeWidth(strokeWidth);
        // Narrow views use the width alone: w = 400, h = 300 gives 100, while w = 1080, h = 600
        // gives min/4 = 150.
        if(w < 500)
            radius = w / 4;
        else radius = Math.min(w, h) / 4;

        Path path = new Path();
        path.moveTo(0, radii[0]);

        for (int i = 0; i < sampleCount; i++) {
            // Target is radius + magnitude * 0.9 * sensitivity: radius 100, magnitude 50 and
            // sensitivity 1 give 145, approached at weight 0.32 with the default damping.
            radii[i] = MathUtils.lerp(radii[i], radius + magnitudes[i] * spreadFactor * sensitivity, 1 - this.damping);
            // Angles fall from 2π in equal steps, so with 36 samples the points are 10° apart.
            PolarPoint p = new PolarPoint(2 * Math.PI - (2 * Math.PI) / sampleCount * i);
            p.setRadius(radii[i]);

            // Sample 0 moves the path's start to its radius of this frame; close() joins back
            // to it.
            if (i > 0)
                path.lineTo((float) p.x, (float) p.y);
            else path.moveTo((float) p.x, (float) p.y);
        }

        path.close();

        float mAverage = 0, mScale = 0;
        int len = sampleCount / 5;

        for (int i = 0; i < len; i++)
            mAverage += radii[i];

        mAverage /= len * 5;

        if (mAverage < 30) {
            mAverage = MathUtils.lerp(mAverage, 0, 0.3f);
        }
        mScale = mAverage;

        offset[0] = (int) MathUtils.lerp(offset[0], MathUtils.levelOf((int) mScale), 0.4f);
        offset[1] = (int) MathUtils.lerp(offset[1], MathUtils.levelOf((int) mScale), 0.4f);

        // After moving the origin to the center the turns are -3r, +6r and -3r, so the copies sit
        // at -3r, +3r and 0 degrees (-3°, 3°, 0° when r = 1). The net turn is zero, so the circles
        // are not rotated.
        canvas.translate(center[0], center[1]);
        canvas.rotate(rotation * -3);
        strokePaint.setColor(colors[1]);
        canvas.drawPath(path, strokePaint);
        canvas.rotate(rotation * 6);
        strokePaint.setColor(colors[2]);
        canvas.drawPath(path, strokePaint);
        canvas.rotate(rotation * -3);
        strokePaint.setColor(colors[0]);
        canvas.drawPath(path, strokePaint);

        // Circles go from largest to smallest, so each smaller one is drawn on top of the
        // previous.
        strokePaint.setStrokeWidth(0);
        strokePaint.setColor(colors[2]);
        canvas.drawCircle(0, 0, radius * 0.47f * rotation, strokePaint);

        strokePaint.setColor(colors[1]);
        canvas.drawCircle(0, 0, radius * 0.37f * rotation, strokePaint);

        strokePaint.setColor(colors[3]);
        canvas.drawCircle(0, 0, radius * 0.27f * rotation, strokePaint);
        // Half the logo's side equals the innermost circle's radius times customLogoSize: radius
        // 100, rotation 1 and size 1 give a 54 px square.
        int imgSizeHalf = (int) (radius * 0.27f * rotation * customLogoSize);

        if(useCustomLogo && logoBitmap != null)
        {
            canvas.drawBitmap(logoBitmap, null, new RectF(-imgSizeHalf, -imgSizeHalf, imgSizeHalf, imgSizeHalf), bitmapPaint);
        }

        canvas.restore();
    }
}
