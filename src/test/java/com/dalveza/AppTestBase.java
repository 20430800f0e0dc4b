/*
 * Base for the app's Robolectric tests. Before each test it grants the network permissions and
 * starts a NewsServer, and after each test it destroys any running MainActivity and then stops the
 * server. Tests call start to build a fresh activity, then drive it through the row and tile
 * lookups and the main-looper helpers click, waitFor and idleFor. titles and addArticle read and
 * change server.data, the JSON the server answers from, so expected values come from the same data
 * the app downloads.
 */
package com.dalveza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveza.activity.MainActivity;
import com.dalveza.activity.R;
import com.dalveza.newsfeed.NewsViewerPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import newsserver.NewsServer;

/** Starts the news server stand-in for each test, and drives the real MainActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Replaced by startServer for every test; a test that stops it early sets it to null, so
     * stopServer does not stop it a second time.
     */
    protected NewsServer server;
    /**
     * Both this and activity are set by start and read by finish; they stay null until a test
     * calls start.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Granted at install on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        server = new NewsServer();
    }

    @After
    public void stopServer() {
        // The activity is ended before the server stops.
        finish();
        if (server != null) {
            server.stop();
        }
    }

    protected MainActivity start() {
        // Any earlier activity is destroyed first, so a test can call start twice and only the
        // newest activity reacts to news.
        finish();
        // setup takes the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Ends the running activity, so that its late news answers change nothing. */
    private void finish() {
        // isDestroyed stops a second destroy when a test has already ended the activity through
        // controller.
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Answers a dialog and lets its button's message run. */
    protected static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Twenty seconds of wall time. The sleep gives the app's background threads, which idle
        // does not run, time to make progress.
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle after success, so that work posted together with the change that met the
        // condition also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        // Unlike waitFor, this always runs for the full time, which suits checks that something
        // does not happen.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The dashboard's prebuilt row: the label of a topic at 2 * topic, its tiles at 2 * topic + 1. */
    protected View dashboardRow(int position) {
        final ListView list = (ListView) activity.findViewById(R.id.listViewDashBaord);
        // Asks the adapter for the row with a null convertView instead of taking a child of the
        // ListView, so rows that are not laid out on screen can still be read.
        return list.getAdapter().getView(position, null, list);
    }

    protected View tile(int topic, int tile) {
        // Tiles are numbered from 1 and looked up by id name, so tile 3 of topic 2 is the view
        // tileLayout3 in row 5.
        return dashboardRow(2 * topic + 1).findViewById(
                activity.getResources().getIdentifier("tileLayout" + tile, "id", activity.getPackageName()));
    }

    protected String tileTitle(int topic, int tile) {
        // For example, topic 0 and tile 1 give textView1 inside tileLayout1 of row 1.
        return ((TextView) tile(topic, tile).findViewById(
                activity.getResources().getIdentifier("textView" + tile, "id", activity.getPackageName()))).getText().toString();
    }

    /** Waits for the first news of a topic to reach its first tile. */
    protected void waitForNews(final int topic) throws Exception {
        waitFor(() -> tileTitle(topic, 1).length() > 0);
    }

    /** The titles of a topic in the server's data from the given news keys, newest first. */
    protected List<String> titles(int topic, String... newsKeys) throws Exception {
        // Items from every listed source are pooled before sorting, so the result mixes sources
        // newest first.
        final List<JSONObject> items = new ArrayList<JSONObject>();
        final JSONArray sources = server.data.getJSONArray("sources");
        for (int s = 0; s < sources.length(); s++) {
            if (Arrays.asList(newsKeys).contains(sources.getJSONObject(s).getString("newsJsonKey"))) {
                final JSONArray all = sources.getJSONObject(s).getJSONArray("items");
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).getInt("topicIndex") == topic) {
                        items.add(all.getJSONObject(i));
                    }
                }
            }
        }
        // optLong gives 0 when dateTime is missing, which puts such items last.
        items.sort((a, b) -> Long.compare(b.optLong("dateTime"), a.optLong("dateTime")));
        final List<String> titles = new ArrayList<String>();
        for (JSONObject item : items) {
            titles.add(item.getString("title"));
        }
        return titles;
    }

    /** Adds an article to the server's data, newer than any other. */
    protected void addArticle(String newsKey, int topic, String title) throws Exception {
        final JSONArray sources = server.data.getJSONArray("sources");
        for (int s = 0; s < sources.length(); s++) {
            if (sources.getJSONObject(s).getString("newsJsonKey").equals(newsKey)) {
                // Every source with this key gets the item. Its url is built from the title's
                // hash, so two different titles usually give two different urls.
                sources.getJSONObject(s).getJSONArray("items").put(new JSONObject().put("topicIndex", topic)
                        .put("url", "http://example.test/" + title.hashCode()).put("title", title)
                        .put("description", title).put("dateTime", System.currentTimeMillis())
                        .put("thumbnail", "t1.png").put("newsItem", "<p>" + title + "</p>").put("author", "Test"));
            }
        }
    }

    /** Taps a tile of topic 0 once its news is there, and gives the page it opens. */
    protected View openTile(int tile) throws Exception {
        waitForNews(0);
        tile(0, tile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The viewer is taken as the last fragment in the manager's list, which is the one the
        // click has just added.
        final NewsViewerPager viewer = (NewsViewerPager) fragments.get(fragments.size() - 1);
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, with
        // positions from 0, so tile 2 is page 1.
        return viewer.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + (tile - 1)).getView();
    }

    /**
     * The four source keys whose items the tests pool when they build the expected titles for
     * topics 0, 1 and 2.
     */
    protected static final String[] UGANDAN = { "monitorLatestNews", "newVisionLatestNews", "bukeddeLatestNews", "independentLatestNews" };
}
