package com.dalveza.newsfeed;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Moves the page's progress bar while the site loads, and hides it once the page is done.
 */
public class NewsWebViewClient extends WebChromeClient {

    private final ProgressBar progressBar;

    public NewsWebViewClient(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        progressBar.setProgress(newProgress);
        progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }
}
