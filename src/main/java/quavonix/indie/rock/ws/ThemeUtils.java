package quavonix.indie.rock.ws;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute gives, or 0 when the theme does not set it. */
    public static int getAttrColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    /** The resource a theme attribute refers to, or 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false a reference is not followed, so data holds the id it names.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** A context styled by the given theme over the context's own. */
    public static Context resolveTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context themed) {
        return color(themed, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context themed, int fallback) {
        return color(themed, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * A fallback of 0 is transparent black, so an unset attribute and a transparent colour look
     * alike.
     */
    private static int color(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // The array goes back to a shared pool and must not be read after this.
            values.recycle();
        }
    }
}
