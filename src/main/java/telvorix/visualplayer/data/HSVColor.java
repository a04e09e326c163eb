package telvorix.visualplayer.data;

import android.graphics.Color;

/**
 * A colour as hue (0-360), saturation (0-1) and value (0-1), edited one component at a time by
 * HSVColorPicker.
 */
public class HSVColor {
    public float hue;
    public float saturation;
    public float value;

    public HSVColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
    }

    public int getColor() {
        return Color.HSVToColor(new float[]{hue, saturation, value});
    }
}
