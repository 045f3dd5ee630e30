// Stand-in for the app's ad service, which is not rebuilt here: it shows no ad.
package quavonix.indie.rock.ws;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    public static void showContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
