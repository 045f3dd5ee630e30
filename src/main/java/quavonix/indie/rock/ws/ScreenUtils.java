package quavonix.indie.rock.ws;

import android.content.Context;

/**
 * Screen measurements used to lay out grids.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Columns are fitted to the view only on wide screens (600dp and more: tablets and landscape);
     * narrower screens keep the requested span count.
     */
    public static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    /**
     * The width of the screen in pixels.
     */
    public static int getScreenWidth(Context context) {
        // Physical pixels across the current orientation, not dp, so it cannot be compared with
        // the 600dp above as it is.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
