/*
 * Shows one website in a WebView inside a scroll view, with a progress bar and a floating refresh
 * button. onCreateView takes the URL, site name and topic index from saved state or the arguments.
 * It then applies the zoom-control and image-loading preferences read through Utility, enables
 * JavaScript and loads the URL; links keep loading inside the same WebView. When the fragment
 * becomes visible, the site name goes into the action bar, and onStart sends an Analytics screen
 * view built from the preferred news sources and the topic index.
 */
package com.dalveza.newsfeed;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ObservableScrollView;
import com.dalveza.activity.MainActivity;
import com.dalveza.activity.R;
import com.dalveza.impl.Utility;

public class WebViewFragment extends Fragment {

    public static final String BUNDLE_KEY_URL = "WebViewFragment_URL";
    public static final String BUNDLE_KEY_WEBSITE_NAME = "WebViewFragment_WEBSITE_NAME";
    public static final String BUNDLE_KEY_TOPIC_INDEX = "WebViewFragment_Topic_Index";

    private String url;
    private String websiteName;
    private int topicIndex;


    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The host must be a MainActivity. Both preferences are read only here, so they apply to
        // this view as it is created.
        final MainActivity activity = (MainActivity) getActivity();
        boolean loadImagesAutomatically = Utility.loadImagesAutomatically(activity);
        boolean showZoomControls = Utility.showZoomControls(activity);

        // Saved state takes priority over the arguments, and the same three keys are written back
        // in onSaveInstanceState.
        if (savedInstanceState != null){
            url = savedInstanceState.getString(BUNDLE_KEY_URL);
            websiteName = savedInstanceState.getString(BUNDLE_KEY_WEBSITE_NAME);
            topicIndex = savedInstanceState.getInt(BUNDLE_KEY_TOPIC_INDEX);
        }

        else {
            url = getArguments().getString(BUNDLE_KEY_URL);
            websiteName = getArguments().getString(BUNDLE_KEY_WEBSITE_NAME);
            topicIndex = getArguments().getInt(BUNDLE_KEY_TOPIC_INDEX);
        }

        
        final View root = inflater.inflate(R.layout.web_news_viewer, container, false);
        ObservableScrollView scrollView = (ObservableScrollView) root.findViewById(R.id.scrollView);
        final ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.progBar);
        
        // The WebView is looked up inside the scroll view, so the layout must place it under
        // R.id.scrollView; the refresh button is attached to that same scroll view below.
        final WebView newsDetailsWebView = (WebView) scrollView.findViewById(R.id.webNewsDetails);
        newsDetailsWebView.setWebChromeClient(new NewsWebViewClient(progressBar));

        // Calling loadUrl and returning true keeps navigation inside this WebView instead of
        // handing the link to another app. Setting the bar to 10 shows progress at once for the
        // new page.
        newsDetailsWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
                view.loadUrl(newUrl);
                progressBar.setProgress(10);
                return true;
            }
        });
        
        WebSettings webviewSettings = newsDetailsWebView.getSettings();

        webviewSettings.setBuiltInZoomControls(showZoomControls);
        webviewSettings.setJavaScriptEnabled(true);
        webviewSettings.setLoadsImagesAutomatically(loadImagesAutomatically);
        // The settings above are already in place, so the first load follows the image and zoom
        // preferences.
        newsDetailsWebView.loadUrl(url);

        FloatingActionButton refreshButton = (FloatingActionButton) root.findViewById(R.id.refreshButton);
        // Links the button to the scroll view that holds the WebView, so the button responds to
        // that view's scrolling.
        refreshButton.attachToScrollView(scrollView);
        
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try{
                    // Reloads the url read in onCreateView, not whatever page the user has
                    // navigated to since.
                    newsDetailsWebView.loadUrl(url);
                }

                catch(Exception e){}
            }         
        });
        

        return root;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        
        // The title is read from the arguments rather than from websiteName, so the arguments must
        // still be present after a restore.
        if (isVisibleToUser){
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.getSupportActionBar().setTitle(getArguments().getString(BUNDLE_KEY_WEBSITE_NAME));
        } 
    }
    

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These are the keys onCreateView reads first, so a recreated fragment reloads the same
        // URL for the same topic.
        outState.putString(BUNDLE_KEY_URL, url);
        outState.putInt(BUNDLE_KEY_TOPIC_INDEX, topicIndex);
        outState.putString(BUNDLE_KEY_WEBSITE_NAME, websiteName);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A tracker is built from R.xml.analytics on each start. The screen name joins the
        // preferred sources' toString with the topic index, e.g. "News Viewer: <sources> Index:
        // 4".
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
        Tracker tracker = analytics.newTracker(R.xml.analytics);
        tracker.setScreenName("News Viewer: " + Utility.getPreferredNewsSources(getActivity()).toString()
                + " " + "Index: " + topicIndex);

        tracker.send(new HitBuilders.AppViewBuilder().build());
    }
}
