/*
 * Turns a stock SeekBar on its side: sizes are swapped for measuring and sizing, the canvas is
 * rotated before the stock drawing, and touch height is mapped back to progress. setProgress
 * re-runs the size pass so the thumb follows.
 */
package telvorix.visualplayer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and touched vertically: the bottom is 0, the top is the maximum.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent gets swapped sizes, so it lays its track out along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The parent measured with swapped specs, so its result is swapped back to the view's real
        // size.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 degrees and then shifting by the height lines the parent's horizontal
        // track up from the bottom to the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The left and right paddings lie along the height once rotated. Example: height
                // 200, paddings 10 and 10, max 100, touch at y 60 gives fromBottom 130 and track
                // 180, so progress is round(72.2) = 72. Math.max keeps a zero track from dividing
                // by zero.
                int track = getHeight() - getPaddingLeft() - getPaddingRight();
                float fromBottom = getHeight() - getPaddingLeft() - event.getY();
                setProgress(Math.round(getMax() * fromBottom / Math.max(track, 1)));
                break;
        }
        // An enabled bar consumes the event, so the move and up events that follow reach it.
        return true;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb is placed by onSizeChanged, so it is refreshed for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
