package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Utility class for theming widgets.
 */
public abstract class AppCompatThemeUtils {
  /**
   * Index 0 is the platform theme attribute and index 1 the app one. getThemeResourceId reads them
   * by these positions.
   */
  private static final int[] THEME_ATTRS =
      new int[] {android.R.attr.theme, R.attr.theme};
  private static final int[] STYLE_ATTRS = new int[] {R.attr.materialThemeOverlay};

  private static int getThemeResourceId(Context context, AttributeSet attrs) {
    final TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
    final int systemTheme = a.getResourceId(0, 0);
    final int appTheme = a.getResourceId(1, 0);
    // Both ids are read before recycle, because the TypedArray must not be used afterwards.
    a.recycle();

    // The platform attribute wins when both are set. The result is 0 when neither is.
    if (systemTheme != 0) {
      return systemTheme;
    }
    return appTheme;
  }

  private static int getStyleResourceId(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    final TypedArray a = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
    final int styleResId = a.getResourceId(0, 0);
    a.recycle();
    return styleResId;
  }

  public static Context createThemedContext(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    // This is 0 when no materialThemeOverlay comes from attrs, defStyleAttr or defStyleRes. In that
    // case the context is returned unwrapped.
    final int appStyleResId = getStyleResourceId(context, attrs, defStyleAttr, defStyleRes);

    // Record if the context's theme is equivalent to the style resource.
    final boolean themedContext =
        (context instanceof ContextThemeWrapper)
            && ((ContextThemeWrapper) context).getThemeResId() == appStyleResId;

    // Only apply a theme if we have a style resource to apply, and the app theme is different.
    if (appStyleResId != 0 && !themedContext) {
      final Context wrappedContext = new ContextThemeWrapper(context, appStyleResId);

      // Check for a theme reference in the attributes of the original context.
      final int themeId = getThemeResourceId(context, attrs);
      if (themeId != 0) {
        // The overlay is applied first. With force set to true, the view's own theme then
        // overrides any values the overlay already set.
        wrappedContext.getTheme().applyStyle(themeId, true);
      }
      return wrappedContext;
    }
    return context;
  }
}
