// Stand-in for the Android support library's AlertDialog, which no registry here serves in the
// version the app calls. Its Builder is the framework's AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
