/*
 * Draws 18 vertical bars in two mirrored rows. One row rises from a baseline below the region's
 * vertical midpoint and the other hangs from a baseline the same distance above it, so the bars of
 * each pair grow toward the middle. Each bar pair's length comes from the same FFT reading and
 * per-bar smoothing used by render. Settings are sensitivity, bar and border width in dp, fill
 * mode and two colors. loadDefaults seeds them and loadFromPrefs overrides them from
 * App.sharedPreferences; the settings dialog changes them and stores them with saveToPrefs.
 */
package telvorix.visualplayer.visualizers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import telvorix.visualplayer.data.Utils;
import telvorix.visualplayer.dialogs.HSVColorPicker;

/**
 * Similar to vertical bars, but instead of having an imaginary center point, all streaks are grounded on two hidden
 * lines above and below the center.
 */
public class VerticalGroundedBarsVisualizer extends BaseVisualizer {

    /**
     * TAG is the prefix of every preference key below, so these settings are stored under names of
     * their own.
     */
    public static final String TAG = "VerticalGroundedBars";

    /**
     * Float setting that the dialog edits in steps of 0.1.
     */
    public static final String KEY_SENSITIVITY = TAG + "_KEY_SENSITIVITY";

    /**
     * Width of bars in dp.
     */
    public static final String KEY_BAR_WIDTH = TAG + "_KEY_BAR_WIDTH";

    /**
     * Width of border around the bars in dp.
     */
    public static final String KEY_BORDER_WIDTH = TAG + "_KEY_BORDER_WIDTH";

    /**
     * Fill type: 0 for a hue gradient, 1 for the color stored under {@link #KEY_FILL_COLOR}.
     */
    public static final String KEY_FILL_TYPE = TAG + "_KEY_FILL_TYPE";

    /**
     * Fill colors of one streak. Only used if {@link #KEY_FILL_TYPE} is set to 1.
     */
    public static final String KEY_FILL_COLOR = TAG + "_KEY_FILL_COLOR";

    /**
     * Border colors of one streak, if {@link #dpBorderWidth} <= 0, this value is not used.
     */
    public static final String KEY_BORDER_COLOR = TAG + "_KEY_KEY_BORDER_COLOR";

    /**
     * borderPaint draws each bar first with a stroke wider by the border width; paint then draws
     * the fill on top, so only the border's rim remains visible.
     */
    private Paint paint;
    private Paint borderPaint;
    /**
     * Number of bars. render reads 4 FFT bytes per bar, so fft must hold at least 72 bytes.
     */
    private int streaksCount = 18;
    /**
     * Constant gain applied together with sensitivity to every bar.
     */
    private float multiplier = 2.5f;
    private float sensitivity = 1f;
    private int[] center = new int[]{0, 0};
    /**
     * Smoothed bar lengths in pixels, one per bar, carried from frame to frame; each frame draws
     * half of the value per row.
     */
    private float[] magnitudes;
    private float dpBarWidth, dpBorderWidth;
    private int fillType;
    private int[] colors;
    private Context context;

    /**
     * Static fields, shared by all instances of this class and set in loadDefaults. The dialog
     * uses them to map progress / 100 to a width: bar width runs from 1 to 16 dp, border width
     * from 0 to 12 dp.
     */
    private static float minDpBarWidth, dpBarWidthRange;
    private static float minDpBorderWidth, dpBorderWidthRange;

    public VerticalGroundedBarsVisualizer(Context context) {
        this.context = context;

        // Has to come before loadFromPrefs, which stores into the colors array allocated here and
        // uses these values as fallbacks.
        loadDefaults();

        paint = new Paint();
        paint.setAntiAlias(true);
        // Square caps extend each line by half its stroke width past both end points, so each bar
        // starts that far beyond its baseline.
        paint.setStrokeCap(Paint.Cap.SQUARE);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeCap(Paint.Cap.SQUARE);

        magnitudes = new float[streaksCount];

        loadFromPrefs();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void loadDefaults() {
        sensitivity = 1f;

        dpBarWidth = 5f;
        minDpBarWidth = 1f;
        dpBarWidthRange = 15f;

        dpBorderWidth = 0f;
        minDpBorderWidth = 0f;
        dpBorderWidthRange = 12f;

        fillType = 0; /* Hue gradient */

        // Index 0 is the single fill color and index 1 the border color; the dialog and
        // preferences use the same two indices.
        colors = new int[]{Color.rgb(255, 128, 0), Color.WHITE};
    }

    @Override
    public void loadFromPrefs() {
        // Each getter falls back to the field's current value, which keeps the default when the
        // key is absent.
        sensitivity = App.sharedPreferences.getFloat(KEY_SENSITIVITY, sensitivity);

        dpBarWidth = App.sharedPreferences.getFloat(KEY_BAR_WIDTH, dpBarWidth);
        dpBorderWidth = App.sharedPreferences.getFloat(KEY_BORDER_WIDTH, dpBorderWidth);

        fillType = App.sharedPreferences.getInt(KEY_FILL_TYPE, fillType);
        colors[0] = App.sharedPreferences.getInt(KEY_FILL_COLOR, colors[0]);
        colors[1] = App.sharedPreferences.getInt(KEY_BORDER_COLOR, colors[1]);
    }

    @Override
    protected void saveToPrefs() {
        SharedPreferences.Editor editor = App.sharedPreferences.edit();

        editor.putFloat(KEY_BAR_WIDTH, dpBarWidth);

        editor.putFloat(KEY_SENSITIVITY, sensitivity);

        editor.putFloat(KEY_BORDER_WIDTH, dpBorderWidth);

        editor.putInt(KEY_FILL_TYPE, fillType);
        editor.putInt(KEY_FILL_COLOR, colors[0]);
        editor.putInt(KEY_BORDER_COLOR, colors[1]);

        // apply commits to memory right away and to disk in the background.
        editor.apply();
    }

    @Override
    public void render(int x, int y, int w, int h, Canvas canvas, byte[] fft, byte[] wf) {
        center[0] = w / 2 + x;
        center[1] = h / 2 + y;

        // Wipes the whole clip to transparent before drawing, so nothing from the previous frame
        // stays behind.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // dp to pixel conversion happens on every frame; for example, 5 dp at density 2 gives 10
        // px.
        float barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpBarWidth, metrics);
        float borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpBorderWidth, metrics);

        paint.setStrokeWidth(barWidth);
        borderPaint.setStrokeWidth(barWidth + borderWidth);
        borderPaint.setColor(colors[1]);

        // Spacing for 18 bars across 19 equal gaps; for example, w = 950 gives 50, so the bars sit
        // at x = 50, 100, up to 900.
        int diff = w / (streaksCount + 1);

        for (int i = 0; i < streaksCount; i++) {
            // Each streak gets four elements from the FFT array:
            // a real and an imaginary part of two samples.
            // Each sample is put together in a complex form. sqrt(r^2 + j^2)
            // Here we put the two samples together.
            byte r1 = fft[4 * i];
            byte j1 = fft[4 * i + 1];
            byte r2 = fft[4 * i + 2];
            byte j2 = fft[4 * i + 3];
            // The byte parts are signed, so each complex magnitude is at most about 181; (3, 4)
            // gives 5 and (6, 8) gives 10.
            double mag1 = Math.sqrt((r1 * r1) + (j1 * j1));
            double mag2 = Math.sqrt((r2 * r2) + (j2 * j2));
            // Mean magnitude times the gain, plus 1; (5 + 10) / 2 * 2.5 * 1 + 1 = 19.75, so
            // silence still gives length 1.
            float mag = (float) (mag1 + mag2) / 2f * multiplier * sensitivity + 1f;
            // The previous stored length, the new value and 0.32 go through Utils.lerp. The result
            // is stored back, so each frame's length builds on the last.
            magnitudes[i] = Utils.lerp(magnitudes[i], mag, 0.32f);

            // Distance of the two ground lines from the center
            int subtr = (int) (h / 2.5);

            // The two baselines sit subtr = (int) (h / 2.5) from the middle. With h = 500 and y =
            // 0 this gives center 250 and subtr 200, so the baselines are at 450 and 50. The
            // border lines are drawn only for a positive border width, and they go first so the
            // fill can cover them.
            if (borderWidth + barWidth > barWidth) {
                canvas.drawLine(
                        diff * (i + 1),
                        center[1] + subtr,
                        diff * (i + 1),
                        center[1] + subtr - magnitudes[i] / 2,
                        borderPaint
                );
                canvas.drawLine(
                        diff * (i + 1),
                        center[1] - subtr,
                        diff * (i + 1),
                        center[1] - subtr + magnitudes[i] / 2,
                        borderPaint
                );
            }

            // Any fillType other than 0 or 1 leaves paint with its previous color.
            if (fillType == 0) {
                // Hue steps by 20 degrees per bar, from 0 up to 340. Brightness is length / 100 +
                // 0.3; a length of 19.75 gives about 0.5.
                float hue = i * 1f / streaksCount;

                int color = Color.HSVToColor(new float[]{360f * hue, 1f, magnitudes[i] / 100f + .3f});

                paint.setColor(color);
            } else if (fillType == 1) {
                paint.setColor(colors[0]);
            }

            // Lower bar: it starts at center[1] + subtr and extends upward by half the smoothed
            // length. In the example above, a length of 40 draws from 450 up to 430.
            canvas.drawLine(
                    diff * (i + 1),
                    center[1] + subtr,
                    diff * (i + 1),
                    center[1] + subtr - magnitudes[i] / 2,
                    paint
            );
            // Upper bar: the mirror image, running from center[1] - subtr downward; the same
            // example draws from 50 down to 70.
            canvas.drawLine(
                    diff * (i + 1),
                    center[1] - subtr,
                    diff * (i + 1),
                    center[1] - subtr + magnitudes[i] / 2,
                    paint
            );
        }
    }

    @Override
    public void showSettingsDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_vizsettings_verticalbars, null);

        // The dialog works on this copy of the colors. Only Done copies it back, so Cancel leaves
        // the live colors untouched.
        final int[] selectedColors = new int[colors.length];
        System.arraycopy(colors, 0, selectedColors, 0, colors.length);

        final SeekBar sensitivitySeekBar = (SeekBar) view.findViewById(R.id.dialog_vizsettings_sensitivity);
        // Sensitivity 1.0 shows as progress 10; Done divides the progress by 10 again.
        sensitivitySeekBar.setProgress((int) (sensitivity * 10f));

        final SeekBar barWidthSeekBar = (SeekBar) view.findViewById(R.id.dialog_vizsettings_barwidth);
        // Truncated inverse of the Done mapping. The default 5 dp gives (5 - 1) / 15 * 100 = 26,
        // and Done maps that back to 4.9 dp.
        barWidthSeekBar.setProgress((int) ((dpBarWidth - minDpBarWidth) / dpBarWidthRange * 100));

        final SeekBar borderWidthSeekBar = (SeekBar) view.findViewById(R.id.dialog_vizsettings_borderwidth);
        borderWidthSeekBar.setProgress((int) ((dpBorderWidth - minDpBorderWidth) / dpBorderWidthRange * 100));

        final CheckBox hueGradientCheckBox = (CheckBox) view.findViewById(R.id.dialog_vizsettings_huegradient);
        hueGradientCheckBox.setChecked(this.fillType == 0);

        final Button setFillColButton = (Button) view.findViewById(R.id.dialog_vizsettings_setcol0);
        // The fill color button is enabled only while the hue gradient box is unchecked, now and
        // on every later toggle, because the single color is used only in that mode.
        setFillColButton.setEnabled(!hueGradientCheckBox.isChecked());
        hueGradientCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFillColButton.setEnabled(!isChecked);
            }
        });

        setFillColButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker on the pending fill color and writes the choice into
                // selectedColors only.
                new HSVColorPicker(context, selectedColors[0])
                        .setOnColorSelectedListener(new HSVColorPicker.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                selectedColors[0] = color;
                            }
                        }).show();
            }
        });

        View setBorderColButton = view.findViewById(R.id.dialog_vizsettings_setcol1);
        setBorderColButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new HSVColorPicker(context, selectedColors[1])
                        .setOnColorSelectedListener(new HSVColorPicker.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                selectedColors[1] = color;
                            }
                        }).show();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Visualizer Settings");
        builder.setView(view);
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Done reads every control, copies the pending colors, sets fillType from the
                // check box and then persists everything. render uses the new values from its next
                // call.
                VerticalGroundedBarsVisualizer.this.sensitivity = sensitivitySeekBar.getProgress() / 10f;
                VerticalGroundedBarsVisualizer.this.dpBarWidth = ((float) barWidthSeekBar.getProgress()) / 100f * dpBarWidthRange + minDpBarWidth;
                VerticalGroundedBarsVisualizer.this.dpBorderWidth = ((float) borderWidthSeekBar.getProgress()) / 100f * dpBorderWidthRange + minDpBorderWidth;

                System.arraycopy(selectedColors, 0, colors, 0, colors.length);

                if (hueGradientCheckBox.isChecked()) {
                    VerticalGroundedBarsVisualizer.this.fillType = 0;
                } else {
                    VerticalGroundedBarsVisualizer.this.fillType = 1;
                }

                saveToPrefs();
            }
        });

        final AlertDialog dialog = builder.create();
        // Revert restores every default, saves it, and dismisses the dialog without applying
        // anything set in the controls.
        view.findViewById(R.id.dialog_vizsettings_reverttodefaults).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDefaults();
                saveToPrefs();
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
