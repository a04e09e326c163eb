/*
 * Draws the theme's list divider drawable between RecyclerView rows or columns. The constructor
 * reads the drawable from android:listDivider and checks the orientation. getItemOffsets then
 * reserves the divider's intrinsic size after each child, and onDraw paints the divider into that
 * gap for every child currently laid out.
 */
package app.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * This {@link RecyclerView.ItemDecoration} can be used as a divider between items of
 * a {@link RecyclerView}. It supports both {@link LinearLayout#HORIZONTAL} and {@link LinearLayout#VERTICAL} orientations.
 *
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration
{
	private static final int[] ATTRS = new int[] {
		android.R.attr.listDivider
	};

	private Drawable divider;

	/**
	 * Current orientation. Either {@link LinearLayout#HORIZONTAL} or {@link LinearLayout#VERTICAL}.
	 */
	private int orientation;

	public DividerItemDecoration(Context context, int orientation)
	{
		// The attribute array is released right after its one drawable is read, as TypedArray
		// requires.
		final TypedArray a = context.obtainStyledAttributes(ATTRS);
		divider = a.getDrawable(0);
		a.recycle();
		setOrientation(orientation);
	}

	/**
	 * Sets the orientation for this divider.
	 *
	 * @param orientation
	 *            {@link LinearLayout#HORIZONTAL} or {@link LinearLayout#VERTICAL}
	 */
	public void setOrientation(int orientation)
	{
		if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL)
		{
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
	}

	@Override
	public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent)
	{
		// Vertical lists get space below each item equal to the divider's height, and horizontal
		// lists get space to the right equal to its width; a 2 px tall divider adds a 2 px bottom
		// inset to each row.
		if (orientation == LinearLayout.VERTICAL)
		{
			outRect.set(0, 0, 0, divider.getIntrinsicHeight());
		} else
		{
			outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent)
	{
		// The draw methods are named after the line they produce: a vertical list needs horizontal
		// lines, and a horizontal list needs vertical ones.
		if (orientation == LinearLayout.VERTICAL)
		{
			drawHorizontal(c, parent);
		} else
		{
			drawVertical(c, parent);
		}
	}

	public void drawVertical(Canvas c, RecyclerView parent)
	{
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// Each line starts just past the child's right edge and margin and spans the parent's
			// height inside its padding.
			final int l = child.getRight() + params.rightMargin;
			final int r = l + divider.getIntrinsicWidth();
			divider.setBounds(l, top, r, bottom);
			divider.draw(c);
		}
	}

	public void drawHorizontal(Canvas c, RecyclerView parent)
	{
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// Each line starts just below the child's bottom edge and margin, inside the inset
			// added in getItemOffsets, and spans the parent's width inside its padding.
			final int t = child.getBottom() + params.bottomMargin;
			final int b = t + divider.getIntrinsicHeight();
			divider.setBounds(left, t, right, b);
			divider.draw(c);
		}
	}
}
