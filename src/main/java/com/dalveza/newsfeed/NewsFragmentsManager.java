package com.dalveza.newsfeed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;

import com.dalveza.activity.MainActivity;
import com.dalveza.activity.R;

/**
 * Class used to manage news feed fragments and adapters. This changes the view between the news items and the actual
 * news text. A single instance of this class is created and stored in the main activity.
 */
public class NewsFragmentsManager
{
	/** The set of news adapters */
	private final SparseArray<NewsAdapter> adapters;

	/**
	 * Default constructor.
	 * 
	 * @param mainActivity
	 *            reference to the main activity.
	 */
	public NewsFragmentsManager(MainActivity mainActivity)
	{
		super();
		this.adapters = new SparseArray<NewsAdapter>();
		NewsAdapter adapter;
		// Adapters are keyed 0 to URL_TITLES.size()-1 with no gaps, so the loops below use the
		// loop index as both key and position.
		for (int index = 0; index < NewsListFragment.URL_TITLES.size(); index++)
		{
			// Every CategoryNewsAdapter reads its stored feed from the adapter cache while it is
			// constructed, so building the manager loads every topic.
			if (this.adapters.indexOfKey(index) < 0)
			{
				// We don't want to manager the cache for the Internal Website Feed
				if (index == 9)
					adapter = new WebsiteNewsAdapter(index, mainActivity);
				else
					adapter = new CategoryNewsAdapter(index, mainActivity);
				this.adapters.put(index, adapter);
			}
		}
	}

	/**
	 * Method to retrieve the news adapter for a specific topic index.
	 * 
	 * @param topicIndex
	 *            the topic index to retrieve.
	 * @return the news feed adapter for the specified topic index.
	 */
	public NewsAdapter getNewsAdapter(int topicIndex)
	{
		return this.adapters.get(topicIndex);
	}

	/**
	 * Method to renew every news adapter in the collection with the assumption that these will be called from a
	 * background method or one that can otherwise handle the asynchronous return from the news retrieval.
	 */
	public void updateAllNews()
	{
		for (int i = 0; i < this.adapters.size(); i++)
		{
			updateNews(i);
		}
	}

	/**
	 * Method to renew the news adapter for a topic index.
	 * 
	 * @param topicIndex
	 *            the topic index to update.
	 * @param updateListener
	 *            object that will receive events when the update has been completed.
	 */
	public void updateNews(int topicIndex, NewsUpdater.UpdateListener updateListener)
	{
		NewsAdapter adapter = this.adapters.get(topicIndex);
		if (adapter != null)
		{
			try
			{
				// Exceptions are swallowed, so one failing topic does not stop updateAllNews from
				// reaching the rest.
				adapter.updateNews(updateListener);
			}
			catch (Exception ignored)
			{
			}
		}
	}
	
	/**
	 * Method to renew the news adapter for a topic index without an update listener.
	 * 
	 * @param topicIndex
	 *            the topic index to update.
	 */
	public void updateNews(int topicIndex)
	{
		this.updateNews(topicIndex, null);
	}

	/**
	 * Method to store persist the newsAdapter data.
	 */
	public void storeAllData()
	{
		for (int i = 0; i < adapters.size(); i++)
		{
			NewsAdapter adapter = adapters.get(i);
			if (adapter != null)
			{
				try
				{
					// Each adapter is stored in its own try, so one failure does not stop the
					// others from being written.
					adapter.storeData();
				}
				catch (Exception ignored)
				{
				}
			}
		}
	}

	/**
	 * Method used to notifty every news adapter in the collection that the user has changed the news source preferences.
	 * 
	 */
	public void newsSourcePreferenceschanged(SharedPreferences sharedPreferences)
	{
		for (int i = 0; i < adapters.size(); i++)
		{
			NewsAdapter adapter = adapters.get(i);
			if (adapter != null)
			{
				// Unlike storeAllData, an exception here ends the loop for the remaining adapters.
				adapter.newsSourcePreferenceschanged(sharedPreferences);
			}
		}
	}

	/**
	 * Method used to clear all data on every news adapter in the collection.
	 * 
	 */
	public void clearAllNewsData()
	{
		for (int i = 0; i < adapters.size(); i++)
		{
			NewsAdapter adapter = adapters.get(i);
			if (adapter != null)
			{
				adapter.clearAllNewsData();
			}
		}
	}
	
	/**
	 * Display the news list fragment and add the fragment to the back stack so that we can return to the dashboard by
	 * pressing the back key.
	 * 
	 * @param topicIndex
	 *            the topic index associated with the fragment.
	 */
	public void showNewsLisFragment(MainActivity mainActivity, int topicIndex)
	{
		// Inject the topicIndex parameter to the fragment
		Bundle bundle = new Bundle();
		// The topic index reaches the fragment only through this argument key.
		bundle.putInt(NewsListFragment.BUNDLE_KEY_TOPIC_INDEX, topicIndex);
		NewsListFragment newsListFragment = new NewsListFragment();
		newsListFragment.setArguments(bundle);

		// Using FragmentTransaction to place the feedAdapter view onto the dashBoard activity
		FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
		// add rather than replace keeps the dashboard underneath, and the back stack entry lets
		// Back remove the list.
		fragmentTransaction.add(R.id.dashboard_layout, newsListFragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Method used to launch the newsViewerPager fragment with the relevant arguments. For example when the user selects
	 * the next and previous news items.
	 * 
	 * @param mainActivity
	 *            the main activity reference.
	 * @param topicIndex
	 *            the topic index of the news items.
	 * @param newsPosition
	 *            the news position in which the news details will be viewed.
	 */
	public static void showNewsPagerFragment(final MainActivity mainActivity, int topicIndex, int newsPosition)
	{
		// Creating instance of our custom Fragment
		NewsViewerPager newsViewerPagerFragment;
		newsViewerPagerFragment = new NewsViewerPager();

		// Injecting news position to the fragmentObject
		Bundle bundle = new Bundle();
		bundle.putInt(NewsViewerPager.BUNDLE_KEY_NEWS_POSITION, newsPosition);
		bundle.putInt(NewsViewerPager.BUNDLE_KEY_TOPIC_INDEX, topicIndex);
		newsViewerPagerFragment.setArguments(bundle);

		// Using FragmentTransaction to place single news view onto dashboard
		// Linking fragmentManager to FragmentTransaction to access transaction functionality
		FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.dashboard_layout, newsViewerPagerFragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	
		// Ensure the title of the website link matches the website
		if (topicIndex == 9)
		{
			// Only topic 9 sets the action bar title here, to its URL_TITLES entry.
			mainActivity.getSupportActionBar().setTitle(NewsListFragment.URL_TITLES.get(topicIndex));
		}
	}
}
