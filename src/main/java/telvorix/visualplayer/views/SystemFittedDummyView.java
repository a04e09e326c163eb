/*
 * A plain View that hands each fitSystemWindows insets rect to an optional listener first, then
 * runs the default View handling and returns its result unchanged.
 */
package telvorix.visualplayer.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.FitWindowsViewGroup;

public class SystemFittedDummyView extends View {

    /**
     * Null until setOnFitSystemWindowsListener is called; while it is null, fitSystemWindows does
     * only the default handling.
     */
    private FitWindowsViewGroup.OnFitSystemWindowsListener fitListener;

    public SystemFittedDummyView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected boolean fitSystemWindows(Rect rect) {
        FitWindowsViewGroup.OnFitSystemWindowsListener fitSystemWindowsListener = this.fitListener;

        if (fitSystemWindowsListener != null) {
            fitSystemWindowsListener.onFitSystemWindows(rect);
        }

        return super.fitSystemWindows(rect);
    }

    public void setOnFitSystemWindowsListener(FitWindowsViewGroup.OnFitSystemWindowsListener fitSystemWindowsListener) {
        this.fitListener = fitSystemWindowsListener;
    }
}
