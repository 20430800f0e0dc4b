package com.dalveza.newsfeed;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.BaseAdapter;

import com.dalveza.activity.MainActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/** The holder for the news feed information. */
@SuppressLint("InlinedApi")
public abstract class NewsAdapter extends BaseAdapter
{
	/** enums for the status of the news articles. */
	public static enum NEWS_STATUS
	{
		UP_TO_DATE, OUTDATED, NON_EXISTANT
	};

	/**
	 * Class to maintain the news status information for each element.
	 */
	class StatusInformation
	{
		NEWS_STATUS status;
		NewsItem newsItem;
	}

	/** Key for the bundle. */
	public static final String BUNDLE_KEY = NewsAdapter.class.getName();

	/** The topic index this object is assigned to */
	protected final int topicIndex;
	/** The last time the news was updated. */
	protected Date lastUpdateDate = null;
	/** Reference to the main activity. */
	protected final MainActivity mainActivity;
	/** The list of news feed items. */
	protected final Map<NewsSource, NewsCache> newsItems;
	/** The filtered list of news feed items sorted by date (i.e. most recent first. */
	protected final List<NewsItem> feedsToDisplay;
	/** Reentrant lock that allows only one method to be executed at any time. */
	protected final ReentrantLock lock;
	/** List of objects registered with the adapter that will receive an event when the data has changed */
	protected final List<NewsDataChangedListener> dataChangedListeners;

	/**
	 * Default constructor.
	 * 
	 * @param topicIndex
	 *            the topic index this object is assigned to.
	 * @param mainActivity
	 *            reference to the main activity.
	 */
	public NewsAdapter(int topicIndex, MainActivity mainActivity)
	{
		// The collections start empty and are never replaced, since the fields are final.
		// Subclasses fill and clear them in place.
		super();
		this.lastUpdateDate = null;
		this.topicIndex = topicIndex;
		this.dataChangedListeners = new ArrayList<NewsDataChangedListener>();
		this.newsItems = new HashMap<NewsSource, NewsCache>();
		this.feedsToDisplay = new ArrayList<NewsItem>();
		this.mainActivity = mainActivity;
		// Create a re-entrant lock object.
		this.lock = new ReentrantLock();
		// A single lock per adapter. The subclass takes it in every method that reads or changes
		// the feed, because addFeed can run off the UI thread and posts its UI work with
		// runOnUiThread.
	}
	
	@Override
	public int getCount()
	{
		// Locked so the count matches feedsToDisplay while another thread may be rebuilding it.
		this.lock.lock();
		try
		{
			Log.i(MainActivity.TAG, "getCount: Returning a feed size of " + feedsToDisplay.size());
			if (this.feedsToDisplay == null)
			{
				return 0;
			}
			return this.feedsToDisplay.size();
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Returns the item at the position in the feedFilter arraylist
	 * 
	 * @param position
	 */
	@Override
	public Object getItem(int position)
	{
		this.lock.lock();
		try
		{
			if (this.feedsToDisplay == null || this.feedsToDisplay.size() <= position)
				return null;
			return this.feedsToDisplay.get(position);
		}
		finally
		{
			this.lock.unlock();
		}

	}

	/**
	 * Returns unique long Id to each list item.
	 * @param  position
	 */
	@Override
	public long getItemId(int position)
	{
		// The id is the row position itself, so it follows the row, not the item, when the list is
		// re-sorted.
		return position;
	}

	/**
	 * Retrieves the topic index that this manager is associated with.
	 * 
	 * @return the topic index that this manager is associated with.
	 */
	public int getTopicIndex()
	{
		return this.topicIndex;
	}

	/**
	 * Retrieves the date in which the news was last updated.
	 * 
	 * @return the date and time in which the news was last updated.
	 */
	public Date getLastUpdateDate()
	{
		// Null until the first addFeed or noUpdates, and null again after clearAllNewsData.
		this.lock.lock();
		try
		{
			return this.lastUpdateDate;
		}
		finally
		{
			this.lock.unlock();
		}
	}

	/**
	 * Method used by the main activity to update the news feed information
	 * 
	 * @param updateListener
	 *            object the will receive events when the update has been completed.
	 */
	public abstract void updateNews(NewsUpdater.UpdateListener updateListener);
	
	/**
	 * Method called at the end of a news update event in which news items are added.
	 * 
	 * @param receivedNewsCache
	 *            the cache containing the new news items.
	 * @param currentAppVersion
	 *            the current app version.
	 * @param receivedCacheVersion
	 *            the version of the cache received.
	 */
	public abstract void addFeed(List<NewsCache> receivedNewsCache, final int currentAppVersion, final int receivedCacheVersion);
	
	/**
	 * Method called at the end of a news update event in which no news items are retrieved.
	 * 
	 * @param currentAppVersion
	 *            the current app version.
	 */
	public abstract void noUpdates(final int currentAppVersion);

	/**
	 * Method used to clear all of the current news feeds but don't clear the element status value. In other words,
	 * don't remove it from history.
	 */
	public abstract void clearFeeds();

	/**
	 * Method to store the current data.
	 */
	public abstract void storeData();
	
	/** 
	 * Called by the activity to update the news sources that are to be shown on the UI.
	 */
	public abstract void newsSourcePreferenceschanged(SharedPreferences sharedPreferences);

	/** 
	 * Called by the activity to clear ALL news data
	 */
	public abstract void clearAllNewsData();

	/** 
	 * Called to return the current request key for a specific news source.
	 */
	public abstract String getcurrentRequestKey(NewsSource source);

	/**
	 * Adds a object to list of objects to be notified the data has changed.
	 * 
	 * @param adapter
	 *            object implementing that will receive a notification when data changes in the adapter.
	 */
	public void addDataChangedListener(NewsDataChangedListener adapter)
	{
		// Duplicates are allowed, and a listener added twice is notified twice. remove drops only
		// the first occurrence.
		this.lock.lock();
		try
		{
			this.dataChangedListeners.add(adapter);
		}
		finally
		{
			this.lock.unlock();
		}
	}
	
	/**
	 * Method that removed an listener object from the list of objects to notify of a datachanged event.
	 * 
	 * @param adapter
	 *            the adapter that will be removed from the list of object that will receive an update when the datachanged for the underlying data.
	 */
	public void removeDataChangedListener(NewsDataChangedListener adapter)
	{
		this.lock.lock();
		try
		{
			this.dataChangedListeners.remove(adapter);
		}
		finally
		{
			this.lock.unlock();
		}
	}

	
}
