package com.dalveza.newsfeed;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveza.activity.ImageViewSpinner;
import com.dalveza.activity.MainActivity;
import com.dalveza.activity.R;
import com.dalveza.dashboard.DashboardFragment;
import com.dalveza.impl.Utility;
import com.dalveza.storage.DiskLruAdapterCache;
import com.dalveza.storage.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implementation of a news adapter to manage the news feed that appears when each category tile is selected.
 */
@SuppressLint("InlinedApi")
public class CategoryNewsAdapter extends NewsAdapter
{
	/** The prefix to apply to the key of the adapters data as it's added to the cache */
	private static final String ADAPTER_KEY_PREFIX = "newsadapterversion5";
	/** The prefix to apply to the cache adapter version key as it's added to the cache */
	private static final String ADAPTER_CACHE_VERSION_PREFIX = "newsadaptercacheversionkeyversion5";
	private static final String ITALIC_START = "<i>";
	private static final String ITALICS_END = "</i>";

	/** Reference to the adapter cache. */
	private final DiskLruAdapterCache adapterCache;

	/** The key used to identify this adapter in the cache. */
	private final String cacheKey;

	/** 
	 * The minimum version number required for when cached news data is to be replaced or merged with data
	 * received from the asynchronous http requests.
	 */
	private static final int MINIMUM_CACHE_VERSION = 1;

	/** The current version number of the cached data. */
	private int currentCacheVersion = 0;

	/** The key used for storing the cache version in the cache */
	private final String cacheVersionKey;

	/** The maximum number of news items that can be rendered */
	private static final int MAXIMUM_NEWS_SIZE = 70;

	/** Object used to update the news item information. */
	private final NewsUpdater newsUpdater;
	
	/**
	 * Default constructor.
	 * 
	 * @param topicIndex
	 *            the topic index this object is assigned to.
	 * @param mainActivity
	 *            reference to the main activity.
	 */
	public CategoryNewsAdapter(int topicIndex, MainActivity mainActivity)
	{
		super(topicIndex, mainActivity);
		adapterCache = mainActivity.getAdapterCache();
		// Keys are per topic: topic 3 gives "newsadapterversion53". Changing a prefix means data
		// stored under the old keys is no longer read.
		cacheKey = ADAPTER_KEY_PREFIX + Integer.toString(topicIndex);
		cacheVersionKey = ADAPTER_CACHE_VERSION_PREFIX + Integer.toString(topicIndex);
		// Checks to see if the cache has a key entry for this adapter.
		if(adapterCache.containsKey(cacheVersionKey))
			currentCacheVersion = (Integer) adapterCache.getAdapterData(cacheVersionKey);
		// This applies only when feed data is stored. A missing version entry leaves
		// currentCacheVersion at 0, below MINIMUM_CACHE_VERSION, so that data is deleted instead
		// of loaded.
		if (adapterCache.containsKey(cacheKey))
		// If the cache version is less than the minimum one allowed then remove from the cache.
		if(currentCacheVersion < MINIMUM_CACHE_VERSION)
			adapterCache.deleteIfKeyExists(cacheKey);
		else
		{
			// retrieve the adapter data from the cache.
			Object adapterData = adapterCache.getAdapterData(cacheKey);
			// Returned adapter data isn't empty then sort and populate the news items.
			if(adapterData != null)
			{
				@SuppressWarnings("unchecked")
				Map<NewsSource, NewsCache> cachedItems = (Map<NewsSource, NewsCache>) adapterData;
				newsItems.putAll(cachedItems);
				// Sort so the most recent items appear first in the collection
				sort(newsItems);
			}
		}
		
		// updatesFeedsToDisplayWith reads newsItems and rebuilds feedsToDisplay, so it runs under
		// the same lock as every other access to them.
		this.lock.lock();
		try
		{
			this.updatesFeedsToDisplayWith(Utility.getPreferredNewsSources(mainActivity));
		}
		finally
		{
			this.lock.unlock();
		}
		
		// Create object used to handle requests to update the news.
		newsUpdater = new NewsUpdater(mainActivity, this);
	}

	/**
	 * The lock keeps feedsToDisplay from changing between the position lookup and the binding of
	 * the row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		lock.lock();
		try
		{
			// Called at the creation of list & also the repainting of list with each scroll.
			Log.i(MainActivity.TAG, "Get View called for item at position: " + position);
			// Using SDK pattern for improving the speed of the ListView.
			View vi = convertView;
			ViewHolder holder;
			// A recycled row already carries its ViewHolder as its tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null)
			{
				vi = LayoutInflater.from(mainActivity).inflate(R.layout.news_list_items_template, null);
				holder = new ViewHolder();
				holder.title = (TextView) vi.findViewById(R.id.txtSummary);
				holder.details = (TextView) vi.findViewById(R.id.details);
				holder.dateInfo = (TextView) vi.findViewById(R.id.txtNewsDate);
				holder.newsSource = (TextView) vi.findViewById(R.id.txtSource);
				holder.thumbnail = (ImageViewSpinner) vi.findViewById(R.id.thumbNail);
				vi.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) vi.getTag();
			}

			// Assigning specific background to even and odd id's.
			if (position % 2 == 0)
			{
				vi.setBackgroundResource(R.drawable.list_view_background_style);
				holder.thumbnail.setProgressBarTextColor(Color.BLACK);
			}
			else
			{
				vi.setBackgroundResource(R.drawable.list_view_background_darker_style);
				holder.thumbnail.setProgressBarTextColor(Color.WHITE);
			}

			/* Assign HTML rendered values to the news feed page. */
			final NewsItem newsItem = this.feedsToDisplay.get(position);
			holder.title.setText((Html.fromHtml(newsItem.getTitle())));
			holder.details.setText(Html.fromHtml(newsItem.getDescription())); // HTML Implementation.
			holder.dateInfo.setText(Html.fromHtml(ITALIC_START + newsItem.getPublishedDateInfo() + ITALICS_END));
			holder.newsSource.setText(Html.fromHtml(ITALIC_START + newsItem.getNewsSource().getValue() + ITALICS_END));

			// Title style is set on every bind because a recycled row keeps whatever was applied
			// to it before.
			vi.setClickable(false);
			holder.title.setGravity(Gravity.START);
			holder.title.setTextColor(Color.BLACK);
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

			// An empty or whitespace-only URL hides the thumbnail. INVISIBLE rather than GONE
			// keeps its space, so text lines up with rows that have images.
			if (newsItem.getThumbnailUrl().trim().length() > 0)
			{
				holder.thumbnail.setVisibility(View.VISIBLE);
				ImageLoader imageDownloader = mainActivity.getImageDownloader();
				imageDownloader.displayImage(holder.thumbnail, newsItem.getThumbnailUrl());
			}
			else
				holder.thumbnail.setVisibility(View.INVISIBLE);

			return vi;
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Requests an update of the news for this adapter.
	 * 
	 * @param updateListener
	 */
	@Override
	public void updateNews(NewsUpdater.UpdateListener updateListener)
	{
		newsUpdater.setUpdateListener(updateListener);
		newsUpdater.updateNews();
	}

	/**
	 * Stored items are merged or replaced per source. When the received version is the current one
	 * or older, stored items absent from the new feed are kept and the result is sorted newest
	 * first. A newer version replaces the stored list outright.
	 */
	@Override
	public void addFeed(List<NewsCache> receivedNewsCache, final int currentAppVersion, final int receivedCacheVersion)
	{
		this.lock.lock();
		try
		{
			// Run through each cached entry.
			for (NewsCache newscache : receivedNewsCache)
			{
				// Get the list of any new news items.
				final List<NewsItem> newFeed = newscache.getNewsItems();

				// Get the current news cache for the specific source
				NewsCache storedNewsCache = this.getNewsCache(newscache.getNewsSource());

				// Get the news items for this source that are currently in the feed.
				final List<NewsItem> storedNewsItemsList = storedNewsCache.getNewsItems();

				// Overwrite the old News Cache source key to the new one.
				storedNewsCache.setCurrentRequestKey(newscache.getCurrentRequestKey());

				// The current or an older cache version is merged with the stored items.
				if (receivedCacheVersion <= currentCacheVersion)
				{
					// Delete all items that matches in the new feed (i.e. Delete ALL POSSIBLE DUPLICATES).
					storedNewsItemsList.removeAll(newFeed);
					// Add the stored newsItem then sort and store !
					final List<NewsItem> oldNews = new ArrayList<NewsItem>(storedNewsItemsList);
					// removeAll matches by NewsItem.equals, which compares the URL only, so a
					// received item wins over a stored one with the same URL. The received list
					// itself is extended.
					newFeed.addAll(oldNews);
					sort(newFeed);
				}

				// Replace the stored items with the new feed.
				storedNewsItemsList.clear();
				// NewsCache's list field is final, so the stored list is emptied and refilled in
				// place.
				storedNewsItemsList.addAll(newFeed);
			}

			// The version only moves forward, so a response carrying an older version is merged
			// rather than replacing data.
			if (receivedCacheVersion > currentCacheVersion)
				currentCacheVersion = receivedCacheVersion;
			// An update was made.
			this.lastUpdateDate = new Date();
			// Redraw the user interface.
			final CategoryNewsAdapter thisInstance = this;
			this.mainActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The display list is rebuilt on the UI thread, under the lock, right before
					// the listeners and the list view are notified, so a list view never lays out
					// a changed count that it was not told of.
					lock.lock();
					try
					{
						updatesFeedsToDisplayWith(Utility.getPreferredNewsSources(mainActivity));
						thisInstance.dataSetChanged();
					}
					finally
					{
						lock.unlock();
					}
				}
			});
			// Update the news icon of the tile.
			this.updateNewsTiles(currentAppVersion);
		}
		finally
		{
			this.lock.unlock();
		}
	}
	
	/**
	 * Returns the news cache. If the cache does not exists then it creates one and add it to the store of items.
	 * 
	 * @param newsSource
	 * @return the newsCache that contains the news items and currentRequestKey.
	 */
	private NewsCache getNewsCache(NewsSource newsSource)
	{
		// An absent source gets an empty cache stored in newsItems. Callers never see null, and
		// the lookup adds the source to what storeData writes.
		NewsCache newsCache = this.newsItems.get(newsSource);
		if (newsCache == null)
		{
			List<NewsItem> newsItemsList = new ArrayList<NewsItem>();
			newsCache = new NewsCache(newsSource, newsItemsList, "");
			this.newsItems.put(newsSource, newsCache);
		}
		return newsCache;
	}

	private List<NewsItem> getNewsItems(NewsSource newsSource)
	{
		NewsCache newsCache = this.getNewsCache(newsSource);
		return newsCache.getNewsItems();
	}

	private void sort(Map<NewsSource, NewsCache> newsItems)
	{
		// Sort the news items into the order of most recent first.
		for (NewsSource newsSource : newsItems.keySet())
		{
			NewsCache newsCache = newsItems.get(newsSource);
			List<NewsItem> newsItemsToSort = newsCache.getNewsItems();
			sort(newsItemsToSort);
		}
	}

	private void sort(List<NewsItem> newsItemsToSort)
	{
		// Sort the news items into the order of most recent first.
		Collections.sort(newsItemsToSort, new Comparator<NewsItem>()
		{
			@Override
			public int compare(NewsItem lhs, NewsItem rhs)
			{
				// The reversed operands give descending dateTime, newest first. Collections.sort
				// is stable, so equal times keep their order.
				return rhs.getDateTime().compareTo(lhs.getDateTime());
			}
		});
	}

	@Override
	public void noUpdates(final int currentAppVersion)
	{
		this.lock.lock();
		try
		{
			this.lastUpdateDate = new Date();
			this.updateNewsTiles(currentAppVersion);
		}
		finally
		{
			this.lock.unlock();
		}
	}

	@Override
	public void clearFeeds()
	{
		this.lock.lock();
		try
		{
			this.newsItems.clear();
			this.feedsToDisplay.clear();
		}
		finally
		{
			this.lock.unlock();
		}
	}

	@Override
	public void storeData()
	{
		this.lock.lock();
		try
		{
			if (this.newsItems != null)
			{
				for (NewsSource newsSource : this.newsItems.keySet())
				{
					NewsCache newsCache = this.newsItems.get(newsSource);
					List<NewsItem> newsItemsToStore = newsCache.getNewsItems();
					// Each source list is cut in place before the map is written, so the in-memory
					// lists are trimmed too.
					sizeUpNewsItems(newsItemsToStore);
				}
				// Store the data into the cache.
				adapterCache.put(cacheKey, newsItems);
				// The version is written with the data. The constructor drops stored data whose
				// version is below MINIMUM_CACHE_VERSION.
				adapterCache.put(cacheVersionKey, currentCacheVersion);
			}
		}
		finally
		{
			this.lock.unlock();
		}
		
	}

	/**
	 * Trim the list to contain the number of latest news items defined MAXIMUM_NEWS_SIZE
	 * @param newsItemsToStore
	 */
	private void sizeUpNewsItems(List<NewsItem> newsItemsToStore)
	{
		// Keeps the first MAXIMUM_NEWS_SIZE items in their current order: 85 items become items 0
		// to 69. Lists of 70 or fewer are untouched.
		if (newsItemsToStore.size() > MAXIMUM_NEWS_SIZE)
		{
			// The sublist has to be copied to another arraylist object. The reason is that subList is a live view
			// of the original list. That is, changing the original list items affect the other list items..
			List<NewsItem> tempList = new ArrayList<NewsItem>(newsItemsToStore.subList(0, MAXIMUM_NEWS_SIZE));
			newsItemsToStore.clear();
			newsItemsToStore.addAll(tempList);
		}
	}
	
	@Override
	public void newsSourcePreferenceschanged(SharedPreferences sharedPreferences)
	{
		lock.lock();
		try
		{
			updatesFeedsToDisplayWith(Utility.getPreferredNewsSource(sharedPreferences));
			dataSetChanged();
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public void clearAllNewsData()
	{
		lock.lock();
		try
		{
			// clearFeeds takes the lock again, which ReentrantLock allows for the holding thread.
			this.clearFeeds();
			this.lastUpdateDate = null;
			this.dataSetChanged();
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public String getcurrentRequestKey(NewsSource source)
	{
		lock.lock();
		try
		{
			NewsCache cache = this.getNewsCache(source);
			return cache.getCurrentRequestKey();
		}
		finally
		{
			lock.unlock();
		}
	}

	private void dataSetChanged()
	{
		// A listener that throws is skipped, so the others and the list view are still notified.
		for (NewsDataChangedListener listener : this.dataChangedListeners)
		{
			try
			{
				listener.dataChanged();
			}
			catch (Exception ignored)
			{
			}
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * Method called to update the feeds to display list based upon the news sources that will be the preferred sources
	 * for the user.
	 * 
	 * @param newsSources
	 */
	private void updatesFeedsToDisplayWith(List<NewsSource> newsSources)
	{
		// The display list is rebuilt from the given sources plus BBC, which is appended to the
		// passed list itself. It is then sorted newest first and trimmed to MAXIMUM_NEWS_SIZE. The
		// caller must hold the lock.
		this.feedsToDisplay.clear();
		newsSources.add(NewsSource.BBC);
		for (NewsSource newsSource : newsSources)
		{
			List<NewsItem> newsItemsForASource = getNewsItems(newsSource);
			this.feedsToDisplay.addAll(newsItemsForASource);
		}
		this.sort(feedsToDisplay);
		// In case we have allowed so many feeds we can truncate the list here
		sizeUpNewsItems(this.feedsToDisplay);
	}

	/**
	 * Set everything that needs to be done to the UI as we have now received news.
	 * 
	 * @param currentAppVersion
	 */
	private void updateNewsTiles(final int currentAppVersion)
	{
		// Show that we have downloaded some news on the dashboard (i.e. with coloured news icons).
		this.mainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final DashboardFragment dashboardFragment = mainActivity.getDashboardFragment();
				dashboardFragment.updateNewsTiles(CategoryNewsAdapter.this);
				// The update dialog is not shown for topic 8.
				if (CategoryNewsAdapter.this.topicIndex != 8)
					mainActivity.showUpdateDialog(currentAppVersion);
			}
		});
	}
	

	/** Class used to place all the expensive UI objects to be re-used repeatedly. */
	class ViewHolder
	{
		/**
		 * Filled once when a row is inflated and reused for every later bind of that row.
		 */
		TextView title;
		TextView details;
		TextView dateInfo;
		TextView newsSource;
		ImageViewSpinner thumbnail;
	}

}
