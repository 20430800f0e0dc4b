/*
 * Checks the topic list opened from the dashboard: the spinner before the rows, each row's fields,
 * the pull-to-refresh header, and opening a story at its page in the pager. For topic 9 it checks
 * the list of sites, each opened in a WebView with a progress bar and a refresh button. openList
 * clicks a label row's list button and runs the fragment transaction at once, so that the list
 * view can be found.
 */
package com.dalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalveza.activity.R;
import com.dalveza.newsfeed.NewsItem;
import com.dalveza.newsfeed.NewsViewerPager;
import com.dalveza.newsfeed.WebsiteNewsAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class NewsListTest extends AppTestBase {

    private ListView openList(int topic) {
        dashboardRow(2 * topic).findViewById(R.id.btnList).performClick();
        // Without this the transaction would still be pending, and findViewById would not find the
        // list.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (ListView) activity.findViewById(R.id.feeds_listView);
    }

    @Test
    public void listButtonShowsTheTopicsHeadlinesAndOpensATappedRow() throws Exception {
        start();
        final ListView list = openList(0);
        assertEquals("Uganda News", activity.getSupportActionBar().getTitle().toString());
        // Empty at first: the spinner, then the rows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.newsProgressBar).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getCount() > 1);
        assertEquals(View.GONE, activity.findViewById(R.id.newsProgressBar).getVisibility());

        final List<String> titles = titles(0, UGANDAN);
        // Row 0 is the refresh header, so the list has one row more than the server has titles for
        // the topic.
        assertEquals(titles.size() + 1, list.getCount());
        final View row = list.getAdapter().getView(1, null, list);
        assertEquals(titles.get(0), ((TextView) row.findViewById(R.id.txtSummary)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.details)).getText().toString().startsWith(titles.get(0)));
        assertTrue(((TextView) row.findViewById(R.id.txtNewsDate)).getText().toString().startsWith("Published "));
        assertTrue(((TextView) row.findViewById(R.id.txtSource)).getText().toString().startsWith("Source: http://www."));
        assertEquals(View.VISIBLE, row.findViewById(R.id.thumbNail).getVisibility());
        assertEquals(titles.get(0), ((NewsItem) list.getItemAtPosition(1)).getTitle());

        // The pull-to-refresh header starts a reload and is reset when it ends. Clicked once the
        // dashboard's first refresh is over, since a refresh without a listener takes its place.
        idleFor(2500);
        addArticle("monitorLatestNews", 0, "Pulled Uganda story");
        final TextView header = (TextView) list.getAdapter().getView(0, null, list);
        header.performClick();
        // Tapping the header changes its text to Loading... at once, before any answer arrives.
        assertEquals("Loading...", header.getText().toString());
        // Touched while the news arrives, which lays its rows out again.
        waitFor(() -> {
            list.onTouchModeChanged(true);
            return header.getText().toString().startsWith("Tap or pull");
        });
        // The added article is the newest, so it lands at position 1, just below the header.
        assertEquals("Pulled Uganda story", ((NewsItem) list.getItemAtPosition(1)).getTitle());

        // Position 3 is the third headline, so the pager opens at page 2. Its title counts from 1
        // over the row count including the header: with 20 titles it reads 3/21.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3/" + (titles.size() + 1), pager.getAdapter().getPageTitle(2).toString());
    }

    @Test
    public void otherNewsSourcesListsTheSitesAndOpensOneInAWebView() throws Exception {
        start();
        final ListView list = openList(9);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final List<String> sites = new ArrayList<String>(new TreeSet<String>(WebsiteNewsAdapter.NEWS_SITES.keySet()));
        // 18 sites give 19 rows once the header is included.
        assertEquals(18, sites.size());
        assertEquals(19, list.getCount());
        for (int i = 0; i < sites.size(); i++) {
            final ImageView logo = (ImageView) list.getAdapter().getView(i + 1, null, list).findViewById(R.id.thumbNail);
            // Logos follow the sorted site order, offset by one for the header, and each shows the
            // drawable its site entry names.
            assertEquals(WebsiteNewsAdapter.NEWS_SITES.get(sites.get(i)).getDrawable(),
                    shadowOf(logo.getDrawable()).getCreatedFromResId());
        }

        // Row 2 is the second site in sorted order, so it opens at page 1 of the pager.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final String site = sites.get(1);
        assertEquals(site, activity.getSupportActionBar().getTitle().toString());
        final NewsViewerPager viewer = (NewsViewerPager) activity.getSupportFragmentManager().getFragments()
                .get(activity.getSupportFragmentManager().getFragments().size() - 1);
        final Fragment page = viewer.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        final WebView webView = (WebView) page.getView().findViewById(R.id.webNewsDetails);
        final String url = WebsiteNewsAdapter.NEWS_SITES.get(site).getUrl();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        final ProgressBar progress = (ProgressBar) page.getView().findViewById(R.id.progBar);
        // Drives NewsWebViewClient through the WebView's chrome client: below 100 the bar shows
        // the value and stays visible, and at 100 it is gone.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // Loading another page first shows that refresh reloads the site's own URL, not the
        // current one.
        webView.loadUrl("http://elsewhere.test/");
        page.getView().findViewById(R.id.refreshButton).performClick();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }
}
