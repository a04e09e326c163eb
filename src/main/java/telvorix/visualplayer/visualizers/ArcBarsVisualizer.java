/*
 * Draws an audio spectrum as nine nested elliptical arcs, each mirrored on the right and left of a
 * canvas region, with each arc's sweep angle growing with the average loudness of four FFT bins.
 * The constructor resets fields through loadDefaults, builds the stroke paints, then overlays
 * saved values via loadFromPrefs, which needs the colors array that loadDefaults allocates. render
 * is called once per frame and keeps the smoothed per-arc values in magnitudes between calls.
 * showSettingsDialog edits copies of the settings and writes them back and persists them only when
 * Done or the revert button is pressed.
 */
package telvorix.visualplayer.visualizers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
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

public class ArcBarsVisualizer extends BaseVisualizer {
    public static final String
            TAG = "ArcBars";
    /**
     * The stored strings, not the constant names, identify saved values, so changing a string
     * drops previously saved settings.
     */
    public static final String
            KEY_SENSITIVITY = TAG + "_KEY_SENSITIVITY",
            KEY_BAR_WIDTH = TAG + "_KEY_BAR_WIDTH",
            KEY_BORDER_WIDTH = TAG + "_KEY_BORDER_WIDTH",
            KEY_FILL_TYPE = TAG + "_KEY_FILL_TYPE",
            KEY_FILL_COLOR = TAG + "_KEY_FILL_COLOR",
            KEY_BORDER_COLOR = TAG + "_KEY_KEY_BORDER_COLOR";
    
    /**
     * Slider mapping bounds in dp, set by loadDefaults and shared by every instance because they
     * are static.
     */
    private static float minDpBarWidth, dpBarWidthRange;
    private static float minDpBorderWidth, dpBorderWidthRange;
    
    private final int streaksCount = 9;
    private float multiplier = 1.9f;
    
    private float sensitivity = 1f;
    private float dpBarWidth = 4;
    private float dpBorderWidth = 0;
    /**
     * 0 selects the per-arc hue gradient and 1 the single fill color; any other value leaves the
     * paint color as it was.
     */
    private int fillType;
    /**
     * Index 0 is the fill color used when fillType is 1, and index 1 is the border color.
     */
    private int[] colors;
    
    private Paint paint, borderPaint;
    private Context context;
    private int[] center = { 0, 0 };
    /**
     * One smoothed sweep angle in degrees per arc, carried across frames; index 0 is the outermost
     * arc.
     */
    private float[] magnitudes;
    
    public ArcBarsVisualizer(Context c) {
        context = c;
        
        loadDefaults();
        
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setStyle(Paint.Style.STROKE);
        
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
        dpBarWidth = 4;
        minDpBarWidth = 1;
        dpBarWidthRange = 7;
        dpBorderWidth = 0;
        minDpBorderWidth = 0;
        dpBorderWidthRange = 12;
        fillType = 0;
        colors = new int[] { Color.CYAN, Color.WHITE };
    }
    
    @Override
    public void loadFromPrefs() {
        // Each current field value is passed as the fallback, so a missing key keeps the default.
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
        editor.putFloat(KEY_SENSITIVITY, sensitivity);
        editor.putFloat(KEY_BAR_WIDTH, dpBarWidth);
        editor.putFloat(KEY_BORDER_WIDTH, dpBorderWidth);
        editor.putInt(KEY_FILL_TYPE, fillType);
        editor.putInt(KEY_FILL_COLOR, colors[0]);
        editor.putInt(KEY_BORDER_COLOR, colors[1]);
        editor.apply();
    }
    
    @Override
    public void render(int x0, int y0, int width, int height, Canvas canvas, byte[] fft, byte[] waveform) {
        center[0] = width / 2 + x0;
        center[1] = height / 2 + y0;
        
        // Clears the whole canvas to transparent so the previous frame's arcs do not remain.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpBarWidth, dm);
        float borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpBorderWidth, dm);
        paint.setStrokeWidth(barWidth);
        // The border stroke is the bar width plus the border width and is drawn underneath, so
        // half the border width shows on each side of the bar.
        borderPaint.setStrokeWidth(barWidth + borderWidth);
        borderPaint.setColor(colors[1]);
        
        // For a region 700 px wide, margine is 50 and overShot is 600 / 17 = 35, so each inner
        // arc's box is 35 px narrower per side and the innermost box is 600 - 2*8*35 = 40 px wide.
        int margine = width / 14;
        int overShot = (width - margine * 2) / (streaksCount * 2 - 1);
        
        byte rfkS[] = new byte[4];
        byte ifkS[] = new byte[4];
        
        // Arc i reads complex bins 4*(8 - i) to 4*(8 - i) + 3, so the outermost arc shows bins 32
        // to 35 and the innermost shows bins 0 to 3; fft must hold at least 72 bytes.
        for (int i = 0; i < streaksCount; i++) {
            float magnitude = 0;
            
            // average magnitude of 4 complex FFT bins per streak
            for (int x = 0; x < 4; x++) {
                // Real and imaginary parts are interleaved signed bytes multiplied as ints, so
                // each modulus is at most about 181.
                rfkS[x] = fft[2 * (streaksCount - 1 - i) * 4 + x * 2];
                ifkS[x] = fft[2 * (streaksCount - 1 - i) * 4 + x * 2 + 1];
                magnitude += Math.sqrt(rfkS[x] * rfkS[x] + ifkS[x] * ifkS[x]);
            }
            magnitude /= 4;
            // The target sweep is multiplier * average * sensitivity + 1 degrees, so silence still
            // gives a 1 degree sliver; an average of 20 at sensitivity 1 gives a target of 39. The
            // previous value and the factor 0.34 go to Utils.lerp to ease changes between frames.
            magnitudes[i] = Utils.lerp(magnitudes[i], multiplier * magnitude * sensitivity + 1, 0.34f);
            
            // The horizontal extent shrinks by i * overShot per side, while the vertical
            // half-extent is half the smaller of width and height, less margine.
            RectF oval = new RectF(center[0] - width / 2 + margine + i * overShot,
                    center[1] - Math.min(height, width) / 2 + margine,
                    center[0] + width / 2 - margine - i * overShot,
                    center[1] + Math.min(height, width) / 2 - margine
            );
            
            // This is true only when borderWidth is positive, so a zero border skips the two extra
            // arcs.
            if (borderWidth + barWidth > barWidth) {
                // Each arc is centered on its angle by starting at -m/2 and sweeping m; a sweep of
                // 40 spans -20 to 20 degrees on the right and 160 to 200 degrees on the left.
                // Border arcs are drawn first so the fill paints over them.
                canvas.drawArc(oval, -magnitudes[i] / 2, magnitudes[i], false, borderPaint);
                canvas.drawArc(oval, 180 - magnitudes[i] / 2, magnitudes[i], false, borderPaint);
            }
            
            if (fillType == 0) {
                // Hue runs from 320 degrees (8/9 of 360) on the outermost arc down to 0 on the
                // innermost; brightness is magnitude / 100 + 0.3, so a 40 degree sweep gives 0.7.
                float hue = (streaksCount - 1 - i) * 1.0f / streaksCount;
                paint.setColor(Color.HSVToColor(new float[] { hue * 360, 1, magnitudes[i] / 100 + .3f }));
            } else if (fillType == 1) {
                paint.setColor(colors[0]);
            }
            
            canvas.drawArc(oval, -magnitudes[i] / 2, magnitudes[i], false, paint);
            canvas.drawArc(oval, 180 - magnitudes[i] / 2, magnitudes[i], false, paint);
            
        }
    }
    
    @Override
    public void showSettingsDialog(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogSettings = inflater.inflate(R.layout.dialog_vizsettings_verticalbars, null);
        
        // The pickers write into this copy, so colors change only on Done and Cancel discards the
        // picks.
        final int[] selectedColors = new int[colors.length];
        System.arraycopy(colors, 0, selectedColors, 0, colors.length);
        final SeekBar seekBarSens = (SeekBar) dialogSettings.findViewById(R.id.dialog_vizsettings_sensitivity);
        // Sensitivity maps at 10 progress steps per unit, so the default 1.0 shows as 10.
        seekBarSens.setProgress((int) (sensitivity * 10));
        
        final SeekBar seekBarBarW = (SeekBar) dialogSettings.findViewById(R.id.dialog_vizsettings_barwidth);
        // Widths map linearly onto 0 to 100 across their ranges: the default 4 dp bar shows as (4
        // - 1) / 7 * 100 = 42 after truncation, which Done turns back into 3.94 dp.
        seekBarBarW.setProgress((int) ((dpBarWidth - minDpBarWidth) / dpBarWidthRange * 100));
        final SeekBar seekBarBorderWidth = (SeekBar) dialogSettings.findViewById(R.id.dialog_vizsettings_borderwidth);
        seekBarBorderWidth.setProgress((int) ((dpBorderWidth - minDpBorderWidth) / dpBorderWidthRange * 100));
        
        final CheckBox checkBoxHueGradient = (CheckBox) dialogSettings.findViewById(R.id.dialog_vizsettings_huegradient);
        checkBoxHueGradient.setChecked(fillType == 0);
        final Button setFillColButton = (Button) dialogSettings.findViewById(R.id.dialog_vizsettings_setcol0);
        setFillColButton.setEnabled(!checkBoxHueGradient.isChecked());
        
        checkBoxHueGradient.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFillColButton.setEnabled(!isChecked);
            }
        });
        
        setFillColButton.setOnClickListener(new View.OnClickListener() {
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
        
        View buttonColSelection = dialogSettings.findViewById(R.id.dialog_vizsettings_setcol1);
        buttonColSelection.setOnClickListener(new View.OnClickListener() {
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
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Visualizer Settings")
                .setView(dialogSettings)
                .setNegativeButton("Cancel", null)
                .setPositiveButton(
                        "Done", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sensitivity = seekBarSens.getProgress() / 10f;
                                dpBarWidth = seekBarBarW.getProgress() / 100f * dpBarWidthRange + minDpBarWidth;
                                dpBorderWidth = seekBarBorderWidth.getProgress() / 100f * dpBorderWidthRange + minDpBorderWidth;
                                System.arraycopy(selectedColors, 0, colors, 0, colors.length);
                                // A checked hue gradient stores 0; otherwise 1, so the picked fill
                                // color is used.
                                if (checkBoxHueGradient.isChecked()) {
                                    fillType = 0;
                                } else {
                                    fillType = 1;
                                }
                                saveToPrefs();
                            }
                        }
                );
        
        final AlertDialog dialog = builder.create();
        
        View buttonRevertToDefaults = dialogSettings.findViewById(R.id.dialog_vizsettings_reverttodefaults);
        buttonRevertToDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This resets and persists the defaults at once without going through Done, and
                // discards any pending picks in selectedColors.
                loadDefaults();
                saveToPrefs();
                dialog.dismiss();
            }
        });
        
        dialog.show();
    }
}
