/*
 * Turns each item of a NewsAdapter into a ViewPager page, so the page count and order follow the
 * adapter. Each page is a new fragment configured only through its arguments. It is an article
 * view for most topics, or a web view of the item's source website for topic index 9.
 */
package com.dalveza.newsfeed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class NewsPagerAdapter extends FragmentPagerAdapter 
{
    private final NewsAdapter newsAdapter;
    
    public NewsPagerAdapter(FragmentManager fm, NewsAdapter newsAdapter)
    {
        super(fm);
        this.newsAdapter = newsAdapter;
    }

    public Fragment getItem(int position)
    {
        int topicIndex = this.newsAdapter.getTopicIndex();
        Bundle args = new Bundle();
        
        // Page p shows adapter item p, so page 0 shows item 0.
        NewsItem newsItem = (NewsItem) this.newsAdapter.getItem(position);
        Fragment fragment;
        
        // Only topic index 9 switches to WebViewFragment; every other index shows the stored
        // article in NewsViewFragment.
        if(topicIndex != 9)
        {
            args.putSerializable(NewsViewFragment.BUNDLE_KEY_NEWS, newsItem);
            args.putInt(NewsViewFragment.BUNDLE_KEY_TOPIC_INDEX, topicIndex);
            NewsViewFragment newsViewFragment = new NewsViewFragment();
            newsViewFragment.setArguments(args);
            fragment = newsViewFragment;
        }
        else
        {
            String newsSource = newsItem.getNewsSource().getWebsite();
            args.putString(WebViewFragment.BUNDLE_KEY_URL, newsSource);
            args.putInt(WebViewFragment.BUNDLE_KEY_TOPIC_INDEX, topicIndex );
            args.putString(WebViewFragment.BUNDLE_KEY_WEBSITE_NAME, newsItem.getTitle());
            WebViewFragment webViewFragment = new WebViewFragment();
            // setRetainInstance keeps this web view fragment across activity re-creation instead
            // of building it again.
            webViewFragment.setRetainInstance(true);
            webViewFragment.setArguments(args);
            fragment = webViewFragment;
        }
        return fragment;
    }

    public int getCount()
    {
      return this.newsAdapter.getCount();
    }

    public CharSequence getPageTitle(int position)
    {
        StringBuilder sb = new StringBuilder();
        // The label is one-based: position 2 with 10 items gives "3/10".
        sb.append(Integer.toString(position + 1)).append("/").append(this.newsAdapter.getCount());
        return sb.toString();
    }
}
