package quavonix.indie.rock.ws;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * The app's base screen: lays out its content, sets up the toolbar with its title and the way up
 * to a parent screen, hands the toolbar's colours to the screen, loads ads after the screen
 * shows and records each screen viewed.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * One second after the screen is created, ads may load.
     */
    private static final long AD_DELAY_MILLIS = 1000;

    /**
     * This handler is made with the screen, so the delayed ad load runs on the main thread.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells which of the app's themes is in force. */
    public static class ThemeHelper {
        /** "material": the screen's theme is a Material theme, which sets a primary colour. */
        public boolean isThemeEnabled(Context context, String themeName) {
            // resolveAttribute is false when the theme sets no primary colour, so a "material"
            // name alone is not enough.
            return "material".equalsIgnoreCase(themeName)
                    && context.getTheme().resolveAttribute(android.R.attr.colorPrimary, new TypedValue(), true);
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen colours the window's status bar after its toolbar. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The screens "up" leads to, nearest first. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen always leads back to the screen it was opened from. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Called a moment after the screen is created, when ads may load. */
    public void onDelayedAdLoad() {
    }

    /** The toolbar's background and foreground colours; -1 when there is none. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** What the screen keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * This is final, so subclasses keep state only through onRetainCustomNonConfigurationInstance.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is added, so this comes before the
        // layout is set.
        if (!isToolbarEnabled()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || hasParent());
        }
        // This is removed again in onDestroy, so a closed screen never loads ads.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has its views now: give it the toolbar's colours.
        int background = -1;
        int foreground = -1;
        if (isToolbarEnabled()) {
            background = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // 0 means the theme sets no toolbar theme; the foreground colour then stays -1.
            if (toolbarTheme != 0) {
                foreground = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
            if (getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(background);
            }
        }
        // This is called even without a toolbar, with -1 for both colours.
        onToolbarSwatchReady(background, foreground);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("Analytics", "Screen viewed: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // This drops an ad load still pending, so onDelayedAdLoad never runs after the screen is
        // gone.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    private boolean hasParent() {
        // This requires at least one name, so index 0 of the array is safe wherever this is true.
        return isParentReachable() && getParentClassNamesArray().length > 0;
    }

    /** Finishes the screen's own menu; with hideEmptyMenu set, a menu with nothing to show stays hidden. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideEmptyMenu) {
        // False hides the menu, also when hideEmptyMenu is set and no item is visible.
        return super.onCreateOptionsMenu(menu) && (!hideEmptyMenu || menu.hasVisibleItems());
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up: a detail screen goes back; another goes to its nearest parent screen.
            if (!isDetailActivity() && hasParent()) {
                try {
                    // CLEAR_TOP closes the screens above the parent when the parent is already in
                    // the task.
                    startActivity(new Intent(this, Class.forName(getParentClassNamesArray()[0]))
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } catch (ClassNotFoundException e) {
                    Log.e("AndromoActivity", "No parent screen " + getParentClassNamesArray()[0], e);
                }
            }
            // This runs on every path, even when the parent class is not found, so up always
            // leaves the screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
