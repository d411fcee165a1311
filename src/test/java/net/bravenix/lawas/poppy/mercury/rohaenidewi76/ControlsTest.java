/*
 * Robolectric tests for a grid layout manager that picks its column count from the grid's width,
 * and for a checkbox preference whose bound title may wrap. The helper showGrid attaches a grid,
 * checks that the count is still the starting two before any layout, then idles the main looper so
 * the first layout runs and the count can change. Each grid test runs under a different screen
 * configuration and reads the count that results.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The controls: ColumnGridLayoutManager and CustomCheckboxPreference. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /** Shows a full-width grid that starts at two columns and returns its layout manager. */
    private static ColumnGridLayoutManager showGrid(Activity activity) {
        // The grid fills the content view, so its width after layout is the screen width for the
        // chosen qualifiers.
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layoutManager);
        activity.setContentView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Attached before its first layout, at width 0: the count waits for the layout listener.
        assertEquals(0, grid.getWidth());
        assertEquals(2, layoutManager.getSpanCount());
        // Idling the main looper runs the pending layout pass; only after it does the grid have a
        // width for the layout listener to work from.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grid.getWidth() > 0);
        return layoutManager;
    }

    @Test
    public void aPhoneKeepsTheStartingColumnCount() {
        assertEquals(2, showGrid(Robolectric.setupActivity(Activity.class)).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land-mdpi")
    public void aTabletInLandscapeKeepsThePortraitColumnWidth() {
        // Portrait columns would be 800 / 2 = 400 px wide; of the counts from 2 up, 1280 / 3 is nearest.
        Activity activity = Robolectric.setupActivity(Activity.class);
        ColumnGridLayoutManager layoutManager = showGrid(activity);
        assertEquals(3, layoutManager.getSpanCount());

        // The grid is kept so it can be attached again after being replaced.
        View grid = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        activity.setContentView(new View(activity));
        // With the grid detached, calculateSpanCount hands its argument back unchanged, as the
        // expected 5 shows.
        assertEquals(5, layoutManager.calculateSpanCount(5));
        // Attached again, the count starts from two once more.
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        // The second layout must give 3 again, so the count is worked out anew on each attach and
        // not kept from the last one.
        assertEquals(3, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp-port-mdpi")
    public void aTabletInPortraitKeepsTheStartingColumnCount() {
        // In portrait the 800 px width over two columns already gives the 400 px portrait column
        // width, so no other count is nearer.
        assertEquals(2, showGrid(Robolectric.setupActivity(Activity.class)).getSpanCount());
    }

    @Test
    public void theCheckboxPreferenceTitleWraps() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout item = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // The title starts as single-line so that the later max-lines check can only pass if
        // binding lifted that limit.
        title.setSingleLine(true);
        item.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        // The hand-built item holds a TextView with android.R.id.title, which is the view the
        // preference's binding fills.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertEquals(preference.getTitle(), title.getText());
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
