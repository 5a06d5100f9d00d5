/*
 * Screen-size helpers and toolbar icon tinting. The size checks read the layout-size bits of the
 * current configuration, and scaleDensityForLayout changes the given metrics in place for large
 * and xlarge screens.
 */
package us.evveno.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import us.evveno.android.common.R;

public class ScreenUtils {

    public static void tintMenuIcon(Context context, MenuItem item) {
        Drawable normalDrawable = item.getIcon();
        // Wrapping lets DrawableCompat tint the icon on older platforms as well, and the wrapped
        // drawable has to be set back on the item for the tint to show.
        Drawable wrapDrawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(normalDrawable);
        android.support.v4.graphics.drawable.DrawableCompat.setTint(wrapDrawable, android.support.v4.content.ContextCompat.getColor(context, R.color.colorIconToolbar));
        item.setIcon(wrapDrawable);
    }

    public static void scaleDensityForLayout(DisplayMetrics metrics, Configuration config) {
        int screenLayoutSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Large screens multiply density and scaledDensity by 1.2 and xlarge by 1.4, so a density
        // of 2.0 becomes 2.4 or 2.8. Other sizes leave the metrics unchanged, and calling this
        // twice on the same metrics applies the factor twice.
        switch (screenLayoutSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                metrics.density *= 1.2f;
                metrics.scaledDensity *= 1.2f;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                metrics.density *= 1.4f;
                metrics.scaledDensity *= 1.4f;
                break;
        }
    }

    public static boolean isXLargeScreen(Context context) {
        int screenLayoutSize = context.getResources().getConfiguration()
                .screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isLargeScreen(Context context) {
        int screenLayoutSize = context.getResources().getConfiguration()
                .screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Because the size constants increase with screen size, the >= check counts xlarge as
        // large too.
        return screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isScreenSupported(Context context) {
        Configuration config = context.getResources().getConfiguration();
        int screenLayoutSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            int orientation = config.orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            }
        }
        return true;
    }
}
