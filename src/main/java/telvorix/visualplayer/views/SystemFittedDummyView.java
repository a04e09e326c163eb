package telvorix.visualplayer.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.U_2;

public class SystemFittedDummyView extends View {

    private U_2 fitListener;

    public SystemFittedDummyView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected boolean fitSystemWindows(Rect rect) {
        U_2 fitSystemWindowsListener = this.fitListener;

        if (fitSystemWindowsListener != null) {
            fitSystemWindowsListener.a(rect);
        }

        return super.fitSystemWindows(rect);
    }

    /**
     * Pass null to stop forwarding insets.
     */
    public void setOnFitSystemWindowsListener(U_2 fitSystemWindowsListener) {
        this.fitListener = fitSystemWindowsListener;
    }
}
