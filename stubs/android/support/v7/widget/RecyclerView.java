// Stand-in for the Android support library's RecyclerView, which no registry here serves in the
// version the app calls. A scrolling column of the adapter's rows: each row is bound through the
// adapter's view holders, and a data change binds them again. The layout manager hears when the
// view attaches to and detaches from its window.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final Recycler recycler = new Recycler();
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        // Rows live in this one vertical LinearLayout, the view's only child; the library's
        // RecyclerView holds item views as its direct children.
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        holders.clear();
        rows.removeAllViews();
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        bindRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null && isAttachedToWindow()) {
            this.layoutManager.onDetachedFromWindow(this, recycler);
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
            if (isAttachedToWindow()) {
                layoutManager.onAttachedToWindow(this);
            }
        }
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * This stub drops the flag; the library's RecyclerView stores it and uses it during layout.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
        super.onDetachedFromWindow();
    }

    @SuppressWarnings("unchecked")
    private void bindRows() {
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            rows.removeViewAt(rows.getChildCount() - 1);
        }
        for (int position = 0; position < count; position++) {
            if (position == holders.size()) {
                // Every row is created and bound at once with view type 0. The library builds only
                // rows near the visible area and asks the adapter for each row's type.
                ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            adapter.onBindViewHolder(holders.get(position), position);
        }
    }

    private View row(int position) {
        return position >= 0 && position < rows.getChildCount() ? rows.getChildAt(position) : null;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public final class Recycler {
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    static int top(RecyclerView view, int position) {
        View row = view.row(position);
        return row == null ? -1 : row.getTop();
    }

    static int findFirstCompletelyVisible(RecyclerView view) {
        for (int position = 0; position < view.rows.getChildCount(); position++) {
            View row = view.rows.getChildAt(position);
            if (row.getTop() >= view.getScrollY() && row.getBottom() <= view.getScrollY() + view.getHeight()) {
                return position;
            }
        }
        return -1;
    }
}
