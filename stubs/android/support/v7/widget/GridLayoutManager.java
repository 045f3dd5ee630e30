// Stand-in for the Android support library's GridLayoutManager, which no registry here serves in
// the version the app calls: holds the number of columns (span count).
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    /**
     * The span count is only held. Rows stay in one column, unlike the library's grid.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
