/*
 * Shows the news list for one topic, chosen by a topic index read from the saved state or, if
 * there is none, from the fragment arguments. The list's adapter comes from MainActivity's
 * NewsFragmentsManager, so the items outlive this fragment. The fragment itself only decides
 * whether the list or a progress bar is visible. A LoadingAsyncTask is queued on the activity's
 * executor each time the view is created and on every pull-to-refresh; it asks the manager to
 * update the topic, then returns to the UI thread to show the list. Tapping a row passes the topic
 * index and row position to NewsFragmentsManager.
 */
package com.dalveza.newsfeed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.markupartist.android.widget.PullToRefreshListView;
import com.dalveza.activity.MainActivity;
import com.dalveza.activity.R;
import com.dalveza.impl.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

public class NewsListFragment extends Fragment
{
    /**
     * The same key is used for the creation arguments and for the saved instance state, so the
     * topic index is read the same way from either.
     */
    public static final String BUNDLE_KEY_TOPIC_INDEX = "FeedFragment_TOPIC_INDEX";
    /**
     * Action bar titles indexed by topic index, at positions 0 to 9; any index outside that range
     * makes onCreateView throw IndexOutOfBoundsException when it sets the title.
     */
    public static ArrayList<String> URL_TITLES = new ArrayList<String>(Arrays.asList("Uganda News", "Politics", "Business","World","Sports","Lifestyle", "Opinion", "Entertainment", "Africa", "Other News Sources"));
    private static final String TAG = NewsListFragment.class.getName();
    /**
     * Written back in onSaveInstanceState so that a recreated fragment reopens the same topic.
     */
    private int topicIndex = 0;
    private ProgressBar progressBar;

    
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {
        // Saved state wins over arguments. Bundle.getInt returns 0 when the key is missing, which
        // selects the first title.
        if(savedInstanceState != null)
        {
            this.topicIndex = savedInstanceState.getInt(BUNDLE_KEY_TOPIC_INDEX);
        }
        else
        {
            this.topicIndex = getArguments().getInt(BUNDLE_KEY_TOPIC_INDEX);
        }
        
        // The cast requires the host to be a MainActivity, since the action bar, executor and news
        // manager all come from it.
        final MainActivity mainActivity = (MainActivity) getActivity();
        
        mainActivity.getSupportActionBar().setTitle(URL_TITLES.get(topicIndex));
        
        LinearLayout newsItemListView = (LinearLayout) inflater.inflate(R.layout.news_list, container, false);
        
        this.progressBar = (ProgressBar) newsItemListView.findViewById(R.id.newsProgressBar);
        
        final ListView listView = (ListView) newsItemListView.findViewById(R.id.feeds_listView);

        final ExecutorService executorService = mainActivity.getExecutorService();
        final NewsFragmentsManager newsFragmentsManager = mainActivity.getNewsFragmentManager();
        final NewsAdapter adapter = newsFragmentsManager.getNewsAdapter(topicIndex);
        
        // An empty adapter means there is nothing to show yet, so the spinner stands in for the
        // list until finishedUpdating reverses these visibilities.
        if(adapter.getCount() == 0)
        {
            // must load data.
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            listView.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.GONE);
        }
        
        listView.setAdapter(adapter);

        // The layout's feeds_listView must be a PullToRefreshListView; any other ListView makes
        // this cast throw ClassCastException.
        PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) listView;
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
        {
            public void onRefresh()
            {
                // Each pull creates a new task and runs it off the UI thread on the activity's
                // shared executor.
                LoadingAsyncTask task = new LoadingAsyncTask(listView, progressBar);
                executorService.execute(task);
            }
        });
        
        listView.setOnItemClickListener(new ItemClicked());
        
        // A load is queued on every view creation, even when the adapter already holds items, so
        // coming back to the list also refreshes it.
        LoadingAsyncTask task = new LoadingAsyncTask(listView, progressBar);
        executorService.execute(task);
        listView.invalidateViews();
        
        return newsItemListView;
    }
    
    @Override
    public void onStart()
    {
       super.onStart();
       
       // A new tracker is built on each start; the screen name ends with the preferred sources and
       // the topic index, for example " Index: 3" for topic 3.
       Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.analytics);
       t.setScreenName("News List: " + Utility.getPreferredNewsSources(getActivity()).toString() + " Index: " + topicIndex);
       t.send(new HitBuilders.AppViewBuilder().build());
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        
        // progressBar is only assigned in onCreateView, so it is still null if no view was ever
        // created.
        if(progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_KEY_TOPIC_INDEX, this.topicIndex);
    }
    
    /**
     * Keeps the list and progress bar of the view that started it, and shows that list again once
     * the topic update reports back.
     */
    class LoadingAsyncTask implements Runnable
    {
        private final ListView listView;
        private final ProgressBar progressBar;
        
        public LoadingAsyncTask(ListView listView, ProgressBar progressBar)
        {
            this.listView = listView;
            this.progressBar = progressBar;
        }
       
        @Override
        public void run()
        {
            Log.i(TAG, "Starting to refresh");
            final MainActivity mainActivity = (MainActivity)getActivity();
            // Null once the user has left the list, and then nothing is left to refresh.
            if (mainActivity == null)
            {
                return;
            }
            final NewsFragmentsManager newsFragmentsManager = mainActivity.getNewsFragmentManager();
            // Success and error both lead to finishedUpdating, so the spinner is hidden and the
            // pull-to-refresh header is reset whatever the outcome.
            newsFragmentsManager.updateNews(topicIndex, new NewsUpdater.UpdateListener()
            {
                public void updateSuccessful()
                {
                    finishedUpdating(mainActivity);
                }
                
                public void errorOccured()
                {
                    finishedUpdating(mainActivity);
                }
            });
        }
        
        /**
         * View changes are posted with runOnUiThread because Android views may only be changed on
         * the UI thread.
         */
        private void finishedUpdating(MainActivity mainActivity)
        {
            Log.i(TAG, "Finishing to load news");
            
            mainActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    progressBar.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // invalidateViews redraws the rows from the adapter the update may have
                    // filled; onRefreshComplete then resets the pull-to-refresh header.
                    listView.invalidateViews();
                    ((PullToRefreshListView) listView).onRefreshComplete();
                }
            });
        }
    }
    
    class ItemClicked implements AdapterView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
            final MainActivity mainActivity = (MainActivity) getActivity();
            // The row index reported by the list is passed on unchanged as the page to open.
            NewsFragmentsManager.showNewsPagerFragment(mainActivity, topicIndex, position);
        }
    }
}
