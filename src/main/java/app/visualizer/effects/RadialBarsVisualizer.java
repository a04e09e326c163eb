/*
 * Draws a ring of bars around a translucent center disc, one bar per sample. Each bar's length is
 * smoothed toward a target built from its magnitude. When beat scaling is on, the disc and the
 * bars' starting radius grow with a smoothed sum of all magnitudes; otherwise a fixed scale of 1.6
 * is used. Bars take their color from a hue gradient or a single fill color, can have a wider
 * border line drawn beneath them, and can frame an optional logo. loadSettings copies stored
 * preferences into fields read by drawBars.
 */
package app.visualizer.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import utils.AssetBitmaps;
import utils.MathUtils;

import telvorix.visualplayer.activities.ImageManagerActivity;

public class RadialBarsVisualizer extends VisualizerBase {
    private Paint fillPaint, borderPaint, bitmapPaint;
    private final float lengthFactor = 0.15f, factorTwo = 2.0f, factorOne = 1.0f, factorNine = 9.0f, factorZero = 0.0f, factorTwelve = 12.0f;

    /**
     * Smoothed bar lengths in pixels, one per sample, kept between frames.
     */
    private float[] barHeights;
    /**
     * Index 0 is the single fill color, 1 the border color and 2 the center disc.
     */
    private int[] fillColors;

    private int innerRadius;
    /**
     * centerScale starts at 1 and is carried between frames only while beat scaling is on.
     */
    private float sensitivity, centerSensitivity, damping, centerDamping, centerScale = 1.0f, scale;
    private float barWidth, borderWidth;

    private int[] center = new int[] {0, 0};

    private Bitmap logoBitmap;
    private boolean useCustomLogo;
    private float customLogoSize;
    private boolean hueGradient;
    private boolean scaleToBeat;

    public RadialBarsVisualizer(Context context) {
        super(context);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setAntiAlias(true);

        barHeights = new float[sampleCount];
        fillColors = new int[3];

        // Registration must come before loadSettings, which reads .value from each looked-up
        // setting.
        settings.addSettings(
                new FloatSetting("KEY_SENSITIVITY", "Sensitivity", 1.0f, 0.0f, 10.0f),
                new FloatSetting("KEY_CENTER_SENSITIVITY", "Beat Sensitivity", 1.0f, 0.0f, 10.0f),
                new FloatSetting("KEY_BAR_WIDTH", "Bar Width", 5.0f, 1.0f, 10.0f),
                new FloatSetting("KEY_BORDER_WIDTH", "Border Width", 0.0f, 0.0f, 12.0f),
                new BooleanSetting("KEY_SCALE_TO_BEAT", "Scale to Beat", true),
                new ColorSetting("KEY_FILL_COLOR","Set Fill Color", Color.MAGENTA),
                new BooleanSetting("KEY_FILL_TYPE_BOOL", "Hue Gradient", true),
                new ColorSetting("KEY_KEY_BORDER_COLOR","Set Border Color", Color.WHITE),
                new ColorSetting("KEY_COL_3","Set Center Color", Color.rgb(40,40,40)),
                new ButtonSetting("LOGO", "Pick Custom Logo", "RadialBars_customlogo.png", new ImageManagerActivity.ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        // A null result only shows a toast; otherwise the logo is reloaded and, if
                        // the dialog is open, its show-logo checkbox is ticked.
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
                new FloatSetting("DAMPING", "Damping", 0.68f, 0.5f, 0.95f),
                new FloatSetting("CENTER_DAMPING", "Center Damping", 0.8f, 0.4f, 0.95f),
                new FloatSetting("SCALE", "Scale", 1f, 0.1f, 2.5f)
        );

        // The dialog shows a divider after each of these settings.
        settings.addDividerAfter("KEY_CENTER_SENSITIVITY");
        settings.addDividerAfter("KEY_BORDER_WIDTH");
        settings.addDividerAfter("KEY_SCALE_TO_BEAT");
        settings.addDividerAfter("KEY_FILL_TYPE_BOOL");
        settings.addDividerAfter("KEY_COL_3");
        settings.addDividerAfter("KEY_CUSTOM_LOGO_SIZE");

        loadSettings();
    }

    private void loadLogo() {
        // A null bitmap makes drawBars skip the logo.
        logoBitmap = AssetBitmaps.loadBitmap(context, "RadialBars_customlogo.png");
        if(logoBitmap != null)
            logoBitmap.setHasAlpha(true);
    }

    @Override
    protected int getSampleCount() {
        return 36;
    }

    @Override
    public String getName() {
        return "RadialBars";
    }

    @Override
    public void loadSettings() {
        // Loads stored values before the fields are filled from them.
        settings.loadPreferences();

        sensitivity = settings.findFloatSetting("KEY_SENSITIVITY").value;
        centerSensitivity = settings.findFloatSetting("KEY_CENTER_SENSITIVITY").value;
        scaleToBeat = settings.findBooleanSetting("KEY_SCALE_TO_BEAT").value;
        damping = settings.findFloatSetting("DAMPING").value;
        centerDamping = settings.findFloatSetting("CENTER_DAMPING").value;
        scale = settings.findFloatSetting("SCALE").value;

        fillColors[0] = settings.findIntSetting("KEY_FILL_COLOR").value;
        fillColors[1] = settings.findIntSetting("KEY_KEY_BORDER_COLOR").value;
        fillColors[2] = settings.findIntSetting("KEY_COL_3").value;

        // Widths are kept in dp here and converted to pixels on each frame.
        barWidth = settings.findFloatSetting("KEY_BAR_WIDTH").value;
        borderWidth = settings.findFloatSetting("KEY_BORDER_WIDTH").value;
        hueGradient = settings.findBooleanSetting("KEY_FILL_TYPE_BOOL").value;

        useCustomLogo = settings.findBooleanSetting("KEY_USE_CUSTOM_LOGO").value;
        customLogoSize = settings.findFloatSetting("KEY_CUSTOM_LOGO_SIZE").value;

        loadLogo();
    }

    @Override
    public void drawBars(int x, int y, int w, int h, Canvas canvas, float[] magnitudes) {
        center[0] = (w / 2) + x;
        center[1] = (h / 2) + y;

        // Balanced by the final restore, which undoes the optional scale.
        canvas.save();

        if(scale != 1f)
        {
            canvas.scale(scale, scale, center[0], center[1]);
        }

        // Fifteen percent of the shorter side: a 1080 x 1920 view gives 162.
        innerRadius = (int) (lengthFactor * Math.min(w, h));

        // Disabling this fixes centerScale at 1.6, which drops the smoothed value; turning it back
        // on resumes smoothing from 1.6.
        if(scaleToBeat) {
            float sum = 0;
            for (int i = 0; i < sampleCount; i++) {
                sum += magnitudes[i];
            }

            // Center Circle depends on all magnitudes
            centerScale = MathUtils.lerp(centerScale, sum / (sampleCount * 20) / 1.2f + 1, 1 - centerDamping);
        }
        else centerScale = 1.6f;

        fillPaint.setStrokeWidth(0);
        // setColor also sets alpha, so alpha is forced to about half after it, and the earlier
        // value is put back for the bars.
        fillPaint.setColor(fillColors[2]);
        int previousAlpha = fillPaint.getAlpha();
        fillPaint.setAlpha(127);
        canvas.drawCircle(center[0], center[1],  innerRadius * 0.67f * centerScale, fillPaint);
        fillPaint.setAlpha(previousAlpha);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Locals shadow the dp fields with pixel values: 5 dp on a density-2 screen becomes 10 px.
        float barWidth = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, this.barWidth, metrics);
        float borderWidth = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, this.borderWidth, metrics);

        fillPaint.setStrokeWidth(barWidth);
        // The border line is wider than the bar by borderWidth, so borderWidth / 2 of it shows on
        // each side of the fill.
        borderPaint.setStrokeWidth(barWidth + borderWidth);
        borderPaint.setColor(fillColors[1]);

        float hueFraction;

        for (int i = 0; i < sampleCount; i++) {
            // Target length is magnitude * 2 * sensitivity * innerRadius / 160: magnitude 50,
            // sensitivity 1 and innerRadius 160 give 100 px, reached at weight 1 - damping.
            barHeights[i] = MathUtils.lerp(barHeights[i], magnitudes[i] * factorTwo * sensitivity * (innerRadius / 160f), 1 - damping);

            if(hueGradient) {
                // Hue runs around the full circle once: with 36 bars each step is 10°, and bar 0
                // is at hue 0.
                hueFraction = i * factorOne / sampleCount;
                fillPaint.setColor(Color.HSVToColor(new float[]{hueFraction * 360f, factorOne, factorOne}));
            }
            else fillPaint.setColor(fillColors[0]);

            canvas.save();
            canvas.translate(center[0], center[1]);
            // Every bar is drawn pointing up, toward negative y, and the rotation places it; the
            // -180° offset puts bar 0 pointing down.
            canvas.rotate(i * 360f / sampleCount - 180f);

            // Drawn before the fill so the fill covers its middle, leaving only the edges visible.
            if (borderWidth > 0)
                canvas.drawLine(factorZero, -innerRadius * centerScale, factorZero, -innerRadius * centerScale - barHeights[i] - factorOne, borderPaint);

            // Bars start at innerRadius * centerScale, outside the disc, whose radius is 0.67 of
            // that. The extra 1 px keeps a zero-length bar visible as a dot with the round cap.
            canvas.drawLine(factorZero, -innerRadius * centerScale, factorZero, -innerRadius * centerScale - barHeights[i] - factorOne, fillPaint);
            canvas.restore();
        }

        // Half the logo's side equals the disc radius times customLogoSize; coordinates are
        // absolute because this method never translates.
        int imgSizeHalf = (int) (innerRadius * 0.67f * centerScale * customLogoSize);
        if(useCustomLogo && logoBitmap != null)
        {
            canvas.drawBitmap(logoBitmap, null, new RectF(center[0] - imgSizeHalf, center[1] - imgSizeHalf, center[0] + imgSizeHalf, center[1] + imgSizeHalf), bitmapPaint);
        }

        // Undoes the optional scale so the caller's canvas state is unchanged.
        canvas.restore();
    }
}
