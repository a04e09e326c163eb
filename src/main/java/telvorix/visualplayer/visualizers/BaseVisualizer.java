/*
 * Defines the contract each visualizer implements: a tag, per-frame drawing of FFT and waveform
 * bytes into a canvas region, a settings dialog, and loading, saving and resetting preferences.
 */
package telvorix.visualplayer.visualizers;

import android.content.Context;
import android.graphics.Canvas;

public abstract class BaseVisualizer {
    public abstract String getTag();
    
    public abstract void render(int x0, int y0, int w, int h, Canvas c, byte[] fft, byte[] waveform);
    
    public abstract void showSettingsDialog(Context context);
    
    public abstract void loadFromPrefs();
    
    protected abstract void saveToPrefs();
    
    protected abstract void loadDefaults();
}
