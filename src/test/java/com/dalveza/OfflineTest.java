/*
 * Shows that a dashboard filled from the server comes back after the activity is destroyed and the
 * server stopped: tile titles match at once, the same thumbnails load again, and a no-network
 * toast appears. The first run waits for all nine topics and for no spinner to still show its
 * loading text, so a settled state is compared.
 */
package com.dalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dalveza.activity.ImageViewSpinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class OfflineTest extends AppTestBase {

    @Test
    public void newsStoredOnPauseIsShownAgainWithoutNetwork() throws Exception {
        start();
        for (int topic = 0; topic < 9; topic++) {
            waitForNews(topic);
        }
        waitFor(() -> thumbnails(View.VISIBLE).isEmpty());
        final List<String> shown = thumbnails(View.GONE);
        // More than 20 loaded thumbnails are required so the later comparison covers a real spread
        // of tiles.
        assertTrue(shown.size() > 20);
        final String uganda = tileTitle(0, 1);
        final String sports = tileTitle(4, 3);
        controller.pause().stop().destroy();
        // With the HTTP server stopped, nothing answers the second start's requests.
        server.stop();
        server = null;

        start();
        assertEquals(uganda, tileTitle(0, 1));
        assertEquals(sports, tileTitle(4, 3));
        // The thumbnails come back from the disk cache.
        waitFor(() -> thumbnails(View.GONE).equals(shown));
        waitFor(() -> "There's no network connection at the moment, Try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(uganda, tileTitle(0, 1));
    }

    /** The news tiles whose spinner's "loading" text has the given visibility, as "topic/tile". */
    private List<String> thumbnails(int loadingVisibility) {
        final List<String> tiles = new ArrayList<String>();
        for (int topic = 0; topic < 9; topic++) {
            for (int tile = 1; tile <= 10; tile++) {
                final ImageViewSpinner spinner = (ImageViewSpinner) tile(topic, tile).findViewById(
                        activity.getResources().getIdentifier("imageSpinner" + tile, "id", activity.getPackageName()));
                // Only tiles with a title and a visible spinner count, so empty slots among the
                // ten per topic are skipped.
                if (tileTitle(topic, tile).length() > 0 && spinner.getVisibility() == View.VISIBLE
                        && spinner.getChildAt(0).getVisibility() == loadingVisibility) {
                    tiles.add(topic + "/" + tile);
                }
            }
        }
        return tiles;
    }
}
