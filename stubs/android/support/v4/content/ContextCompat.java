// Stand-in for the Android support library's ContextCompat, which no registry here serves in the
// version the app calls. Only the members the app calls; the framework does the work.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Always the foreground call. The library uses startService below API 26.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
