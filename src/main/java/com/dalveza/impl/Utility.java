/*
 * Collects static helpers for reading the app's settings from the default SharedPreferences,
 * finding an external cache directory across Android versions, percent-encoding a string and
 * deriving a short key from a URL. Settings reads use a default when a key is missing. The
 * news-source list and the refresh time also fall back to fixed values when reading throws. The
 * tile count and refresh time are stored as strings and parsed with Integer.parseInt, so those
 * stored values must be plain digits.
 */
package com.dalveza.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dalveza.newsfeed.NewsSource;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Utility {

    public static final int IO_BUFFER_SIZE = 8 * 1024;

    /**
     * Each boolean source key maps to one NewsSource in getPreferredNewsSource, and
     * isNewsSourceUpdated checks a changed key against the same four.
     */
    private static final String PREF_KEY_MONITOR_SOURCE = "pref_key_monitor_news_source";
    private static final String PREF_KEY_NEWVISION_SOURCE = "pref_key_newvision_news_source";
    private static final String PREF_KEY_BUKEDDE_SOURCE = "pref_key_bukedde_news_source";
    private static final String PREF_KEY_INDEPENDENT_SOURCE = "pref_key_independent_news_source";

    private static final String PREF_SYNC_FREQUENCY = "prefSyncFrequency";

    public static List<NewsSource> getPreferredNewsSources(Context context) {
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            return getPreferredNewsSource(defaultSharedPreferences);
        } catch (Exception e) {
            // If reading settings fails, all five listed sources are returned, including BBC,
            // which no preference key here can select.
            return Arrays
                    .asList(new NewsSource[] { NewsSource.BBC, NewsSource.BUKEDDE, NewsSource.INDEPENDENT,
                            NewsSource.MONITOR, NewsSource.NEWVISION });
        }
    }

    public static boolean loadImagesAutomatically(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultSharedPreferences.getBoolean("pref_key_show_images_in_news_viewer", true);
    }

    public static boolean showZoomControls(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultSharedPreferences.getBoolean("pref_key_show_zoom_control_in_news_viewer", false);
    }

    /**
     * The default depends on the API level: the numeric string "125" from Ice Cream Sandwich on,
     * otherwise the name "NORMAL".
     */
    public static String getPreferredTextSize(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return defaultSharedPreferences.getString("prefTextSize", "125");
        } else {
            return defaultSharedPreferences.getString("prefTextSize", "NORMAL");
        }
    }

    public static boolean isNewsSourceUpdated(String preferenceKey) {
        return PREF_KEY_MONITOR_SOURCE.equals(preferenceKey) ||
                PREF_KEY_NEWVISION_SOURCE.equals(preferenceKey) || PREF_KEY_BUKEDDE_SOURCE.equals(preferenceKey) ||
                PREF_KEY_INDEPENDENT_SOURCE.equals(preferenceKey);
    }

    public static int getConfiguredAutomaticRefreshTime(Context context) {
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            return getAutomaticRefreshTime(defaultSharedPreferences);
        } catch (Exception e) {
            // fall back to the default refresh time
        }
        // The same value getAutomaticRefreshTime uses when the key is missing; here it also covers
        // a stored value that fails to parse.
        return 600000;
    }

    public static int getNumberOfTilesToShow(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String stringTiles = defaultSharedPreferences.getString("prefTilesSize", "7");
        // Unlike the refresh time, a non-numeric stored value is not caught here and throws
        // NumberFormatException to the caller.
        return Integer.parseInt(stringTiles);
    }

    public static int getAutomaticRefreshTime(SharedPreferences settings) {
        String sync_frequency = settings.getString(PREF_SYNC_FREQUENCY, "600000");
        return Integer.parseInt(sync_frequency);
    }

    /**
     * Sources are added in the fixed order MONITOR, NEWVISION, BUKEDDE, INDEPENDENT. Every key
     * defaults to false, so with nothing set the list is empty.
     */
    public static List<NewsSource> getPreferredNewsSource(SharedPreferences settings) {
        boolean pref_monitor = settings.getBoolean(PREF_KEY_MONITOR_SOURCE, false);
        boolean pref_newvision = settings.getBoolean(PREF_KEY_NEWVISION_SOURCE, false);
        boolean pref_buk = settings.getBoolean(PREF_KEY_BUKEDDE_SOURCE, false);
        boolean pref_indepedent = settings.getBoolean(PREF_KEY_INDEPENDENT_SOURCE, false);

        final List<NewsSource> prefSources = new ArrayList<NewsSource>();
        if (pref_monitor) {
            prefSources.add(NewsSource.MONITOR);
        }
        if (pref_newvision) {
            prefSources.add(NewsSource.NEWVISION);
        }
        if (pref_buk) {
            prefSources.add(NewsSource.BUKEDDE);
        }
        if (pref_indepedent) {
            prefSources.add(NewsSource.INDEPENDENT);
        }

        return prefSources;
    }

    /**
     * Check if external storage is removable.
     * 
     * @return true if external storage is removable or the OS version cannot tell
     */
    @SuppressLint("NewApi")
    public static boolean isExternalStorageRemovable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    /**
     * Get the external app cache directory.
     * 
     * @param context The context to use
     * @return The external cache dir
     */
    @SuppressLint("NewApi")
    public static File getExternalCacheDir(Context context) {
        if (hasExternalCacheDir()) {
            return context.getExternalCacheDir();
        }

        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        // For package com.example this gives the storage root followed by
        // /Android/data/com.example/cache/.
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    /**
     * Check if OS version has a Context#getExternalCacheDir() method.
     */
    public static boolean hasExternalCacheDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Only spaces and chars above 128 become %XX, built from the char value. For example, ' ' (32)
     * gives 32/16=2 and 32%16=0, so "%20"; 'é' (233) gives 14 and 9, so "%E9". A char above 255
     * does not fit one %XX, so each byte of its UTF-8 form becomes one. All other chars,
     * including '%', pass through unchanged.
     */
    public static String encode(String input) {
        StringBuilder resultStr = new StringBuilder();
        for (char ch : input.toCharArray()) {
            if (ch > 255) {
                for (byte b : String.valueOf(ch).getBytes(Charset.forName("UTF-8"))) {
                    // b & 0xFF turns the signed byte back into 0 to 255, so the high digit is 0 to
                    // 15. For example, 'ā' (257) is UTF-8 bytes C4 81, giving "%C4%81".
                    resultStr.append('%').append(toHex((b & 0xFF) / 16)).append(toHex(b & 0x0F));
                }
            } else if (isUnsafe(ch)) {
                resultStr.append('%');
                resultStr.append(toHex(ch / 16));
                resultStr.append(toHex(ch % 16));
            } else {
                resultStr.append(ch);
            }
        }
        return resultStr.toString();
    }

    private static char toHex(int ch) {
        // Maps 0 to 15 onto '0'-'9' and 'A'-'F'. For example, 14 gives 'A' + 4 = 'E'.
        return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
    }

    private static boolean isUnsafe(char ch) {
        // Char 128 is not above 128, so it passes through unencoded; the space check below is the
        // only other encoded case.
        if (ch > 128 || ch < 0) {
            return true;
        }
        return " ".indexOf(ch) >= 0;
    }

    public static String getUniqueKeyFromUrl(String fullUrl) {
        String res = fullUrl.replaceAll("[^a-zA-Z0-9]+", "")
                .toLowerCase(Locale.UK);
        // Only the last 63 characters are kept, so URLs that differ only in stripped punctuation,
        // in case or in their early characters share one key.
        if (res.length() > 63) {
            res = res.substring(res.length() - 63);
        }
        return res;
    }

}
