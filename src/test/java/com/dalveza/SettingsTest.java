/*
 * Checks that the options menu and the preference screen act on the running dashboard and article
 * viewer without a restart. Most tests write to the default shared preferences and then expect the
 * effect at once or after a wait: source switches refilter the tiles, the tile count hides tiles,
 * the refresh period reschedules updates, article options reach the web view, and clearing the
 * cache empties every topic.
 */
package com.dalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dalveza.activity.R;
import com.dalveza.preferences.PrefrencesAndSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class SettingsTest extends AppTestBase {

    /**
     * The same preferences the preference screen edits, PreferenceManager's default file for the
     * activity.
     */
    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void menuRefreshesEveryTopicOpensSettingsAndShowsAbout() throws Exception {
        start();
        waitForNews(0);
        waitForNews(6);
        // Articles are added for two topics under two sources, and one refresh click must bring in
        // both, so the menu refresh is shown to cover more than one topic.
        addArticle("bukeddeLatestNews", 0, "Fresh Uganda story");
        addArticle("independentLatestNews", 6, "Fresh opinion");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitFor(() -> tileTitle(0, 1).equals("Fresh Uganda story") && tileTitle(6, 1).equals("Fresh opinion"));

        shadowOf(activity).clickMenuItem(R.id.settings);
        // Settings opens as a separate activity, checked by the class name of the started intent.
        assertEquals(PrefrencesAndSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.about);
        final AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About Uganda News", shadowOf(about).getTitle().toString());
        assertEquals(activity.getString(R.string.about_menu_item), shadowOf(about).getMessage().toString());
    }

    @Test
    public void sourcesAndTilesTakeEffectAtOnce() throws Exception {
        start();
        // The source is expected to be on by default; false is only the fallback for an absent
        // key.
        assertTrue(preferences().getBoolean("pref_key_monitor_news_source", false));
        waitForNews(0);
        waitForNews(3);
        preferences().edit().putBoolean("pref_key_monitor_news_source", false).commit();
        // With that source off, the tiles must show the titles of the three remaining sources in
        // order.
        final List<String> uganda = titles(0, "newVisionLatestNews", "bukeddeLatestNews", "independentLatestNews");
        final List<String> world = titles(3, "newVisionLatestNews", "bukeddeLatestNews", "independentLatestNews");
        for (int tile = 1; tile <= 7; tile++) {
            // tile is one-based, so tile - 1 indexes the list; with five titles, for example,
            // tiles 6 and 7 must read "".
            assertEquals(tile <= uganda.size() ? uganda.get(tile - 1) : "", tileTitle(0, tile));
            assertEquals(tile <= world.size() ? world.get(tile - 1) : "", tileTitle(3, tile));
        }

        // The tile count is a string preference; "3" keeps tile 3 visible and hides tile 4.
        preferences().edit().putString("prefTilesSize", "3").commit();
        assertEquals(View.VISIBLE, tile(0, 3).getVisibility());
        assertEquals(View.GONE, tile(0, 4).getVisibility());

        // A refresh with every source off asks nothing, and the next one, with a source on, is sent.
        idleFor(1000);
        preferences().edit().putBoolean("pref_key_newvision_news_source", false).putBoolean("pref_key_bukedde_news_source", false)
                .putBoolean("pref_key_independent_news_source", false).commit();
        activity.updateNewsFromServer(0);
        // The pause lets the refresh with every source off finish before one is turned back on, so
        // the second refresh is the one that must fetch the new article.
        idleFor(500);
        preferences().edit().putBoolean("pref_key_bukedde_news_source", true).commit();
        addArticle("bukeddeLatestNews", 0, "Back with Bukedde");
        activity.updateNewsFromServer(0);
        waitFor(() -> tileTitle(0, 1).equals("Back with Bukedde"));
    }

    @Test
    public void refreshPeriodReschedulesTheRepeatingRefresh() throws Exception {
        start();
        waitForNews(5);
        preferences().edit().putString("prefSyncFrequency", "1000").commit();
        // The article is added after the period changes, so the wait passes only once a later
        // repeating refresh fetches it.
        addArticle("monitorLatestNews", 5, "Fresh lifestyle story");
        waitFor(() -> tileTitle(5, 1).equals("Fresh lifestyle story"));
    }

    @Test
    public void articleSettingsReachTheOpenAndNextArticles() throws Exception {
        start();
        // Both article options are set before the article is opened, so they must be read when the
        // viewer page is built.
        preferences().edit().putBoolean("pref_key_show_images_in_news_viewer", false)
                .putBoolean("pref_key_show_zoom_control_in_news_viewer", true).commit();
        final View page = openTile(1);
        final WebView webView = (WebView) page.findViewById(R.id.webNewsDetails);
        assertFalse(webView.getSettings().getLoadsImagesAutomatically());
        assertTrue(webView.getSettings().getBuiltInZoomControls());

        // This change is made while the page is open and must reach both the web view zoom and the
        // seek bar.
        preferences().edit().putString("prefTextSize", "150").commit();
        assertEquals(150, webView.getSettings().getTextZoom());
        assertEquals(150, ((SeekBar) page.findViewById(R.id.textSizeSeekBar)).getProgress());
    }

    @Test
    public void clearNewsCacheAnsweredYesEmptiesEveryTopic() throws Exception {
        start();
        waitForNews(0);
        waitForNews(7);
        // The settings activity is built separately by Robolectric; setup() takes it through its
        // lifecycle to a shown state.
        final PrefrencesAndSettings settings = Robolectric.buildActivity(PrefrencesAndSettings.class,
                new Intent(activity, PrefrencesAndSettings.class)).setup().get();
        @SuppressWarnings("deprecation")
        final Preference clear = settings.findPreference("prefClearNewsCache");
        final ListView list = settings.getListView();
        // The clear entry is found by identity in the list adapter and clicked through the
        // ListView as a user would.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getAdapter().getItem(i) == clear) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Clearing happens on the positive answer; after it every topic's first tile must be
        // empty.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        for (int topic = 0; topic < 9; topic++) {
            assertEquals("", tileTitle(topic, 1));
        }
    }
}
