/*
 * Draws an audio-driven shape made of three parts: a smoothed closed curve around the view centre
 * that is mirrored left to right, three filled discs that pulse with the average level, and an
 * optional logo bitmap on top. The constructor registers the settings, including a button whose
 * callback reloads the logo, and then calls loadSettings, which copies the stored values into the
 * fields that drawBars reads. drawBars keeps the per-point radii and the centre pulse between
 * frames, so the shape eases toward new input instead of jumping to it.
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

public class SmoothCircleEffect extends VisualizerBase
{
	/**
	 * Only the first 19 of the 36 points come from input, one per 10° step over a half turn, and
	 * the rest are mirrored. So data must hold at least 19 values, and only smoothedLevels[0..18]
	 * ever change.
	 */
	private final int dataPointCount = 19;
	private final float signalGain = 0.9f;
	private float sensitivity = 1f;
	private float centerSensitivity = 1f;

	private float damping;
	private float centerDamping;
	private float scale;
	/**
	 * Index 0 colours the curve and index 3 the inner disc. Index 2 (Set Color 1) fills the outer
	 * disc and index 1 (Set Color 2) the middle one.
	 */
	private int[] colors = new int[4];
	/**
	 * Holds a radius per point across frames. It starts at 0 and is pulled each frame toward the
	 * base radius plus the signal.
	 */
	private float[] smoothedLevels;
	private PolarPoint[] points;
	private Paint strokePaint;
	/**
	 * Multiplies the disc and logo sizes, where 1 is the resting size.
	 */
	private float centerPulse = 1f;
	private int radius;
	private int[] center = { 0, 0 };
	private int[] origin = { 0, 0 };

	private Bitmap logoBitmap;
	private android.graphics.Paint logoPaint;
	private boolean useCustomLogo;
	private float customLogoSize;

	
	public SmoothCircleEffect(Context context)
	{
		super(context);

		this.strokePaint = new Paint();
		this.strokePaint.setAntiAlias(true);
		this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
		this.strokePaint.setStrokeJoin(Paint.Join.ROUND);

		this.smoothedLevels = new float[36];

		this.points = new PolarPoint[smoothedLevels.length];
		for (int i = 0; i < points.length; i++)
			points[i] = new PolarPoint();

		this.logoPaint = new android.graphics.Paint();
		this.logoPaint.setFilterBitmap(true);
		this.logoPaint.setAntiAlias(true);

		this.settings.addSettings(new FloatSetting("KEY_SENSITIVITY", "Sensitivity", 1.0f, 0.0f, 10.0f), 
						new FloatSetting("KEY_CENTER_SENSITIVITY", "Beat Sensitivity", 1.0f, 0.0f, 10.0f), 
						new ColorSetting("KEY_COL_0", "Set Main Color", Color.YELLOW), 
						new ColorSetting("KEY_COL_2", "Set Color 1", Color.MAGENTA), 
						new ColorSetting("KEY_COL_1", "Set Color 2", Color.CYAN), 
						new ColorSetting("KEY_COL_3", "Set Center Color", context.getResources().getColor(R.color.visualizer_center_color)),
						new ButtonSetting("LOGO", "Pick Custom Logo", "SmoothCircle_customlogo.png", new ImageManagerActivity.ResultCallback()
						{
							// A non-null result reloads the bitmap from the fixed asset name. If
							// the settings dialog is open, the callback also ticks its Show Custom
							// Logo checkbox, which it finds by that setting's view id. A null
							// result only shows a toast.
							@Override
							public void onResult(final String result)
							{
								if (result != null)
								{
									loadLogoBitmap();
									final AlertDialog dialog = settings.getDialog();
									if (settings.getDialog() != null)
									{
										final Setting setting = settings.findBooleanSetting("KEY_USE_CUSTOM_LOGO");
										if (setting != null)
										{
											final CheckBox checkbox = dialog.findViewById(setting.id);
											if (checkbox != null)
											{
												checkbox.setChecked(true);
											}
										}
									}
								}
								else
								{
									Toast.makeText(context, "Logo couldn't be loaded.", Toast.LENGTH_SHORT).show();
								}
							}
						}), 
						new BooleanSetting("KEY_USE_CUSTOM_LOGO", "Show Custom Logo", false), 
						new FloatSetting("KEY_CUSTOM_LOGO_SIZE", "Custom Logo Size", 1f, 0.0f, 5.0f), 
						new FloatSetting("DAMPING", "Damping", 0.68f, 0.4f, 0.95f), 
						new FloatSetting("CENTER_DAMPING", "Center Damping", 0.80f, 0.4f, 0.95f), 
						new FloatSetting("SCALE", "Scale", 1f, 0.1f, 2.5f)
						);

		settings.addDividerAfter("KEY_CENTER_SENSITIVITY");
		settings.addDividerAfter("KEY_COL_3");
		settings.addDividerAfter("KEY_CUSTOM_LOGO_SIZE");

		// Must run after addSettings, because it looks up each key registered above.
		loadSettings();
	}

	/**
	 * Replaces logoBitmap on every call, and a null load leaves it null so that drawBars skips the
	 * logo. setHasAlpha lets transparent pixels stay transparent when the bitmap is drawn.
	 */
	private void loadLogoBitmap()
	{
		this.logoBitmap = AssetBitmaps.loadBitmap(this.context, "SmoothCircle_customlogo.png");
		if (this.logoBitmap != null)
		{
			this.logoBitmap.setHasAlpha(true);
		}
	}

	@Override
	protected int getSampleCount()
	{
		return 36;
	}

	@Override
	public String getName()
	{
		return "SmoothCircle";
	}

	@Override
	public void loadSettings()
	{
		this.settings.loadPreferences();
		this.sensitivity = this.settings.findFloatSetting("KEY_SENSITIVITY").value;
		this.centerSensitivity = this.settings.findFloatSetting("KEY_CENTER_SENSITIVITY").value;
		this.damping = this.settings.findFloatSetting("DAMPING").value;
		this.centerDamping = this.settings.findFloatSetting("CENTER_DAMPING").value;
		this.scale = this.settings.findFloatSetting("SCALE").value;
		this.colors[0] = this.settings.findIntSetting("KEY_COL_0").value;
		this.colors[1] = this.settings.findIntSetting("KEY_COL_1").value;
		this.colors[2] = this.settings.findIntSetting("KEY_COL_2").value;
		this.colors[3] = this.settings.findIntSetting("KEY_COL_3").value;
		this.useCustomLogo = this.settings.findBooleanSetting("KEY_USE_CUSTOM_LOGO").value;
		this.customLogoSize = this.settings.findFloatSetting("KEY_CUSTOM_LOGO_SIZE").value;
		// The logo file is read again whenever settings are reloaded, not only when the button is
		// used.
		loadLogoBitmap();
	}

	@Override
	public void drawBars(final int x, final int y, final int width, final int height, final Canvas canvas, final float[] data)
	{
		this.center[0] = (x + width / 2);
		this.center[1] = (y + height / 2);

		// Paired with restore at the end, so the scale and translate below do not carry over to
		// later drawing on this canvas.
		canvas.save();

		if(this.scale != 1f)
			canvas.scale(this.scale, this.scale, this.center[0], this.center[1]);

		float sum = 0f;
		for (float e : data)
			sum += e;

		// Divides the mean sample by 20, so samples averaging 20 give sum 1 and a pulse target of
		// 1 + 1 × centerSensitivity / 1.2, about 1.83 at the default sensitivity.
		sum = sum / (data.length * 20);
		this.centerPulse = MathUtils.lerp(this.centerPulse, 1f + ((sum * this.centerSensitivity) / 1.2f), 1f - this.centerDamping);

		float unit = 0;

		// unit is 0, so the width is 0 px. The paint keeps Paint's default FILL style, so the path
		// and discs below are drawn as filled shapes.
		final float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				unit, this.context.getResources().getDisplayMetrics());
		this.strokePaint.setStrokeWidth(lineWidth);

		this.strokePaint.setColor(this.colors[0]);

		// Narrow views use a quarter of the width even when the height is smaller. For example,
		// 400×300 gives 100, while 1080×600 gives 150.
		if (width < 500)
			this.radius = width / 4;
		else
			this.radius = Math.min(width, height) / 4;

		float angle;
		final double maxAngle = Math.PI;

		// From this point all coordinates are relative to the centre.
		canvas.translate(this.center[0], this.center[1]);

		for (int i = 0; i < this.points.length; i++)
		{
			if (i < this.dataPointCount)
			{
				// The target is the base radius plus 0.9 × sample × sensitivity, and the weight 1
				// - damping sets how far each frame moves toward it.
				this.smoothedLevels[i] = MathUtils.lerp(this.smoothedLevels[i], (this.signalGain * data[i] * this.sensitivity) + this.radius, 1f - this.damping);

				this.points[i].x = 0;
				this.points[i].y = 0;

				PolarPoint p = new PolarPoint(0, this.smoothedLevels[i]);
				// i runs from 0 to 18, so the angle is i × π/18: 10° steps from 0 to π.
				angle = (float) (((float) i / (dataPointCount - 1)) * maxAngle);
				p.rotate(angle);
				this.points[i].add(p);
			}
			else
			{
				// mirror the first half onto the other side
				this.points[i] = this.points[i - ((i - (dataPointCount-1)) * 2)].copy();
				// The source index works out to 36 - i, so points 19..35 copy points 17..1, and
				// negating x reflects them. Points 0 and 18 lie at the ends of the sweep and have
				// no mirror.
				this.points[i].x *= -1;
			}
		}

		// Point 0 becomes the midpoint of point 1 and its mirror, point 35, which puts it on the
		// axis. The closing curve therefore meets the start without a corner.
		this.points[0] = PolarPoint.midpoint(this.points[1], this.points[this.points.length - 1]);

		Path path = new Path();
		path.moveTo((float) points[0].x, (float) points[0].y);
		// i takes the values 0, 3, ..., 30, giving eleven cubics that use controls i+1 and i+2 and
		// end at i+3. Each end point is first overwritten with the midpoint of its neighbouring
		// controls, so the points at every join are collinear and the curve stays smooth.
		for (int i = 0; i < points.length - 3; i += 3)
		{
			points[i + 3] = PolarPoint.midpoint(points[i + 2], points[i + 4]);
			path.cubicTo(
					(float) points[i + 1].x, (float) points[i + 1].y,
					(float) points[i + 2].x, (float) points[i + 2].y,
					(float) points[i + 3].x, (float) points[i + 3].y);
		}
		// Closes the loop through controls 34 and 35 back to point 0, which was already placed
		// between 35 and 1.
		path.cubicTo((float) points[points.length - 2].x, (float) points[points.length - 2].y,
					 (float) points[points.length - 1].x, (float) points[points.length - 1].y,
					 (float) points[0].x, (float) points[0].y);

		this.strokePaint.setColor(this.colors[0]);
		canvas.drawPath(path, this.strokePaint);

		this.strokePaint.setStrokeWidth(0);
		this.strokePaint.setColor(this.colors[2]);

		// The discs are 0.47, 0.37 and 0.27 of the radius, each scaled by centerPulse. They are
		// drawn from outer to inner so each smaller disc covers the centre of the larger one.
		canvas.drawCircle(0, 0, (this.radius * 0.47f) * this.centerPulse, this.strokePaint);

		this.strokePaint.setColor(this.colors[1]);

		canvas.drawCircle(0, 0, (this.radius * 0.37f) * this.centerPulse, this.strokePaint);

		this.strokePaint.setColor(this.colors[3]);

		canvas.drawCircle(0, 0, (this.radius * 0.27f) * this.centerPulse, this.strokePaint);

		// Half the side of the logo square. For example, radius 150, pulse 1 and size 1 give 45,
		// which draws a 90-px square centred on the origin.
		int logoRadius = (int) ((this.radius * 0.3f) * this.centerPulse * this.customLogoSize);

		if (this.useCustomLogo)
		{
			if (this.logoBitmap != null)
			{
				// A null source rect draws the whole bitmap, stretched to fill the square.
				canvas.drawBitmap(this.logoBitmap, null, new RectF(-logoRadius, -logoRadius, logoRadius, logoRadius), this.logoPaint);
			}
		}

		canvas.restore();
	}

}
