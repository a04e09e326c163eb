/*
 * Draws nine concentric pairs of arcs, mirrored left and right of the view's centre, whose angular
 * length follows averaged spectrum bands. The base constructor creates the settings manager and
 * sets sampleCount from getSampleCount. This constructor then registers its settings and loads
 * them, and loadSettings copies their values into fields again after every save. Each drawBars
 * call smooths every bar against its height from the previous frame, which stays in heights across
 * calls.
 */
package app.visualizer.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import utils.MathUtils;

public class ArcBarsRenderer extends VisualizerBase {

  private final float gain = 1.9f;
  private final int groupSize = 4;
  private final int barCount = 9;
  private final float minValue = 1f;
  private final float maxValue = 7f;
  private final float minDecay = 0f;
  private final float maxBorder = 12f;

  private float sensitivity;
  private float damping;
  private float borderWidth;
  private float barWidth;
  private float scale;
  private int[] colors = new int[2];
  private int[] center = new int[] {0, 0};
  private Paint fillPaint;
  private Paint borderPaint;
  private boolean hueGradient;
  private float[] heights;

  public ArcBarsRenderer(Context context) {
    super(context);

    fillPaint = new Paint();
    fillPaint.setAntiAlias(true);
    fillPaint.setStrokeCap(Paint.Cap.ROUND);
    fillPaint.setStyle(Paint.Style.STROKE);

    borderPaint = new Paint();
    borderPaint.setAntiAlias(true);
    borderPaint.setStrokeCap(Paint.Cap.ROUND);
    borderPaint.setStyle(Paint.Style.STROKE);

    // sampleCount is already 36 here, because the base constructor reads getSampleCount before
    // this body runs.
    heights = new float[sampleCount];

    settings.addSettings(
        new FloatSetting("KEY_SENSITIVITY", "Sensitivity", 1f, 0f, 10f),
        new FloatSetting("KEY_BAR_WIDTH", "Bar Width", 4f, 1f, 8f),
        new FloatSetting("KEY_BORDER_WIDTH", "Border Width", 0f, 0f, 12f),
        new ColorSetting("KEY_FILL_COLOR", "Set Fill Color", Color.YELLOW),
        new BooleanSetting("KEY_FILL_TYPE_BOOL", "Hue Gradient", true),
        new ColorSetting("KEY_KEY_BORDER_COLOR", "Set Border Color", Color.WHITE),
        new FloatSetting("DAMPING", "Damping", 0.66f, 0.5f, 0.95f),
        new FloatSetting("SCALE", "Scale", 1f, 0.1f, 5f)
      );

    // Each divider index is resolved from its key at call time, so these calls must follow
    // addSettings.
    settings.addDividerAfter("KEY_SENSITIVITY");
    settings.addDividerAfter("KEY_BORDER_WIDTH");
    settings.addDividerAfter("KEY_FILL_TYPE_BOOL");
    settings.addDividerAfter("KEY_KEY_BORDER_COLOR");

    loadSettings();
  }

  @Override
  protected int getSampleCount() {
    return 36;
  }

  @Override
  public String getName() {
    return "ArcBars";
  }

  @Override
  public void loadSettings() {
    settings.loadPreferences();
    sensitivity = settings.findFloatSetting("KEY_SENSITIVITY").value;
    damping = settings.findFloatSetting("DAMPING").value;
    scale = settings.findFloatSetting("SCALE").value;
    colors[0] = settings.findIntSetting("KEY_FILL_COLOR").value;
    colors[1] = settings.findIntSetting("KEY_KEY_BORDER_COLOR").value;
    barWidth = settings.findFloatSetting("KEY_BAR_WIDTH").value;
    borderWidth = settings.findFloatSetting("KEY_BORDER_WIDTH").value;
    hueGradient = settings.findBooleanSetting("KEY_FILL_TYPE_BOOL").value;
  }

  @Override
  public void drawBars(int x, int y, int w, int h, Canvas c, float[] magnitudes) {
    float measuredHeight;
    float sweep;
    int i;
    int j;
    int leftStart;

    center[0] = x + w/2;
    center[1] = y + h/2;

    c.save();
    // Scaling is about the view centre; c.restore at the end undoes it, so later drawing on the
    // canvas is unaffected.
    if (scale != 1) {
      c.scale(scale, scale, center[0], center[1]);
    }

    DisplayMetrics metrics = context.getResources().getDisplayMetrics();

    // Widths are stored in dp, and applyDimension multiplies them by the screen density: 4 dp at
    // density 2 gives 8 px.
    float pxBarWidth = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        barWidth,
        metrics
    );

    float pxBorderWidth = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        borderWidth,
        metrics
    );

    fillPaint.setStrokeWidth(pxBarWidth);
    // The border stroke is the bar width plus the border width and is drawn before the fill, so
    // borderWidth/2 of it shows on each side of a bar.
    borderPaint.setStrokeWidth(pxBorderWidth + pxBarWidth);
    borderPaint.setColor(colors[1]);

    // For w = 1400, padding is 100 and offset is 1200/17 = 70, so bar i is inset 70·i px on each
    // side; 17 is 2·9−1.
    int padding = w / 14;
    int offset = (w-padding*2) / (barCount*2 - 1);

    for (i = 0; i < barCount; ++i) {
      measuredHeight = 0f;
      for (j = 0; j < groupSize; ++j) {
        // Bar 0 averages bands 32–35 and bar 8 averages bands 0–3, so the outermost arc shows the
        // highest bands.
        measuredHeight += magnitudes[4*(8-i)+j];
      }

      // The result is the sweep in degrees: an average of 10 at sensitivity 1 gives 10·1.9 + 1 =
      // 20.
      measuredHeight = (measuredHeight / groupSize) * gain * sensitivity + 1;
      // 1-damping is passed as the blend factor, so over the Damping range 0.5–0.95 it lies
      // between 0.5 and 0.05.
      sweep = MathUtils.lerp(heights[i], measuredHeight, 1f-damping);

      heights[i] = sweep;
      leftStart = i * offset;
      sweep = heights[i];

      // Only the horizontal extent shrinks with i; the vertical extent stays min(h, w)/2 − padding
      // about the centre, so inner bars lie on narrower ovals.
      RectF arcArea = new RectF(
          center[0]-w/2 + padding + leftStart,
          center[1]-Math.min(h, w)/2 + padding,
          center[0]+w/2 - padding - leftStart,
          center[1]+Math.min(h, w)/2 - padding
      );

      // True only when pxBorderWidth > 0, so with the default border of 0 no border arcs are
      // drawn.
      if (pxBorderWidth+pxBarWidth > pxBarWidth) {
        c.drawArc(arcArea, -sweep/2f, sweep, false, borderPaint);
        c.drawArc(arcArea, 180f - sweep/2f, sweep, false, borderPaint);
      }

      if (hueGradient) {
        // Hue falls from 320° for bar 0 to 0° for bar 8, and brightness rises with height: a
        // height of 20 gives 0.5.
        fillPaint.setColor(
            Color.HSVToColor(
                new float[] {
                    (8 - i) * 1f / barCount * 360f, 1, (heights[i] / 100f) + 0.3f
                }
            )
        );
      } else {
        fillPaint.setColor(colors[0]);
      }

      c.drawArc(arcArea, -sweep/2f, sweep, false, fillPaint);
      c.drawArc(arcArea, 180f - sweep/2f, sweep, false, fillPaint);
    }

    c.restore();
  }
}
