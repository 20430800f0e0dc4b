/*
 * Shows one news item as a scrolling article: the title, an italic summary, date and source lines,
 * a Source link, an optional thumbnail and the full text in a WebView. The item and topic index
 * come from the saved state or the arguments, and onSaveInstanceState writes them back. The full
 * text is handled by a WebViewNewsLoader, which is queued on the scroll view and detached in
 * onDestroy. The floating share button sends a plain-text version of the article through the
 * system chooser.
 */
package com.dalveza.newsfeed;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ObservableScrollView;
import com.dalveza.activity.ImageViewSpinner;
import com.dalveza.activity.MainActivity;
import com.dalveza.activity.R;
import com.dalveza.impl.Utility;

public class NewsViewFragment extends Fragment
{
    /**
     * These keys are used both for the creation arguments and for the saved instance state;
     * NewsPagerAdapter fills them when it builds pages.
     */
    public static final String BUNDLE_KEY_NEWS = "NewsViewFragment_News";
    public static final String BUNDLE_KEY_TOPIC_INDEX = "NewsViewFragment_Topic_Index";
    private static final String ITALIC_START = "<i>";
    private static final String ITALICS_END = "</i>";
    /**
     * Starts the share subject and also closes the shared text.
     */
    private static final String SHARED_SUBJECT = "Shared from Fast Uganda News App: ";
    
    private NewsItem news;
    private int topicIndex;
    /**
     * Built in onCreateView; the share listener reads it at the moment of the tap.
     */
    private ShareNewsContent shareNewsContent;
    /**
     * Kept so that onDestroy can detach it; it stays null if no view was created.
     */
    private WebViewNewsLoader webViewLoader;
    
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final MainActivity activity = (MainActivity) getActivity();
        final boolean loadImagesAutomatically = Utility.loadImagesAutomatically(activity);
        final boolean showZoomControls = Utility.showZoomControls(activity);
        
        // Saved state wins over arguments.
        if(savedInstanceState != null)
        {
            news = (NewsItem) savedInstanceState.getSerializable(BUNDLE_KEY_NEWS);
            topicIndex = savedInstanceState.getInt(BUNDLE_KEY_TOPIC_INDEX);
        }
        else
        {
            news = (NewsItem) getArguments().getSerializable(BUNDLE_KEY_NEWS);
            topicIndex = getArguments().getInt(BUNDLE_KEY_TOPIC_INDEX);
        }
        
        View root = inflater.inflate(R.layout.news_viewer, container, false);
        
        ObservableScrollView scrollView =(ObservableScrollView) root.findViewById(R.id.scrollView);
        final TextView title = (TextView) scrollView.findViewById(R.id.txtTitle);
        TextView summaryDetails = (TextView) scrollView.findViewById(R.id.summaryDetails);
        final TextView date = (TextView) scrollView.findViewById(R.id.txtNewsDate);
        final TextView copyRight = (TextView) scrollView.findViewById(R.id.txtCopyRight);
        final TextView sourceLink = (TextView) scrollView.findViewById(R.id.txtSourceLink);
        final WebView newsDetailsWebView = (WebView) scrollView.findViewById(R.id.webNewsDetails);
        final ImageViewSpinner image = (ImageViewSpinner) scrollView.findViewById(R.id.thumbNail);
        final FloatingActionButton shareButton = (FloatingActionButton) root.findViewById(R.id.shareButton);
        // Links the button to the scroll view so the library can show or hide it as the content
        // scrolls.
        shareButton.attachToScrollView(scrollView);
        
        title.setText(Html.fromHtml(news.getTitle()));
        // The summary and the date are wrapped in <i> tags before Html.fromHtml, so they render in
        // italics.
        summaryDetails.setText(Html.fromHtml(ITALIC_START + news.getDescription() + ITALICS_END));
        final String sourceLinkHtml = getSourceHtml(news.getUrl());
        
        // LinkMovementMethod makes the anchor built by getSourceHtml tappable.
        sourceLink.setMovementMethod(LinkMovementMethod.getInstance());
        sourceLink.setText(Html.fromHtml(sourceLinkHtml));
        
        final String dateTimeInfo = news.getPublishedDateInfo() + "<br>" + news.getPrettyNameForNewsSource();
        date.setText(Html.fromHtml(ITALIC_START + dateTimeInfo  + ITALICS_END));
        
        final String newsItem = this.news.getNewsItem();
        copyRight.setText(Html.fromHtml(news.getPrettyNameForNewsSource()));
        
        // A blank or whitespace-only thumbnail URL hides the image view instead of starting a
        // download.
        if(news.getThumbnailUrl().trim().length() > 0)
        {
            activity.getImageDownloader().displayImage(image, news.getThumbnailUrl());
        }
        else
        {
            image.setVisibility(View.GONE);
        }
        
        final String shareContentSubject = SHARED_SUBJECT + title.getText();
        // The details mix raw HTML, namely the article text and the source-link markup, with plain
        // text; the click handler passes both strings through Html.fromHtml before sharing.
        final String shareContentDetails = title.getText() + "\n\n" + newsItem + sourceLinkHtml + "\n\n" + news.getUrl() +"\n\n" + copyRight.getText() + "\n\n" + SHARED_SUBJECT; 
        
        shareNewsContent = new ShareNewsContent(shareContentSubject, shareContentDetails);
        
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Converting at tap time strips the HTML markup, which suits the text/plain
                    // type set below.
                    final String subject = Html.fromHtml(shareNewsContent.subject).toString();
                    final String details = Html.fromHtml(shareNewsContent.details).toString();
                    final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND); 
                    sharingIntent.setType("text/plain");
                    sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,details);
                    // Any Exception raised while building or starting the intent is swallowed by
                    // the empty catch, so the tap then does nothing.
                    activity.startActivity(Intent.createChooser(sharingIntent, "Share News With"));
                }
                catch(Exception e){}
            }
        });
        
        SeekBar textSizeSeekBar = (SeekBar) scrollView.findViewById(R.id.textSizeSeekBar);
        // The loader receives the WebView, the article text, the source name, the image and zoom
        // settings read at the top, and the text-size seek bar.
        webViewLoader = new WebViewNewsLoader(newsDetailsWebView, this, activity, newsItem, 
                news.getNewsSourceAsString(), loadImagesAutomatically, showZoomControls, textSizeSeekBar);
        // post queues the loader on the UI thread, so it runs after onCreateView has returned the
        // view.
        scrollView.post(webViewLoader);
    
        return root;
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putSerializable(BUNDLE_KEY_NEWS, news);
        outState.putInt(BUNDLE_KEY_TOPIC_INDEX, topicIndex);
    }
    
    @Override
    public void onStart()
    {
       super.onStart();
       
       Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.analytics);
       t.setScreenName("News Viewer: " + Utility.getPreferredNewsSources(getActivity()).toString() + " Index: " + topicIndex);
       t.send(new HitBuilders.AppViewBuilder().build());
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // webViewLoader is null if onCreateView never ran; otherwise removeAsListener is called on
        // it while the fragment is destroyed.
        if(webViewLoader != null)
        {
            webViewLoader.removeAsListener();
        }
    }
    
    /**
     * For a url u this returns <i><BR><BR><a href="u">Source</a></i>, which puts the link two
     * lines below the preceding text.
     */
    private String getSourceHtml(String url)
    {
        String hyperlink = "<a href=\"" + url + "\">Source</a>";
        return ITALIC_START + "<BR><BR>" + hyperlink + ITALICS_END;
    }
    
    /**
     * Holds the share subject and details, built once in onCreateView and read by the share
     * button's click listener.
     */
    public class ShareNewsContent
    {
        ShareNewsContent(String shareContentSubject, String shareContentDetails)
        {
            this.subject = shareContentSubject;
            this.details = shareContentDetails;
        }
        
        public String subject;
        public String details;
    }
}
