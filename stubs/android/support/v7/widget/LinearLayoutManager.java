// Stand-in for the Android support library's LinearLayoutManager, which no registry here serves in
// the version the app calls: scrolls its RecyclerView to a row and finds the first row in full view.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(final int position) {
        final RecyclerView view = recyclerView;
        if (view != null) {
            // Rows have their places only after layout.
            view.post(new Runnable() {
                public void run() {
                    int top = RecyclerView.top(view, position);
                    if (top >= 0) {
                        view.scrollTo(0, top);
                    }
                }
            });
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? -1 : RecyclerView.findFirstCompletelyVisible(recyclerView);
    }
}
