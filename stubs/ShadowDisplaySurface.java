package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the display behind a SurfaceView's SurfaceHolder (Robolectric's holder has no
 * surface and no canvas). The holder gives a valid Surface; lockCanvas draws into a Bitmap of the
 * view's size, and unlockCanvasAndPost shows it: the posted frame is what the display shows, a
 * Bitmap that a run can read or save as PNG.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowSurfaceView {
    @RealObject private SurfaceView view;
    private Display display;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        if (display == null) {
            display = new Display();
        }
        return display;
    }

    public class Display extends ShadowSurfaceView.FakeSurfaceHolder {
        // The display's surface exists as long as the display does.
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };
        private Bitmap drawing;
        private Bitmap shown;
        private int frames;

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            int w = Math.max(1, view.getWidth()), h = Math.max(1, view.getHeight());
            if (drawing == null || drawing.getWidth() != w || drawing.getHeight() != h) {
                drawing = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(drawing);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            shown = drawing.copy(Bitmap.Config.ARGB_8888, false);
            frames++;
        }

        /** The frames posted so far. */
        public synchronized int frames() {
            return frames;
        }

        /** The last posted frame, null before the first. */
        public synchronized Bitmap shown() {
            return shown;
        }
    }
}
