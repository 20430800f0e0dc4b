/*
 * Checks the fragment back stack, the action bar's up arrow and its title as the dashboard opens a
 * list and then a story. Also checks the interstitial request made on returning to the root. depth
 * and upShown read that state. lastAdLog reads the newest line logged under the Inte tag, whose
 * text reports whether enough time has passed and whether an ad is loaded.
 */
package com.dalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import com.dalveza.activity.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class NavigationTest extends AppTestBase {

    private boolean upShown() {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private int depth() {
        return activity.getSupportFragmentManager().getBackStackEntryCount();
    }

    private String lastAdLog() {
        // Throws an index error if nothing has been logged under the tag yet.
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Inte");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void backAndUpPopTheStackAndTheRootAsksForAnInterstitial() throws Exception {
        start();
        waitForNews(2);
        assertTrue(!upShown());
        // Row 4 is topic 2's label row, and its list button opens the Business list one level
        // deep.
        dashboardRow(4).findViewById(R.id.btnList).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, depth());
        assertTrue(upShown());
        assertEquals("Business", activity.getSupportActionBar().getTitle().toString());
        final ListView list = (ListView) activity.findViewById(R.id.feeds_listView);
        waitFor(() -> list.getCount() > 1);
        // Position 1 is the first headline, since position 0 is the list's header.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, depth());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, depth());
        assertTrue(upShown());
        // Counted before going up, so the check below can require exactly one new ad line.
        final int adLogs = ShadowLog.getLogsForTag("Inte").size();
        activity.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, depth());
        assertTrue(!upShown());
        assertEquals("Uganda News", activity.getSupportActionBar().getTitle().toString());
        // At the root the interstitial is asked for: none has loaded, and none showed this hour.
        assertEquals(adLogs + 1, ShadowLog.getLogsForTag("Inte").size());
        assertEquals("Show add called: show elasped time is: true and is loaded: false", lastAdLog());
    }

    @Test
    public void interstitialWaitsAnHourAfterARecreation() throws Exception {
        start();
        // recreate builds a new MainActivity, so the reference is taken again from the controller.
        controller.recreate();
        activity = controller.get();
        // Opening one list and going back returns to the root, which asks for the interstitial;
        // after the recreation it reports that the time has not yet elapsed.
        dashboardRow(0).findViewById(R.id.btnList).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Show add called: show elasped time is: false and is loaded: false", lastAdLog());
    }
}
