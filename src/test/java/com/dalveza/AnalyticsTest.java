/*
 * Checks what the app reports to analytics by reading the log lines written under the GAv4 tag,
 * which logHits turns on before each test. hitSent scans those lines for a delivery request
 * containing every given fragment. The tests either poll it through waitFor while screens change,
 * or check it once after an uncaught exception on another thread.
 */
package com.dalveza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.dalveza.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AnalyticsTest extends AppTestBase {

    @Before
    public void logHits() {
        // Turns on verbose logging for this tag, so that the hit lines scanned by hitSent can be
        // recorded.
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
    }

    /** True once analytics was asked to deliver a hit holding all the parts. */
    private static boolean hitSent(String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            // A line matches only if it is a delivery request and, through the &= below, contains
            // every part; with no parts, any delivery request matches.
            boolean all = item.msg.startsWith("Hit delivery requested");
            for (String part : parts) {
                all &= item.msg.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void dashboardListAndViewerSendScreenViews() throws Exception {
        start();
        waitFor(() -> hitSent("tid=UA-00000000-1", "t=screenview", "cd=Dashboard: [NewsSource [name=MONITOR]"));
        // The list screen's name must end with the same index that is passed here.
        activity.displayNewsFragment(4);
        waitFor(() -> hitSent("t=screenview", "cd=News List: [", "] Index: 4"));
        openTile(2);
        waitFor(() -> hitSent("t=screenview", "cd=News Viewer: [", "] Index: 0"));
    }

    @Test
    public void uncaughtExceptionIsReportedWithItsThreadAndStack() throws Exception {
        start();
        final Thread worker = new Thread(() -> {
            throw new IllegalStateException("broken feed");
        }, "feed-worker");
        worker.start();
        worker.join();
        // Runs whatever the exception handling posted to the main thread, because the check below
        // is made once and does not poll.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hitSent("t=exception", "exd=Th: feed-worker, Ex: java.lang.IllegalStateException: broken feed"));
    }
}
