/*
 * Checks helpers the app uses outside its screens: HttpServerMessaging's GET and POST calls, with
 * and without RequestParams, against the test server; URLImageLoader turning an img tag into a
 * sized drawable; and Utility's URL encoding and cache keys. Answer keeps the latest listener
 * callback, and get waits through waitFor until a callback has fired.
 */
package com.dalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.dalveza.http.HttpServerMessaging;
import com.dalveza.impl.Utility;
import com.dalveza.storage.URLImageLoader;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

public class HelpersTest extends AppTestBase {

    /**
     * Every request below goes to the server started by AppTestBase.
     */
    private static final String NEWS = "http://dalveza-api.example/mobileappapi/dalveza";

    /** Records what the helper hands to its listener. */
    private static class Answer implements HttpServerMessaging.HttpServerMessageListener {
        /**
         * Holds a String on success or a Throwable on error, so a single field tells the two cases
         * apart.
         */
        final AtomicReference<Object> value = new AtomicReference<Object>();

        @Override
        public void onEntityRetrieved(String string) {
            value.set(string);
        }

        @Override
        public void onErrorOccured(Throwable throwable) {
            value.set(throwable);
        }

        Object get() throws Exception {
            waitFor(() -> value.get() != null);
            return value.get();
        }
    }

    private static RequestParams bbcParams() {
        final RequestParams params = new RequestParams();
        params.put("topicIndex", "8");
        // An empty current key returns every item of the topic, as the size check against all bbc
        // titles shows.
        params.put("bbcCurrentKey", "");
        return params;
    }

    @Test
    public void getAndPostHandTheBodyOrTheErrorToTheListener() throws Exception {
        final Answer get = new Answer();
        HttpServerMessaging.makeRequest(NEWS + "?topicIndex=0&monitorCurrentKey=", get);
        // The body is JSON whose array under the source's key has one entry for each item the
        // server holds for that topic.
        assertEquals(titles(0, "monitorLatestNews").size(), new JSONObject((String) get.get()).getJSONArray("monitorLatestNews").length());

        final Answer getWithParams = new Answer();
        HttpServerMessaging.makeRequest(NEWS, bbcParams(), getWithParams);
        assertEquals(titles(8, "bbcLatestNews").size(), new JSONObject((String) getWithParams.get()).getJSONArray("bbcLatestNews").length());

        final Answer post = new Answer();
        HttpServerMessaging.makePostRequest(NEWS + "?topicIndex=1", post);
        assertEquals(5, new JSONObject((String) post.get()).getInt("appVersion"));

        final Answer postWithParams = new Answer();
        HttpServerMessaging.makePostRequest(NEWS, bbcParams(), postWithParams);
        assertEquals(titles(8, "bbcLatestNews").size(), new JSONObject((String) postWithParams.get()).getJSONArray("bbcLatestNews").length());

        final Answer missing = new Answer();
        HttpServerMessaging.makeRequest("http://dalveza-api.example/thumbs/none.png", missing);
        // A path the server has nothing for is reported through onErrorOccured rather than as a
        // body.
        assertTrue(missing.get() instanceof Throwable);
    }

    @Test
    public void urlImageLoaderGivesHtmlADrawableOfTheImagesSize() throws Exception {
        start();
        final URLImageLoader loader = new URLImageLoader(activity.getResources(), activity.getImageDownloader());
        final Spanned html = (Spanned) Html.fromHtml("<p>Story <img src=\"http://dalveza-api.example/thumbs/t3.png\"></p>", loader, null);
        final Drawable drawable = html.getSpans(0, html.length(), ImageSpan.class)[0].getDrawable();
        // The bounds must cover the full intrinsic size. The next check fixes width to height at
        // 120 to 90, as in 120 by 90 or 240 by 180.
        assertEquals(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()), drawable.getBounds());
        assertEquals(120 * drawable.getIntrinsicHeight(), 90 * drawable.getIntrinsicWidth());
        assertTrue(drawable.getIntrinsicWidth() > 0);

        // An image that cannot be fetched gives null instead of a drawable.
        assertNull(loader.getDrawable("http://dalveza-api.example/thumbs/none.png"));
    }

    @Test
    public void imageUrlsAreMadeSafeAndKeyedByTheirEnd() {
        // Spaces and non-ASCII characters become percent escapes, while a % already present stays
        // as it is.
        assertEquals("http://x.test/a%20b%E9%", Utility.encode("http://x.test/a b\u00e9%"));
        assertEquals("http://x.test/%E4%B8%AD.png", Utility.encode("http://x.test/\u4e2d.png"));
        final String url = "http://dalveza-api.example/thumbs/" + "Photo-".repeat(20) + "End.png";
        final String key = Utility.getUniqueKeyFromUrl(url);
        // A long URL gives a key of exactly 63 characters that keeps the URL's lowercased end,
        // with the dash and dot dropped.
        assertEquals(63, key.length());
        assertTrue(key.endsWith("photophotoendpng"));
    }
}
