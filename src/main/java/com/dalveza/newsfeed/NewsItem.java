package com.dalveza.newsfeed;

import java.io.Serializable;

/**
 * A single news item that the server has provided us with.
 */
public class NewsItem implements Serializable
{
	/** Serial Version ID. */
	private static final long serialVersionUID = 17797055099849053L;

	/** The title of the news item. */
	private String title;
	/** The relative news url from the root of the api. */
	private String url;
	/** The published date information for the feed. */
	private String publishedDateInfo;
	/** The information relating to the author of the news item. */
	private String authorInfo;
	/** The news item description. */
	private String description;
	/**	The thumbnail url. */
	private String thumbNail; 
	/** The text component for the news item. */
	private String newsItem; 
	/** The last update time. */
	private String updateTime;
	/** The data/time of the url in milliseconds. This is used for the sorting of the list in chronlogical order. */
	private long dateTime;
	
	/** The source of the news item. */
	private NewsSource source;

	/**
	 * All strings start empty rather than null, so getters can be trimmed or concatenated without
	 * a null check unless a setter passes null.
	 */
	public NewsItem()
	{
		this.title = "";
		this.url = "";
		this.publishedDateInfo = "";
		this.authorInfo = "";
		this.description = "";
		this.thumbNail = "";
		this.newsItem = "";
		this.updateTime = "";
		this.dateTime = 0;
		// Defaults to MONITOR until setSource is called.
		this.source = NewsSource.MONITOR;
	}

	public NewsItem(String url)
	{
		this();
		this.url = url;
	}

	public NewsSource getNewsSource()
	{
		return source;
	}

	public String getNewsSourceAsString()
	{
		return source.getWebsite();
	}
	
	public String getPrettyNameForNewsSource()
	{
		String website = getNewsSourceAsString();
		return "<i>" +  "<BR>" + getAuthorInfo() + "<BR>" + "" + (char) 169 + " " + website + "</i>";
		
	}
	
	public void setSource(NewsSource source)
	{
		this.source = source;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getDescription()
	{
		return this.description;
	}
	
	public String getThumbnailUrl()
	{
		return thumbNail;
	}
	
	public void setThumbnailUrl(String thumbNail)
	{
		this.thumbNail = thumbNail;
	}
	
	public void setNewsItem(String item)
	{
		this.newsItem = item;
	}
	
	public String getNewsItem()
	{
		return newsItem;
	}
	
	public void setPublishedDateInfo(String publishedDateInfo)
	{
		this.publishedDateInfo = publishedDateInfo;
	}
	
	public String getPublishedDateInfo()
	{
		return publishedDateInfo;
	}
	
	public void setAuthorInfo(String authorInfo)
	{
		this.authorInfo = authorInfo;
	}
	
	public String getAuthorInfo()
	{
		return authorInfo;
	}

	public String getUpdateTime()
	{
		return this.updateTime;
	}

	public void setUpdateTime(String updateTime)
	{
		this.updateTime = updateTime;
	}
	
	/**
	 * Boxed so the adapter's comparator can call compareTo. The default of 0 sorts after any
	 * positive time.
	 */
	public Long getDateTime()
	{
		return dateTime;
	}

	public void setDateTime(long dateTime)
	{
		this.dateTime = dateTime;
	}

	@Override
	public String toString()
	{
		return "Title[" + title + "], Url[" + url + "], Description[" + description + "], Source[" + source + "]";
	}

	/**
	 * Identity is the URL alone, and title, dates and source are ignored, so two items with one
	 * URL count as duplicates in the adapter's removeAll. Keep equals in step with this.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// For example, a null URL hashes to 31.
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NewsItem other = (NewsItem) obj;
		if (url == null)
		{
			if (other.url != null)
				return false;
		}
		else if (!url.equals(other.url))
			return false;
		return true;
	}

}
