/*
 * Shows the news items of one topic as swipeable pages under a title indicator, opening on a
 * chosen item. onCreateView takes the topic index and position from saved state or, failing that,
 * the fragment's arguments. It fetches that topic's NewsAdapter from the activity's
 * NewsFragmentsManager and wraps it in a NewsPagerAdapter whose pages are child fragments. The
 * fragment registers as the adapter's data listener so dataChanged can refresh the pages, and it
 * unregisters in onDestroy.
 */
package com.dalveza.newsfeed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalveza.activity.MainActivity;
import com.dalveza.activity.R;
import com.viewpagerindicator.TitlePageIndicator;

public class NewsViewerPager extends Fragment implements NewsDataChangedListener {

    /**
     * Both bundles use these keys: a caller creating this fragment must put both ints in its
     * arguments, and onSaveInstanceState writes them back.
     */
    public static final String BUNDLE_KEY_NEWS_POSITION = "NewsViewerPager_NEWS_POSITION";
    public static final String BUNDLE_KEY_TOPIC_INDEX = "NewsViewerPager_TOPIC_INDEX";

    private NewsAdapter newsAdapter;
    private NewsPagerAdapter newsPagerAdapter;

    private ViewPager pager;
    private LinearLayout layout;
    private TitlePageIndicator indicator;

    private int newsPosition;

    private int topicIndex;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state wins over arguments, so after recreation the values come from
        // onSaveInstanceState. A key missing from the bundle reads as 0, and getArguments must not
        // be null in the else branch.
        if (savedInstanceState != null) {
            newsPosition = savedInstanceState.getInt(BUNDLE_KEY_NEWS_POSITION);
            topicIndex = savedInstanceState.getInt(BUNDLE_KEY_TOPIC_INDEX);
        }

        else{
            Bundle arguments = getArguments();
            newsPosition = arguments.getInt(BUNDLE_KEY_NEWS_POSITION);
            topicIndex = arguments.getInt(BUNDLE_KEY_TOPIC_INDEX);
        }

        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.getSupportActionBar().setTitle(NewsListFragment.URL_TITLES.get(topicIndex));

        NewsFragmentsManager newsFragMgr = mainActivity.getNewsFragmentManager();
        
        newsAdapter = newsFragMgr.getNewsAdapter(topicIndex);
        newsAdapter.addDataChangedListener(this);

        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        newsPagerAdapter = new NewsPagerAdapter(getChildFragmentManager(), newsAdapter);

        layout = (LinearLayout) inflater.inflate(R.layout.news_view_pager, container, false);

        pager = (ViewPager) layout.findViewById(R.id.pager);
        pager.setAdapter(newsPagerAdapter);

        indicator = (TitlePageIndicator) layout.findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);

        pager.removeAllViews();
        // The page shown is newsPosition - 1, so a newsPosition of 3 opens page index 2.
        pager.setCurrentItem(newsPosition - 1);

        // Keep more pages in memory for topic 9
        if (newsAdapter.getTopicIndex() == 9){
            pager.setOffscreenPageLimit(9);
        }

        newsPagerAdapter.notifyDataSetChanged();

        layout.invalidate();
        indicator.invalidate();

        return layout;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putInt(BUNDLE_KEY_NEWS_POSITION, newsPosition);
        outState.putInt(BUNDLE_KEY_TOPIC_INDEX, topicIndex);        
    }


    /**
     * Unregisters this fragment from the news adapter.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();

        if (newsAdapter != null){
            newsAdapter.removeDataChangedListener(this);
        }
    }


    @Override
    public void dataChanged() {
        // Each field is null-checked because it stays null until onCreateView has run.
        if (newsPagerAdapter != null){
            newsPagerAdapter.notifyDataSetChanged();
        }

        // The pages' views belong to the pager adapter's fragments, so the pager keeps them and is
        // only redrawn.
        if (pager != null){
            pager.invalidate();
            // newsPosition never changes after onCreateView, so every data change puts the pager
            // back on the page it first opened on.
            pager.setCurrentItem(newsPosition - 1);
        }

        // Ensure full redrawing of UI elements.
        if (layout != null){
            layout.invalidate();
        }

        if (indicator != null){
            indicator.invalidate();
        }
    }
}
