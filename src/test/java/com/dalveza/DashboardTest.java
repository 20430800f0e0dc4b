/*
 * Checks what MainActivity's dashboard shows right after start and after its first downloads: the
 * topic labels, the site tiles of the last topic, news tiles filled from server data, images, and
 * refreshing a single topic. Expected tile titles come from the server's JSON through titles. The
 * download tests poll with waitFor because news arrives on background threads.
 */
package com.dalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveza.activity.ImageViewSpinner;

import com.dalveza.activity.R;
import com.dalveza.newsfeed.NewsListFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import com.dalveza.newsfeed.WebsiteNewsAdapter;

public class DashboardTest extends AppTestBase {

    @Test
    public void startShowsTheTenTopicsAndTheSitesTiles() throws Exception {
        start();
        assertEquals("Uganda News", activity.getSupportActionBar().getTitle().toString());
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.adView)).getChildCount());
        // Even rows hold the ten topic labels. Odd row 19 holds topic 9's tiles, which list sites
        // instead of news.
        for (int topic = 0; topic < 10; topic++) {
            assertEquals(NewsListFragment.URL_TITLES.get(topic),
                    ((TextView) dashboardRow(2 * topic).findViewById(R.id.txtTitle)).getText().toString());
        }
        // The site names in sorted order; the first seven fill topic 9's tiles, and its eighth
        // tile is not visible.
        final List<String> sites = new ArrayList<String>(new TreeSet<String>(WebsiteNewsAdapter.NEWS_SITES.keySet()));
        for (int tile = 1; tile <= 7; tile++) {
            assertEquals(sites.get(tile - 1), tileTitle(9, tile));
        }
        assertTrue(tile(9, 8).getVisibility() != android.view.View.VISIBLE);
    }

    @Test
    public void newsFillsEveryTopicsTilesTwoSecondsAfterStart() throws Exception {
        start();
        // Before the first download completes, the first tile has no title.
        assertEquals("", tileTitle(0, 1));
        waitForNews(0);
        waitForNews(8);
        final List<String> uganda = titles(0, UGANDAN);
        for (int tile = 1; tile <= 7; tile++) {
            assertEquals(uganda.get(tile - 1), tileTitle(0, tile));
        }
        assertEquals(View.GONE, tile(0, 8).getVisibility());
        assertEquals(titles(8, "bbcLatestNews", "newVisionLatestNews").get(0), tileTitle(8, 1));
        // Allows one optional space on each side and a 12-hour time such as (Updated: 9:05 PM).
        assertTrue(((TextView) dashboardRow(0).findViewById(R.id.txtUpdateTme)).getText().toString()
                .matches(" ?\\(Updated: \\d{1,2}:\\d{2} [AP]M\\) ?"));
        // The thumbnails, and the topic's header image.
        final ImageViewSpinner spinner = (ImageViewSpinner) tile(0, 1).findViewById(R.id.imageSpinner1);
        // The spinner's second child becomes visible once the thumbnail has loaded, and by then
        // its first child is gone.
        waitFor(() -> spinner.getChildAt(1).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, spinner.getChildAt(0).getVisibility());
        final ImageView header = (ImageView) dashboardRow(0).findViewById(R.id.imgTopic);
        waitFor(() -> header.getDrawable() != null);
    }

    @Test
    public void leavingBeforeTheFirstDownloadStopsItAndTheRepeatingRefresh() throws Exception {
        start();
        controller.pause().stop().destroy();
        idleFor(3000);
        // No request reached the server within three seconds, so both the first download and the
        // repeating refresh ended with the activity.
        assertEquals(0, server.requests);
    }

    @Test
    public void refreshButtonUpdatesThatTopicAlone() throws Exception {
        start();
        waitForNews(1);
        waitForNews(2);
        addArticle("monitorLatestNews", 1, "Fresh politics story");
        addArticle("monitorLatestNews", 2, "Fresh business story");
        // Row 2 is topic 1's label row, which holds its refresh button.
        dashboardRow(2).findViewById(R.id.btnRefresh).performClick();
        waitFor(() -> tileTitle(1, 1).equals("Fresh politics story"));
        idleFor(1000);
        // Topic 2 was not refreshed. Its added article is now first in titles, so the tile still
        // shows the entry at index 1.
        assertEquals(titles(2, UGANDAN).get(1), tileTitle(2, 1));
    }
}
