package com.dalveza.newsfeed;

import java.io.Serializable;
import java.util.List;

/**
 * Class to define a cache 
 */
public class NewsCache implements Serializable
{
	/**  Serial version id of the object. */
	private static final long serialVersionUID = -414691519531017355L;

	 /** The news source to which the news items belong to */
	private final NewsSource newsSource;
	/** The list of news items. */
	private final List<NewsItem> newsItems; 
	/** The key used to identify the data in the request queue. */
	private String currentRequestKey;

	/**
	 * The list is kept by reference, not copied. The adapter clears and refills it in place, so
	 * the caller's list changes with it.
	 */
	public NewsCache(NewsSource newsSource, List<NewsItem> newsItems, String currentRequestKey)
	{
		super();
		this.newsSource = newsSource;
		this.newsItems = newsItems;
		this.currentRequestKey = currentRequestKey;
	}

	/**
	 * @return the newsSource
	 */
	public NewsSource getNewsSource()
	{
		return newsSource;
	}

	/**
	 * @return the newsItems
	 */
	public List<NewsItem> getNewsItems()
	{
		return newsItems;
	}

	/**
	 * @return the currentRequestKey
	 */
	public String getCurrentRequestKey()
	{
		return currentRequestKey;
	}

	public boolean isEmpty()
	{
		return newsItems.isEmpty();
	}


	public void setCurrentRequestKey(String newRequestKey)
	{
		this.currentRequestKey = newRequestKey;		
	}

	@Override
	public String toString() {
		// Prints the item count rather than the items.
		return "NewsCache [newsSource=" + newsSource + ", newsItems="
				+ newsItems.size() + ", currentRequestKey=" + currentRequestKey
				+ "]";
	}
}
