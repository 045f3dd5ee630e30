package quavonix.indie.rock.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The two controls: the grid manager's column count and the multi-line checkbox title. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * The manager is set before the list is added, so no width is known until the layout pass run
     * by idle().
     */
    private static RecyclerView laidOutRecycler(Activity activity, ColumnGridLayoutManager manager) {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(manager);
        // The screen is 800 px wide; the list is wider.
        root.addView(recycler, new FrameLayout.LayoutParams(1200, 300));
        shadowOf(Looper.getMainLooper()).idle();
        return recycler;
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp-mdpi")
    public void wideScreenFitsColumnsToTheListOnceItsWidthIsKnown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        RecyclerView recycler = laidOutRecycler(activity, manager);
        // Attached before layout: the width comes later, and so does the span count.
        // Cards of 800 / 2 = 400 px: 1200 / 3 matches best.
        assertEquals(3, manager.getSpanCount());

        // Attached to a list already laid out: counted at once.
        ColumnGridLayoutManager second = new ColumnGridLayoutManager(activity, 4);
        recycler.setLayoutManager(second);
        // Cards of 800 / 4 = 200 px: 1200 / 200 = 6.
        assertEquals(6, second.getSpanCount());

        // Detached and attached again at the same width: the same count, not a drifting one.
        recycler.setLayoutManager(manager);
        // Each attach counts from the requested columns and the list width, not from the count
        // left by the earlier attach.
        recycler.setLayoutManager(second);
        assertEquals(6, second.getSpanCount());
    }

    @Test
    public void narrowScreenKeepsTheRequestedColumns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        laidOutRecycler(activity, manager);
        // Without the wide-screen qualifier, the requested count stays.
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    public void checkboxTitleWrapsOntoSeveralLines() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        TextView title = (TextView) preference.getView(null, new FrameLayout(activity))
                .findViewById(android.R.id.title);
        // Only the line limit is checked, not the measured height.
        assertTrue(title.getMaxLines() > 1);
    }
}
