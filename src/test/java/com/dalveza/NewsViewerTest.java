/*
 * Checks the article viewer opened from a dashboard tile: pager position and page title, the
 * page's text fields, link and thumbnail, the web view's content and text zoom, the share chooser,
 * and that a refresh while reading keeps the page in the pager. Expected values are looked up in
 * the running server's data by title through item, so the test follows whatever that data holds.
 */
package com.dalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalveza.activity.ImageViewSpinner;
import com.dalveza.activity.R;
import com.dalveza.newsfeed.NewsViewerPager;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class NewsViewerTest extends AppTestBase {

    @Test
    public void tileOpensTheArticleWithItsLinkTextSizeAndShare() throws Exception {
        start();
        final View page = openTile(3);
        final List<String> titles = titles(0, UGANDAN);
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Tile 3 is expected at pager index 2 with the title "3/" plus the title count: the pager
        // index is zero-based while the shown page number is one-based.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3/" + titles.size(), pager.getAdapter().getPageTitle(2).toString());

        // titles.get(2) is the third title, the one the opened tile is expected to show.
        final String title = titles.get(2);
        final JSONObject item = item(title);
        assertEquals(title, ((TextView) page.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(item.getString("description"), ((TextView) page.findViewById(R.id.summaryDetails)).getText().toString());
        final String date = ((TextView) page.findViewById(R.id.txtNewsDate)).getText().toString();
        assertTrue(date.startsWith("Published ") && date.contains(item.getString("author")) && date.contains("http://www."));
        // getSpans over 0..100 finds the link only if it starts within the first 100 characters;
        // link[0] throws if there is none.
        final URLSpan[] link = ((Spanned) ((TextView) page.findViewById(R.id.txtSourceLink)).getText()).getSpans(0, 100, URLSpan.class);
        assertEquals(item.getString("url"), link[0].getURL());
        final ImageViewSpinner thumbnail = (ImageViewSpinner) page.findViewById(R.id.thumbNail);
        // The second child of the spinner turning visible is what the test takes as the thumbnail
        // having loaded.
        waitFor(() -> thumbnail.getChildAt(1).getVisibility() == View.VISIBLE);

        final WebView webView = (WebView) page.findViewById(R.id.webNewsDetails);
        assertEquals(item.getString("newsItem"), shadowOf(webView).getLastLoadDataWithBaseURL().data);
        // The web view must open at a zoom of 125 before the seek bar is touched.
        assertEquals(125, webView.getSettings().getTextZoom());
        final SeekBar seekBar = (SeekBar) page.findViewById(R.id.textSizeSeekBar);
        // Calling the listener directly with fromUser true mimics a drag to 180 without any touch
        // events.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 180, true);
        assertEquals(180, webView.getSettings().getTextZoom());

        page.findViewById(R.id.shareButton).performClick();
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Shared from Fast Uganda News App: " + title, share.getStringExtra(Intent.EXTRA_SUBJECT));
        final String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must start with the title, carry the article URL and contain no
        // paragraph tag.
        assertTrue(text.startsWith(title) && text.contains(item.getString("url")) && !text.contains("<p>"));

        // News that arrives while reading leaves the page in the pager.
        addArticle("monitorLatestNews", 0, "Story while reading");
        activity.updateNewsFromServer(0);
        // Waiting for the new title on the dashboard makes sure the refresh has been applied
        // before the parent is checked; checking at once could pass before any update happened.
        waitFor(() -> tileTitle(0, 1).equals("Story while reading"));
        assertEquals(pager, page.getParent());
    }

    /**
     * Searches each source's items in the server's data in order and returns the first whose title
     * matches; equal titles in two sources give the first source's item, and an absent title fails
     * the test with an AssertionError naming it.
     */
    protected JSONObject item(String title) throws Exception {
        for (int s = 0; s < server.data.getJSONArray("sources").length(); s++) {
            final org.json.JSONArray items = server.data.getJSONArray("sources").getJSONObject(s).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).getString("title").equals(title)) {
                    return items.getJSONObject(i);
                }
            }
        }
        throw new AssertionError(title);
    }
}
