/*
 * Checks the screen behaviour that DashboardActivity subclasses share: up button, ad banner, share
 * menu, the screen's index in its list of screens, and the grid that fits its column count to the
 * width. Two nested subclasses override the hooks, Unlisted as a non-root screen without ads and
 * Listed also naming itself in the screen list, while MainActivity is the root screen. Each
 * activity is built through its full lifecycle before checks.
 */
package com.garbenor.lagu_pramuka_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * Non-root and without ads; its name is not in the screen list, so its index is -1.
     */
    public static class Unlisted extends DashboardActivity {
        @Override
        protected boolean isRootScreen() {
            return false;
        }

        @Override
        protected boolean showsAds() {
            return false;
        }
    }

    public static class Listed extends Unlisted {
        @Override
        protected String[] getScreenClasses() {
            // The second entry is this class's name with its $ separator, and the test expects
            // index 1 for it.
            return new String[] {"MainActivity", "DashboardActivityTest$Listed"};
        }
    }

    private static <T extends DashboardActivity> T launch(Class<T> screen) {
        // setup() runs create, start, post-create, resume and makes the activity visible, so the
        // menu and layout exist.
        return Robolectric.buildActivity(screen).setup().get();
    }

    @Test
    public void rootScreenHasNoUpButtonAndShowsAdGridAndShare() {
        MainActivity activity = launch(MainActivity.class);
        int options = activity.getSupportActionBar().getDisplayOptions();
        assertEquals(0, options & ActionBar.DISPLAY_HOME_AS_UP);
        LinearLayout adLayout = activity.findViewById(R.id.contentAdLayout);
        // The root screen shows ads, so exactly one banner view is added to the ad layout.
        assertEquals(1, adLayout.getChildCount());
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        assertTrue(recyclerView.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
    }

    @Test
    public void shareSendsTheAppNameAndUpFinishes() {
        MainActivity activity = launch(MainActivity.class);
        assertTrue(activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.share)));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.app_name)));

        // MenuHandler reports share as not handled, so sharing is done by the activity's own
        // onOptionsItemSelected.
        assertFalse(MenuHandler.handleItemSelected(activity, new RoboMenuItem(R.id.share)));
        assertFalse(activity.isFinishing());
        // The home item finishes the activity, which was not finishing before.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void subScreenFindsItsIndexAndKeepsUpButton() {
        Listed listed = launch(Listed.class);
        assertEquals(1, listed.index);
        int options = listed.getSupportActionBar().getDisplayOptions();
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, options & ActionBar.DISPLAY_HOME_AS_UP);
        // showsAds is false, so the ad layout stays empty.
        assertEquals(0, ((LinearLayout) listed.findViewById(R.id.contentAdLayout)).getChildCount());
        assertEquals(-1, launch(Unlisted.class).index);
    }

    @Test
    @Config(qualifiers = "w480dp-h360dp-xxhdpi")
    public void columnGridFitsColumnsToTheBaseWidth() {
        // The display's smaller side, 1080 px, over 3 spans; the grid is 1440 px wide.
        MainActivity activity = launch(MainActivity.class);
        RecyclerView shown = activity.findViewById(R.id.recyclerView);
        assertEquals(1440, shown.getWidth());
        // The base column width is 1080 / 3 = 360 px, and 1440 / 360 gives 4 columns.
        assertEquals(4, ((ColumnGridLayoutManager) shown.getLayoutManager()).getSpanCount());
        // Detached and attached again, it searches from the starting count once more.
        ViewGroup parent = (ViewGroup) shown.getParent();
        parent.removeView(shown);
        parent.addView(shown, 0);
        assertEquals(4, ((ColumnGridLayoutManager) shown.getLayoutManager()).getSpanCount());

        // Attached before it is measured: the count stays until the next layout.
        ColumnGridLayoutManager late = attachGrid(activity, activity);
        // A new grid starts with 3 spans and is not measured yet; the first layout after idling
        // changes it to 4.
        assertEquals(3, late.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, late.getSpanCount());

        final Resources resources = activity.getResources();
        // Answers false only for fit_columns and passes every other lookup to the real resources.
        final Resources noFit = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == R.bool.fit_columns ? false : super.getBoolean(id);
            }
        };
        // The grid gets its resources from this context, so with fitting off it keeps its starting
        // 3 spans after layout.
        ColumnGridLayoutManager fixed = attachGrid(activity, new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return noFit;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, fixed.getSpanCount());
    }

    private static ColumnGridLayoutManager attachGrid(MainActivity activity, Context context) {
        RecyclerView recyclerView = new RecyclerView(context);
        // Starts at 3 spans, 100 px tall and as wide as the parent, the same width as the shown
        // grid.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(context, 3);
        recyclerView.setLayoutManager(layoutManager);
        ViewGroup parent = (ViewGroup) activity.findViewById(R.id.recyclerView).getParent();
        parent.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        return layoutManager;
    }
}
