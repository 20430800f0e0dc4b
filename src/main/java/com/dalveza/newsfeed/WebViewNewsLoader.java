/*
 * Sets up a WebView to show one HTML news item, together with a seek bar that controls its text
 * size, and keeps that size in step with the text-size preference. run does all the setup: it
 * sends link taps out as ACTION_VIEW intents, sets the layout, image and zoom settings, and fits
 * the seek bar range to the platform. It then loads the HTML against baseUrl and registers with
 * the MainActivity as a preference listener. On Ice Cream Sandwich and later, text size is a
 * percentage zoom; before that, it is one of five WebSettings.TextSize steps that the helper
 * methods map to and from seek bar positions. removeAsListener undoes the registration made in
 * run.
 */
package com.dalveza.newsfeed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;

import com.dalveza.activity.MainActivity;
import com.dalveza.impl.Utility;

public class WebViewNewsLoader implements Runnable, SharedPreferences.OnSharedPreferenceChangeListener{

    private final Fragment fragment;
    private final Context activity;
    private final SeekBar textSizeSeekBar;
    private final WebView newsDetailsWebView;
    private final String newsItem;
    private final String baseUrl;
    private final boolean loadImagesAutomatically;
    private final boolean showZoomControls;

    /**
     * run sets this, and the seek bar listener and onSharedPreferenceChanged share it; until run
     * has set it, the preference handler skips its work.
     */
    private WebSettings webviewSettings;

    public WebViewNewsLoader(WebView newsDetailsWebView, Fragment fragment, Context activity,
            String newsItem, String baseUrl, boolean loadImagesAutomatically, boolean  showZoomControls,
            SeekBar textSizeSeekBar){

        this.activity = activity;
        this.newsDetailsWebView = newsDetailsWebView;
        this.fragment = fragment;
        this.newsItem = newsItem;
        this.baseUrl = baseUrl;
        this.loadImagesAutomatically = loadImagesAutomatically;
        this.showZoomControls = showZoomControls;
        this.textSizeSeekBar = textSizeSeekBar;
    }
    
    
    @SuppressLint("NewApi")
    @Override
    public void run() {
        try{
            // Every link tap is sent to another app, and returning true stops the WebView from
            // navigating itself. If no app can handle the URL, startActivity throws, the exception
            // is caught, and the tap does nothing.
            newsDetailsWebView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    try{
                        Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        fragment.startActivity(intent);
                    }

                    catch (Exception e){}

                    return true;
                }
            });

            webviewSettings = newsDetailsWebView.getSettings();
            webviewSettings.setLoadWithOverviewMode(true);
            webviewSettings.setUseWideViewPort(true);
            webviewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webviewSettings.setLoadsImagesAutomatically(loadImagesAutomatically);
            webviewSettings.setBuiltInZoomControls(showZoomControls);

            // The seek bar runs 0 to 600 as a zoom percentage on newer platforms and 0 to 200 on
            // older ones, where getNextTextSize splits it into five bands.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                textSizeSeekBar.setMax(600);
            }

            else{
                textSizeSeekBar.setMax(200);
            }

            // Runs before the change listener is attached, so this first setProgress never reaches
            // it.
            setTextSize(webviewSettings) ;

            textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {}

                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {

                    // Only drags by the user change the WebView. setProgress calls from
                    // setTextSize report fromUser as false and are ignored here.
                    if (fromUser) {

                        try{
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                                // E.g. progress 30 gives zoom 50, and progress 120 gives 120.
                                int zoomLevel = getZoomLevel(progress);
                                webviewSettings.setTextZoom(zoomLevel);
                            }

                            else {                    
                                // E.g. progress 120 falls in the 101 to 150 band and becomes
                                // LARGER.
                                WebSettings.TextSize newSize = getNextTextSize(progress);
                                webviewSettings.setTextSize(newSize);
                            }
                        }

                        catch(Exception e){
                            Log.e("WevViewer", "An error occured in updating text size: ", e);
                        }
                    }
                }
            });

            // The HTML string loads against baseUrl so that relative links and images resolve
            // against that site, and no history URL is passed.
            newsDetailsWebView.loadDataWithBaseURL(baseUrl, newsItem, "text/html", "utf-8", null);

            ((MainActivity)activity).addSharedPreferenceListener(this);
        }   

        catch (Exception e) {
            Log.e("WevViewer", "An error occured loading news: ", e);
        }
    }
    

    // Reapplies the text size when its preference changes.
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {

        try{
            // Only the prefTextSize key matters here; a change that arrives before run has set
            // webviewSettings is ignored.
            if ("prefTextSize".equals(key) && webviewSettings  != null
                    && newsDetailsWebView != null && activity != null) {

                setTextSize(webviewSettings);
            }
        }
        
        catch(Exception e){}
    }


    @SuppressLint("NewApi")
    private void setTextSize(WebSettings webviewSettings) {
        // The preference string takes a different form per platform: an integer percentage for
        // setTextZoom, or a TextSize constant name such as NORMAL for setTextSize. parseInt or
        // valueOf throws on anything else. Either way the seek bar moves to match, e.g. LARGER
        // puts it at 150.
        String preferredSize = Utility.getPreferredTextSize(activity);
        int progress;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            progress = Integer.parseInt(preferredSize);
            webviewSettings.setTextZoom(progress);
        }

        else {
            WebSettings.TextSize size = WebSettings.TextSize.valueOf(preferredSize);
            webviewSettings.setTextSize(size);
            progress = getProgress(size);
        }

        textSizeSeekBar.setProgress(progress);
    }


    /**
     * Progress 0 through 50 all give 50; from 51 up the value passes through unchanged, up to the
     * bar's maximum of 600.
     */
    private int getZoomLevel(int progress){
        int zoomLevel;

        // Keep the zoom at 50 or above.
        if (progress < 51){
            zoomLevel = 50;
        }
        
        else{
            zoomLevel = progress;
        }

        return zoomLevel;
    }


    /**
     * This reverses getNextTextSize: each size maps to a position inside its own band, so the
     * round trip returns the same size, and LARGEST, the default case, gives 200, the bar's
     * maximum there.
     */
    private int getProgress(WebSettings.TextSize size){
        int progress;

        // Map the text size to a seek bar position.
        switch(size){
            case SMALLEST: progress = 50; break;
            case SMALLER: progress = 70; break;
            case NORMAL: progress = 100; break;
            case LARGER: progress = 150; break;
            default: progress = 200;
        }

        return progress;
    }


    /**
     * Bands are 0 to 50 SMALLEST, 51 to 75 SMALLER, 76 to 100 NORMAL, 101 to 150 LARGER, and above
     * 150 LARGEST; e.g. 90 gives NORMAL.
     */
    private WebSettings.TextSize getNextTextSize(int progress) {
        WebSettings.TextSize textSize;

        // Map the seek bar position to a text size.
        if (progress < 51){
            textSize = WebSettings.TextSize.SMALLEST;
        }

        else if (progress < 76){
            textSize = WebSettings.TextSize.SMALLER;
        }

        else if (progress < 101){
            textSize = WebSettings.TextSize.NORMAL;
        }

        else if (progress < 151){
            textSize = WebSettings.TextSize.LARGER;
        }

        else {
            textSize = WebSettings.TextSize.LARGEST;
        }

        return textSize;
    }

    /**
     * Undoes the registration made at the end of run, and likewise needs activity to be a
     * MainActivity.
     */
    public void removeAsListener(){
        ((MainActivity)activity).removeSharedPreferenceListener(this);
    }
}
