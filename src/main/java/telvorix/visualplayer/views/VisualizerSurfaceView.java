/*
 * Draws audio visualizers on a transparent SurfaceView kept above its window, from a background
 * thread that reads FFT and waveform bytes from the player service's Visualizer about every 16 ms.
 * Renderers come from VisualizerFactory, and the chosen index is read from and saved to App.prefs.
 * Horizontal drags on a bound touch view move scrollOffset between -1 and 1, and while it is
 * nonzero the neighbouring renderer is drawn beside the current one. Lifting the finger picks a
 * renderer and eases the offset back to zero. startRendering starts the loop; stopVisualizer ends
 * it by clearing running and disabling the Visualizer.
 */
package telvorix.visualplayer.views;

import models.PolarPoint;

import app.visualizer.effects.VisualizerBase;
import app.visualizer.effects.VisualizerFactory;

import utils.MathUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import telvorix.visualplayer.activities.PlayerActivity;

/**
 * A SurfaceView backed visualizer with multiple render modes.
 */
public class VisualizerSurfaceView extends SurfaceView implements Runnable {

    Context      context;
    SurfaceHolder holder;
    /**
     * Loop flag read by run on the render thread and written by startRendering and stopVisualizer
     * from the caller's thread.
     */
    boolean         running    = false;
    Thread          thread     = null;

    /**
     * Shift of the current renderer as a fraction of the drawing width, clamped to -1..1 while
     * dragging; a positive value means it was dragged left, so the next renderer shows on the
     * right.
     */
    public float scrollOffset = 0;

    /**
     * Set only between ACTION_DOWN and ACTION_UP or CANCEL; the settle animation in animateToIndex
     * does nothing while it is set.
     */
    PolarPoint touchStart = null;
    View       touchView;
    /**
     * Running average of horizontal speed in pixels per second, negative for leftward swipes.
     */
    float          swipeVelocity;
    long           lastTouchTime;
    /**
     * Position of the previous touch event of any kind, so each MOVE measures its step from the
     * event before it.
     */
    PolarPoint lastTouch = new PolarPoint();

    /**
     * Sized to the Visualizer capture size in startRendering; only fftBytes is passed to the
     * renderers.
     */
    byte[] fftBytes;
    byte[] waveBytes;

    public VisualizerBase renderer;
    /**
     * Every renderer from VisualizerFactory, indexed by visualizerIndex; renderer is set to one of
     * these entries.
     */
    private VisualizerBase[] renderers;

    private int visualizerIndex;

    /**
     * Uses CLEAR mode, so whatever it draws becomes fully transparent.
     */
    Paint clearPaint;

    public VisualizerSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    private void init(Context context) {
        // The layout editor preview gets no holder, paint or renderers.
        if (isInEditMode()) {
            return;
        }

        this.context = context;

        // With a transparent format, the views below show through wherever no renderer draws.
        this.setZOrderOnTop(true);
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);

        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        renderers = VisualizerFactory.createAll(context);
        loadVisualizerIndex();
    }

    private void loadVisualizerIndex() {
        // The current visualizerIndex, 0 on first init, is the default; the stored value must be a
        // valid index into renderers.
        visualizerIndex = App.prefs.getInt("telvorix.visualplayer.KEY_VISUALIZER_INDEX", visualizerIndex);
        renderer = renderers[visualizerIndex];
    }

    /**
     * After a drag, goes to the next renderer on a fast left swipe or an offset past 0.5, and to
     * the previous one in the mirror case. Otherwise it keeps the same index, so the offset just
     * springs back. For example, offset 0.3 with velocity -400 px/s still goes to the next
     * renderer.
     */
    private void chooseVisualizerAfterSwipe() {
        // Switch on a fast swipe or when scrolled more than halfway
        if (swipeVelocity < -300.0f || scrollOffset > 0.5f) {
            animateToIndex(getNextVisualizerIndex());
        } else if (swipeVelocity > 300.0f || scrollOffset < -0.5f) {
            animateToIndex(getPrevVisualizerIndex());
        } else {
            animateToIndex(visualizerIndex);
        }
    }

    /**
     * The render loop exits at its next check, both because running is false and because its
     * condition tests getEnabled.
     */
    public void stopVisualizer() {
        running = false;
        Visualizer visualizer = App.playerService.visualizer;
        if (visualizer != null) {
            visualizer.setEnabled(false);
        }
    }

    /**
     * Wraps around: with three renderers, index 2 gives 0.
     */
    public int getNextVisualizerIndex() {
        int nextIndex = visualizerIndex + 1;
        if (nextIndex >= renderers.length) {
            nextIndex = 0;
        }
        return nextIndex;
    }

    /**
     * Wraps around: index 0 gives the last index.
     */
    public int getPrevVisualizerIndex() {
        int prevIndex = visualizerIndex - 1;
        if (prevIndex < 0) {
            prevIndex = renderers.length - 1;
        }
        return prevIndex;
    }

    /**
     * The view becomes the area whose bounds the renderers draw into. Only when clicksEnabled is
     * it also the source of swipes and long clicks.
     */
    public void bindTouchView(View view, boolean clicksEnabled) {
        touchView = view;

        if (clicksEnabled) {
            view.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    float currentPosX = event.getX();
                    float currentPosY = event.getY();
                    boolean handled = true;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            touchStart = new PolarPoint(currentPosX, currentPosY);
                            swipeVelocity = 0.0f;
                            lastTouchTime = System.currentTimeMillis();
                            // Returning false lets the view's own press and click handling run as
                            // well.
                            handled = false;
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            if (touchStart != null) {
                                // Step since the previous event, since lastTouch is updated at the
                                // end of every event.
                                float deltaX = (float) (currentPosX - lastTouch.x);

                                long time = System.currentTimeMillis();
                                // Averages the old velocity with this step's speed; a 20 px step
                                // in 10 ms, starting from rest, gives (0 + 2000) / 2 = 1000.
                                swipeVelocity = (swipeVelocity + deltaX / (time - lastTouchTime) * 1000.0f)
                                        / 2;
                                lastTouchTime = time;

                                // A leftward (negative) step raises the offset: 50 px on a 500 px
                                // view changes it by 0.1.
                                float scrollAsFractionOfTheTouchView = scrollOffset
                                        - (deltaX / touchView.getWidth());
                                scrollOffset = MathUtils.clamp(scrollAsFractionOfTheTouchView,
                                        -1.0f, 1.0f);

                                // Steps larger than 2 px count as a drag.
                                if (Math.abs(deltaX) > 2) {
                                    // Prevent opening longclick context menu
                                    touchView.setLongClickable(false);
                                    touchView.setHapticFeedbackEnabled(false);
                                }
                            }
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            // Cleared before chooseVisualizerAfterSwipe so the settle animation it
                            // starts does not return at once.
                            touchStart = null;
                            chooseVisualizerAfterSwipe();
                            // Long presses and haptics come back only once the finger is lifted,
                            // or a parent takes the gesture over.
                            touchView.setLongClickable(true);
                            touchView.setHapticFeedbackEnabled(true);
                            // Let the player handle the click
                            handled = false;
                            break;
                    }
                    // Also recorded on DOWN, so the first MOVE measures from the press point.
                    lastTouch.x = currentPosX;
                    lastTouch.y = currentPosY;
                    return handled;
                }
            });
            touchView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // After a drag, long-clickable is off, so no settings open; true consumes the
                    // long click either way.
                    if (touchView.isLongClickable()) {
                        renderer.openSettings();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Switches renderer, then eases scrollOffset toward zero by 10% of the remaining distance per
     * step. The first step runs at once, and later steps are posted every 10 ms on a Handler for
     * the calling thread's Looper. For example, 1.0 becomes 0.9 and then 0.81, stopping once it is
     * under 0.005.
     */
    public void animateToIndex(int newIndex) {
        setVisualizerByIndex(newIndex);

        final Handler handler = new Handler();
        new Runnable() {
            @Override
            public void run() {
                if (touchStart != null) {
                    return;
                }
                scrollOffset = MathUtils.lerp(scrollOffset, 0, 0.1f);
                if (Math.abs(scrollOffset) < 0.005f) {
                    scrollOffset = 0;
                    return;
                }
                handler.postDelayed(this, 10);
            }
        }.run();
    }

    public void startRendering() {
        running = true;

        // Without a Visualizer no buffers are made, and the new thread's loop condition fails at
        // once, so it ends.
        Visualizer visualizer = App.playerService.visualizer;
        if (visualizer != null) {
            visualizer.setEnabled(true);
            fftBytes = new byte[App.playerService.visualizer.getCaptureSize()];
            waveBytes = new byte[App.playerService.visualizer.getCaptureSize()];
        }

        // Each call starts a new thread; because run is synchronized, a second thread waits until
        // the first one's loop ends.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Re-reads the stored index and has every renderer reload its settings.
     */
    public void reloadRenderers() {
        loadVisualizerIndex();
        for (VisualizerBase visualizerBase : renderers) {
            visualizerBase.loadSettings();
        }
    }

    @Override
    public synchronized void run() {
        while (running && App.playerService.visualizer != null && App.playerService.visualizer.getEnabled()) {
            long startTime = System.currentTimeMillis();

            // When the surface is invalid or the view is hidden, the iteration skips both drawing
            // and the sleep.
            if (holder.getSurface().isValid() && getVisibility() == VISIBLE) {
                int x = 0;
                int y = 0;
                int width = getWidth();
                int height = getHeight();

                // With a bound touch view, drawing follows its bounds, measured relative to the
                // overlay parent, rather than this view's.
                if (touchView != null) {
                    width = touchView.getWidth();
                    height = touchView.getHeight();
                    x = getLeftInOverlay(touchView);
                    y = getTopInOverlay(touchView);
                }

                try {
                    App.playerService.visualizer.getFft(fftBytes);
                    App.playerService.visualizer.getWaveForm(waveBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed capture ends the render thread; startRendering must be called again
                    // to restart it.
                    return;
                }

                Canvas canvas = holder.lockCanvas();
                // Wipes the previous frame to transparent.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                // Shifted left by scrollOffset widths: offset 0.25, width 400 and x 0 give a left
                // edge at -100.
                renderer.draw((int) (x + -scrollOffset * width), y, width,
                        height, canvas, fftBytes);

                if (scrollOffset > 0) {
                    // One width to the right of the current renderer (300 in that example), so the
                    // two sit side by side.
                    renderers[getNextVisualizerIndex()].draw((int) (x + (-scrollOffset * width) + width), y, width,
                            height, canvas, fftBytes);
                    clearRightOfView(canvas, x, y, width, height);
                } else if (scrollOffset < 0) {
                    // One width to the left of the current renderer, for a rightward drag.
                    renderers[getPrevVisualizerIndex()].draw((int) (x + (-scrollOffset * width) - width), y, width,
                            height, canvas, fftBytes);
                    clearRightOfView(canvas, x, y, width, height);
                }

                holder.unlockCanvasAndPost(canvas);

                try {
                    long renderTime = System.currentTimeMillis() - startTime;
                    // Aims at about 60 frames a second: a frame that took 6 ms sleeps for 10 ms.
                    int frameDuration = 16;
                    if (renderTime < frameDuration) {
                        Thread.sleep(frameDuration - renderTime);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Clears everything right of the touch view so a neighbouring visualizer does not spill over
    private void clearRightOfView(Canvas canvas, int x, int y, int width, int height) {
        canvas.drawRect(x + width, 0, getWidth(), getHeight(), this.clearPaint);
    }

    /**
     * Adds up left offsets along the parent chain until it reaches the child of the view with id
     * recyclerviewOverlayParent. The view must sit inside that parent.
     */
    private int getLeftInOverlay(View view) {
        View parent = (View) view.getParent();

        if (parent.getId() == R.id.recyclerviewOverlayParent) {
            return view.getLeft();
        }

        return view.getLeft() + getLeftInOverlay(parent);
    }

    /**
     * Same walk as getLeftInOverlay, for top offsets.
     */
    private int getTopInOverlay(View view) {
        View parent = (View) view.getParent();

        if (parent.getId() == R.id.recyclerviewOverlayParent) {
            return view.getTop();
        }

        return view.getTop() + getTopInOverlay(parent);
    }

    /**
     * Moving to a neighbour shifts the offset by one width so nothing jumps on screen. After a
     * swipe to the next renderer at offset 0.6 the offset becomes -0.4, so the new renderer stays
     * at 0.4 widths, and animateToIndex then eases it to 0.
     */
    public void setVisualizerByIndex(int newIndex) {
        if (newIndex == getNextVisualizerIndex()) {
            scrollOffset -= 1;
        } else if (newIndex == getPrevVisualizerIndex()) {
            scrollOffset += 1;
        }
        if (newIndex != visualizerIndex) {
            // Any change of renderer calls markTutorialShown on a hosting PlayerActivity with the
            // swipe tutorial key.
            if (context instanceof PlayerActivity) {
                ((PlayerActivity) context).markTutorialShown("telvorix.visualplayer.KEY_TUTORIAL_VIZSWIPE_SHOWN", false);
            }
        }
        visualizerIndex = newIndex;
        renderer = renderers[visualizerIndex];
        // Saved with apply, so loadVisualizerIndex restores it later.
        App.prefs.edit().putInt("telvorix.visualplayer.KEY_VISUALIZER_INDEX", visualizerIndex).apply();
    }
}
