/*
 * Draws 18 vertical bars across the view, each centred on the vertical midline and sized from a
 * pair of adjacent input samples. The constructor registers the settings, and loadSettings copies
 * them into fields. drawBars converts the dp-based widths and padding to pixels every frame and
 * eases each bar's height toward its new target. A bar takes either a fixed colour or a hue that
 * steps across the row and brightens with height, and an optional wider border line can be drawn
 * underneath it.
 */
package app.visualizer.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import utils.MathUtils;

public class VerticalBarsEffect extends VisualizerBase
{
	private final float gain = 2.4f;
	private final int barCount = 18;
	private final float baseScale = 1f;
	private final float maxBarHeight = 15f;
	private final float startOffset = 0f;
	private final float maxBorderWidth = 12f;
	private float sensitivity;

	private float damping;
	private float barWidth;
	private float borderWidth;
	private float horizontalPadding;
	private int[] colors = new int[2];
	/**
	 * Holds smoothed heights between frames. It is sized by the base class's sampleCount, but only
	 * the first barCount entries are used.
	 */
	private float[] barHeights;
	private Paint barPaint;
	private Paint borderPaint;
	private int[] center = { 0, 0 };
	private boolean hueGradient;

	public VerticalBarsEffect(Context context)
	{
		super(context);

		this.barPaint = new Paint();
		this.barPaint.setAntiAlias(true);
		this.barPaint.setStrokeCap(Paint.Cap.ROUND);
		this.borderPaint = new Paint();
		this.borderPaint.setAntiAlias(true);
		this.borderPaint.setStrokeCap(Paint.Cap.ROUND);
		this.barHeights = new float[this.sampleCount];

		this.settings.addSettings(new FloatSetting("KEY_SENSITIVITY", "Sensitivity", 1.0f, 0.0f, 10.0f), 
						new FloatSetting("KEY_BAR_WIDTH", "Bar Width", 5f, 1f, 16f), 
						new FloatSetting("KEY_BORDER_WIDTH", "Border Width", 0.0f, 0.0f, 12.0f), 
						new ColorSetting("KEY_FILL_COLOR", "Set Fill Color", Color.CYAN), 
						new BooleanSetting("KEY_FILL_TYPE_BOOL", "Hue Gradient", true), 
						new ColorSetting("KEY_KEY_BORDER_COLOR", "Set Border Color", Color.WHITE), 
						new FloatSetting("DAMPING", "Damping", 0.68f, 0.5f, 0.95f), 
						new FloatSetting("SCALE", "Horizontal Padding", 0f, 0f, 300f)
						);

		this.settings.addDividerAfter("KEY_SENSITIVITY");
		this.settings.addDividerAfter("KEY_BORDER_WIDTH");
		this.settings.addDividerAfter("KEY_FILL_TYPE_BOOL");
		this.settings.addDividerAfter("KEY_KEY_BORDER_COLOR");

		loadSettings();
	}

	@Override
	protected int getSampleCount()
	{
		return 36;
	}

	@Override
	public String getName()
	{
		return "VerticalBars";
	}

	@Override
	public void loadSettings()
	{
		this.settings.loadPreferences();
		this.sensitivity = this.settings.findFloatSetting("KEY_SENSITIVITY").value;
		this.damping = this.settings.findFloatSetting("DAMPING").value;
		this.horizontalPadding = this.settings.findFloatSetting("SCALE").value;
		this.colors[0] = this.settings.findIntSetting("KEY_FILL_COLOR").value;
		this.colors[1] = this.settings.findIntSetting("KEY_KEY_BORDER_COLOR").value;
		this.barWidth = this.settings.findFloatSetting("KEY_BAR_WIDTH").value;
		this.borderWidth = this.settings.findFloatSetting("KEY_BORDER_WIDTH").value;
		this.hueGradient = this.settings.findBooleanSetting("KEY_FILL_TYPE_BOOL").value;
	}

	@Override
	public void drawBars(final int x, final int y, final int width, final int height, final Canvas canvas, final float[] data)
	{
		this.center[0] = (x + width / 2);
		this.center[1] = (y + height / 2);

		final DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();

		// Widths and padding are stored in dp and converted to pixels every frame.
		final float barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.barWidth, metrics);

		final float borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.borderWidth, metrics);

		final float horizontal_padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.horizontalPadding, metrics);

		// Caps the padding below half the width so that width - 2 × padding stays positive. At
		// width 1000 the cap is about 476 px, which leaves about 48 px for the bars.
		final float max_pad = width / 2.1f;
		final float clampedPadding = Math.min(horizontal_padding, max_pad);

		this.barPaint.setStrokeWidth(barWidth);

		// The border line is drawn first and is wider by borderWidth, so the bar drawn on top
		// leaves borderWidth/2 of border showing on each side. The round caps also carry the
		// border past both ends.
		this.borderPaint.setStrokeWidth(borderWidth + barWidth);
		this.borderPaint.setColor(this.colors[1]);

		// Divides the space into 19 slots for 18 bars, truncated to whole pixels. For example,
		// width 1000 with no padding gives a step of 52, placing bars at 52, 104, ..., 936 px past
		// x.
		final int width_step = (int) ((width - (clampedPadding*2f)) / (this.barCount + 1));

		for (int i = 0; i < this.barCount; i++)
		{
			// Bar i averages samples 2i and 2i+1, so data needs at least 36 values. Samples 10 and
			// 20 at sensitivity 1 give a target of 1 + 15 × 2.4 = 37, and silent input targets a
			// length of 1.
			this.barHeights[i] = MathUtils.lerp(this.barHeights[i], 1f + ((data[i * 2] + data[(i * 2) + 1])/2f) * gain * this.sensitivity, 1f - this.damping);

			float barX = x + clampedPadding + ((i + 1) * width_step);

			// This is true only when borderWidth is above zero.
			if ((borderWidth + barWidth) > barWidth)
			{
				
				canvas.drawLine(barX, this.center[1] - this.barHeights[i] / 2f, barX, this.center[1] + this.barHeights[i] / 2f, this.borderPaint);
			}

			if (this.hueGradient)
			{
				// The hue steps 20° per bar, from 0 to 340. The value 0.3 + height/100 makes
				// taller bars brighter; for example, height 37 gives 0.67.
				float hue = ((i * 1f / (this.barCount)) * 360f);
				int color = Color.HSVToColor(new float[] { hue, 1f, (0.3f + (this.barHeights[i] / 100f)) });
				this.barPaint.setColor(color);
			} else this.barPaint.setColor(this.colors[0]);

			// The line runs from centre - h/2 to centre + h/2, so each bar grows equally up and
			// down.
			canvas.drawLine(barX, this.center[1] - this.barHeights[i] / 2f, barX, this.center[1] + this.barHeights[i] / 2f, this.barPaint);
		}
	}
}
