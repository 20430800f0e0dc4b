/*
 * Covers the two dashboard prompts: the update dialog, shown when the server's appVersion is above
 * MainActivity.APP_VERSION, and the rate dialog, driven by how many times the dashboard is built.
 * Each test checks when a dialog appears, counted through ShadowDialog's list of shown dialogs,
 * and where the positive button sends the user, read from the data of the next started activity.
 */
package com.dalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dalveza.activity.MainActivity;
import com.dalveza.impl.Hinter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PromptsTest extends AppTestBase {

    private static final String MARKET = "market://details?id=com.dalveza.activity";
    private static final String WEB_STORE = "http://play.google.com/store/apps/details?id=com.dalveza.activity";

    @Test
    public void newerServerVersionShowsTheUpdateDialogOnceAndItsButtonOpensTheStore() throws Exception {
        // One above the app's own version is enough to count as newer.
        server.data.put("appVersion", MainActivity.APP_VERSION + 1);
        start();
        waitForNews(0);
        // Waiting for a second topic as well shows that a second answer with the same newer
        // version adds no second dialog.
        waitForNews(7);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(dialog).getTitle().toString());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void updateButtonOpensTheWebStoreWhereNoStoreAppAnswersAndShowsAgainAfterAResume() throws Exception {
        server.data.put("appVersion", MainActivity.APP_VERSION + 1);
        start();
        // With checkActivities on, Robolectric only starts intents that a registered activity
        // resolves; only the web store URL gets a resolver here, so the test expects the button to
        // fall back to the web address.
        shadowOf(activity.getApplication()).checkActivities(true);
        final ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_STORE)), browser);
        waitForNews(0);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(WEB_STORE, shadowOf(activity).getNextStartedActivity().getDataString());

        // A refresh in the same session sees the newer version again but must add no dialog; after
        // a pause and resume the next refresh must show it a second time.
        activity.updateNewsFromServer(0);
        idleFor(1000);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        controller.pause().resume();
        activity.updateNewsFromServer(0);
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
    }

    @Test
    public void ratePromptShowsOnTheFifthDashboardAndYesOpensTheStoreForGood() throws Exception {
        // The first four starts must show no rate dialog; the fifth must.
        for (int start = 1; start <= 4; start++) {
            start();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        start();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate this app", shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());
        start();
        // After Yes, a later start must show no further dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** Calls showMenuHint as each dashboard build does, and gives the number of rate dialogs shown. */
    private int menuHints(Hinter hinter, int calls) {
        // The count is a difference, so dialogs shown before the call are not included.
        final int before = ShadowDialog.getShownDialogs().size();
        for (int i = 0; i < calls; i++) {
            hinter.showMenuHint();
        }
        return ShadowDialog.getShownDialogs().size() - before;
    }

    @Test
    public void ratePromptLaterComesBackEveryTenthTimeAndNoStopsIt() throws Exception {
        start();
        final SharedPreferences settings = activity.getSharedPreferences("rules", Context.MODE_PRIVATE);
        final Hinter hinter = new Hinter(settings, activity);
        // Traced counts: four calls show nothing and the fifth shows the dialog. After Later, nine
        // calls pass quietly and the tenth shows it again; after No, thirty calls show nothing and
        // no store page is opened.
        assertEquals(0, menuHints(hinter, 4));
        assertEquals(1, menuHints(hinter, 1));
        // Closed without an answer: asked again next time.
        assertEquals(1, menuHints(hinter, 1));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, menuHints(hinter, 9));
        assertEquals(1, menuHints(hinter, 1));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, menuHints(hinter, 30));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
