package app.visualizer.effects;

import android.content.Context;

/**
 * Makes the six effects. The saved KEY_VISUALIZER_INDEX points into this array, so the order must
 * never change.
 */
public class VisualizerFactory {

    public static VisualizerBase[] createAll(Context context) {
        return new VisualizerBase[]{
                new ArcBarsRenderer(context),
                new CircleVisualizer(context),
                new RadialBarsVisualizer(context),
                new SmoothCircleEffect(context),
                new VerticalBarsEffect(context),
                new VerticalGroundedBarsEffect(context)
        };
    }
}
