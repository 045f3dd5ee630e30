// Stand-in for the Android support library's PreferenceViewHolder, which no registry here serves
// in the version the app calls: the bound preference view, searched by id.
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    private final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
