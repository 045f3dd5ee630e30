package quavonix.indie.rock.ws;

import android.content.Context;

/**
 * The app's theme and name.
 */
public final class AppTheme {

    private AppTheme() {
    }

    /** The theme the app is styled with. */
    public static int getThemeId(Context context) {
        // This is the theme resource set for the application, 0 when the manifest sets none.
        return context.getApplicationInfo().theme;
    }

    /** The app's name, which is the same under every theme. */
    public static String getAppName(Context context, int themeId) {
        // The label comes from the manifest through the package manager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
