/*
 * Runs the app end to end against a local news server: permissions granted, MainActivity built,
 * the main looper pumped until textView1 has text or 20 seconds pass, the first-start tour clicked
 * through, then the window drawn into a PNG under target. The server is stopped in finally, so a
 * failed run still shuts it down.
 */
package com.dalveza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalveza.activity.MainActivity;
import com.dalveza.activity.R;
import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import newsserver.NewsServer;

/**
 * Starts the app: the news server stand-in, then the real MainActivity. Once the news is on the
 * dashboard it writes a screenshot of the window. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // Granted at install on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        final NewsServer server = new NewsServer();
        try {
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final long end = System.currentTimeMillis() + 20000;
            // The loop ends once textView1 has text, or after 20 seconds even if it never does;
            // the screenshot is taken either way.
            while (System.currentTimeMillis() < end && ((TextView) activity.findViewById(R.id.textView1)).getText().length() == 0) {
                // Each idle runs tasks posted to the main looper; the sleep gives background
                // network work time to post its results.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // Go through the first-start tour as a user would, then let the thumbnails arrive.
            ShowcaseView tour;
            // Each click should dismiss one step; the loop stops when no ShowcaseView is left in
            // the window or the one found is no longer showing.
            while ((tour = findTour(activity.getWindow().getDecorView())) != null && tour.isShowing()) {
                findButton(tour).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Twenty rounds of idle and a 100 ms sleep give about two seconds for thumbnails to
            // arrive.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            final View window = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; a zero width or height makes
            // createBitmap throw.
            final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            final File file = new File("target/screenshot.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first search that checks the view itself first, then children in order, returning the
     * first ShowcaseView; for a view that is not a ViewGroup the instanceof check ends the loop at
     * once.
     */
    private static ShowcaseView findTour(View view) {
        if (view instanceof ShowcaseView) {
            return (ShowcaseView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final ShowcaseView found = findTour(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Looks only at direct children, not deeper ones, and returns null when none is a Button.
     */
    private static Button findButton(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof Button) {
                return (Button) group.getChildAt(i);
            }
        }
        return null;
    }
}
