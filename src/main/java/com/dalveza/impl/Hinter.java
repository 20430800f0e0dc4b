/*
 * Shows a one-time photo hint and, now and then, a rate-the-app dialog, keeping its counters and
 * flags in the given SharedPreferences so they persist between runs. showMenuHint first asks
 * showRateDialog, which holds back the first four calls. After that the rate dialog appears if it
 * has never been answered, or on every tenth pass while a "later" answer is recorded. The dialog
 * uses this object as its click listener, and onClick records the answer through rateAppAction.
 */
package com.dalveza.impl;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;

import com.dalveza.activity.MainActivity;
import com.dalveza.activity.R;

public class Hinter implements OnClickListener {

    private final SharedPreferences settings;
    private final MainActivity activity;

    public Hinter(final SharedPreferences settings, final MainActivity activity) {
        this.settings = settings;
        this.activity = activity;
    }

    // keys used by shared preference to show rate dialog and show alert hints/dialogs
    private static final String SHOW_PHOTO_DESC = "Hinter.Show.Photo_Desc";
    /**
     * Later-counter: -2 means never ask again, and 0 to 9 counts passes of showMenuHint since the
     * last "later".
     */
    private static final String SHOW_RATE_APP_DIALOG = "Hinter.Show.Rate.App.Dialog";
    /**
     * Written only in rateAppAction, so a rate dialog closed without pressing a button leaves it
     * false and the dialog shows again on the next pass.
     */
    private static final String HAS_DIALOG_BEEN_SHOWN = "Hinter.Has.Dialog.Been.Shown";
    private static final String SHOW_RATE_QUESTION_DIALOG = "Hinter.Show.Rate.Question.Dialog";

    public void showMenuHint() {
        if (showRateDialog()) {
            final boolean hasDialogBeenShown = settings.getBoolean(HAS_DIALOG_BEEN_SHOWN, false);

            if (!hasDialogBeenShown) {
                createRateAppDialog();
            } else {
                final int val = settings.getInt(SHOW_RATE_APP_DIALOG, -2);
                if (val != -2) {
                    final int newVal = val + 1;
                    // The counter is stored only when no dialog is shown, so it stops at 9. After
                    // a reset to 0, calls store 1 through 9, and the tenth call reads 9, reaches
                    // 10 and shows the dialog. It keeps showing until a button writes a new value.
                    if (newVal % 10 == 0) {
                        createRateAppDialog();
                    } else {
                        final Editor e = settings.edit();
                        e.putInt(SHOW_RATE_APP_DIALOG, newVal);
                        e.commit();
                    }
                }
            }
        }
    }

    /**
     * The counter starts at 1 and grows only while it is not a multiple of 5. Calls one to four
     * store 2, 3, 4 and 5 and return false. From then on it stays at 5, so every call returns
     * true.
     */
    private boolean showRateDialog() {
        boolean shown = true;
        final Editor edit = settings.edit();
        final int numberOfTimes = settings.getInt(SHOW_RATE_QUESTION_DIALOG, 1);
        if (numberOfTimes % 5 != 0) {
            edit.putInt(SHOW_RATE_QUESTION_DIALOG, numberOfTimes + 1);
            edit.commit();
            shown = false;
        }
        return shown;
    }

    public void showAlertDialogs() {
        final String shown = settings.getString(SHOW_PHOTO_DESC, null);
        if (shown == null) {
            // The flag is written only after show() returns, so if showing throws, the exception
            // is swallowed and the hint is tried again on the next call.
            try {
                createHintDialog("Photo Description", "Tap on a photo to display a description",
                        activity).show();
                final Editor e = settings.edit();
                e.putString(SHOW_PHOTO_DESC, "set");
                e.commit();
            } catch (final Exception e) {

            }
        }
    }

    public static AlertDialog createHintDialog(String title, String message, Context context) {
        return createDialog("Tip: " + title, message, context);
    }

    public static AlertDialog createDialog(String title, String message, Context context) {
        final Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setPositiveButton("OK", null)
                .setTitle(title);
        return builder.create();
    }

    private void createRateAppDialog() {
        final Builder builder = new AlertDialog.Builder(activity);
        builder
                .setMessage(R.string.rate_app_version_message)
                .setPositiveButton(R.string.rate_app_button_yes, this)
                .setNegativeButton(R.string.rate_app_button_no, this)
                .setNeutralButton(R.string.rate_app_button_later, this)
                .setTitle(R.string.rate_app_dialog_title);
        builder.create().show();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int whichButton) {
        // The answer is first recorded as final (-2). If both intents below fail, it is rewritten
        // as "later" (0), so the user is asked again.
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            rateAppAction(false);
            try {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.dalveza.activity")));
                } catch (final ActivityNotFoundException anfe) {
                    // Reached when no app handles the market scheme, so the same store page is
                    // requested as a web address instead.
                    activity.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.dalveza.activity")));
                }
            } catch (final Exception e) {
                // fail silently
                rateAppAction(true);
            }
        } else if (whichButton == DialogInterface.BUTTON_NEUTRAL) {
            rateAppAction(true);
        } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
            rateAppAction(false);
        }
        dialog.dismiss();
    }

    private void rateAppAction(final boolean val) {
        final Editor e = settings.edit();
        // true means ask again later (counter 0), false means never ask again (-2). Either way the
        // dialog counts as shown.
        final int recordedVal = val ? 0 : -2;
        e.putInt(SHOW_RATE_APP_DIALOG, recordedVal);
        e.putBoolean(HAS_DIALOG_BEEN_SHOWN, true);
        e.commit();
    }
}
