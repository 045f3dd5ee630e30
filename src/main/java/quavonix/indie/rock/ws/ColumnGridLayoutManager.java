package quavonix.indie.rock.ws;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that computes a dynamic amount of columns (span count)
 * depending on the width of the containing layout and on the screen size.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * Contains a reference to the {@link RecyclerView}
   * this {@link RecyclerView.LayoutManager} is attached to.
   */
  protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

  /**
   * The span count the manager was made with; each calculation starts from it.
   */
  protected int spanCount;

  /**
   * Creates a new instance of this {@link ColumnGridLayoutManager}.
   *
   * @param context      {@link android.content.Context} to get resources from.
   * @param spanCount    The span count which should get corrected depending on the
   *                     screen size and the width of the {@link RecyclerView}
   */
  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    this.spanCount = spanCount;
  }

    /**
     * Calculate the number of columns which can be in a row of the
     * {@link RecyclerView}.
     * The number of columns is calculated depending on the screen width
     * and the width of the {@link RecyclerView}.
     * @param spanCount      The span count which should get corrected depending on the
     *                       screen size and the width of the {@link RecyclerView}
     * @return Number of columns in a row of the {@link RecyclerView}.
     */
  protected final int calculateSpanCount(int spanCount) {
    // Returns the input unchanged when no view is attached, when the view is not yet laid out, or
    // when no adjustment is wanted.
    int result = spanCount;
    final RecyclerView recyclerView = recyclerRef.get();
    if (recyclerView == null) {
      return result;
    }
    // If the RecyclerView hasn't been laid out yet, skip calculating,
    // but setup a layout listener here.
    if (recyclerView.getWidth() == 0) {
      // A new listener is added on each call while the width is 0; each listener removes itself
      // after its first layout.
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
      return result;
    }
    final Context context = recyclerView.getContext();
    if (ScreenUtils.shouldAdjustColumns(context)) {
      final int viewWidth = recyclerView.getWidth();
      final int screenWidth = ScreenUtils.getScreenWidth(context);
      // This is the card width the requested span count would give across the full screen;
      // spanCount must not be 0.
      final int targetCardWidth = screenWidth / spanCount;
      int smallestDifference = Integer.MAX_VALUE;
      int lastDifference = Integer.MAX_VALUE;
      int bestSpanCount = spanCount;
      int spanCountOffset = 0;
      int maxColumns = 9;
      // Tries spanCount to spanCount+8 and stops once the difference starts growing. For example,
      // screen 1080 with span 2 gives a target of 540; with view 1600, span 2 gives 800 (diff
      // 260), 3 gives 533 (diff 7) and 4 gives 400 (diff 133), so the result is 3.
      while (spanCountOffset < maxColumns) {
        int localSpanCount = spanCount + spanCountOffset;
        int localCardWidth = viewWidth / localSpanCount;
        int difference = Math.abs(localCardWidth - targetCardWidth);
        if (difference < smallestDifference) {
          smallestDifference = difference;
          bestSpanCount = localSpanCount;
        } else if (difference > lastDifference) {
          // The previous localSpanCount must have been best.
          break;
        }
        ++spanCountOffset;
        lastDifference = difference;
      }
      result = bestSpanCount;
    } else {
      result = spanCount;
    }
    return result;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    // A weak reference so the manager does not keep a detached view alive.
    recyclerRef = new WeakReference<RecyclerView>(recyclerView);
    // The field spanCount holds the constructor argument, so the same width always gives the same
    // count.
    setSpanCount(calculateSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerRef = new WeakReference<RecyclerView>(null);
  }

  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public SpanCountUpdater(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onGlobalLayout() {
      // The listener is removed first so that the setSpanCount call below does not run it again on
      // the next layout.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
    }
  }
}
