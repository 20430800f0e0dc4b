/*
 * Describes a news website by its address, display name and two JSON keys: one to send the
 * source's last request key to the server, and one to read its articles back. Five fixed instances
 * cover the sources the updater knows. Equality and hashing use the name alone. Two instances with
 * the same name therefore count as the same source in sets, maps and equals checks, even if their
 * other fields differ.
 */
package com.dalveza.newsfeed;

import java.io.Serializable;

public class NewsSource implements Serializable
{
    /**
     * Fixed so that serialized instances still deserialize after compatible changes to the class.
     */
    private static final long serialVersionUID = 3683800607662202946L;
    /**
     * Each constant pairs a current key, sent as a request parameter along with the adapter's
     * stored request key, with a JSON key naming the array of that source's items in a response.
     */
    public static final NewsSource MONITOR = new NewsSource("http://www.monitor.co.ug","MONITOR", "monitorCurrentKey","monitorLatestNews");
    public static final NewsSource NEWVISION = new NewsSource("http://www.newvision.co.ug","NEW VISION", "newVisionCurrentKey","newVisionLatestNews");
    public static final NewsSource BUKEDDE = new NewsSource("http://www.bukedde.co.ug","BUKEDDE", "bukeddeCurrentKey","bukeddeLatestNews");
    public static final NewsSource INDEPENDENT = new NewsSource("http://www.independent.co.ug","INDEPENDENT", "independentCurrentKey","independentLatestNews");
    public static final NewsSource BBC = new NewsSource("http://www.bbc.com","BBC", "bbcCurrentKey","bbcLatestNews");
    
    /**
     * These hold the same strings as the current keys given to the constants above.
     */
    private static final String MONITOR_CURRENT_KEY = "monitorCurrentKey";
    private static final String NEWVISION_CURRENT_KEY = "newVisionCurrentKey";
    private static final String BUKEDDE_CURRENT_KEY = "bukeddeCurrentKey";
    private static final String INDE_CURRENT_KEY = "independentCurrentKey";
    private static final String BBC_CURRENT_KEY = "bbcCurrentKey";
    
    private static final String LATEST_BBC_NEWS_JSON_KEY = "bbcLatestNews";
    private static final String LATEST_MONITOR_NEWS_JSON_KEY = "monitorLatestNews";
    private static final String LATEST_NEWVISION_NEWS_JSON_KEY = "newVisionLatestNews";
    private static final String LATEST_BUKEDDE_NEWS_JSON_KEY = "bukeddeLatestNews";
    private static final String LATEST_INDEPENDENT_NEWS_JSON_KEY = "independentLatestNews";
    
    private final String website;
    private final String name;
    private final String prettyName;
    private final String currentKey;
    private final String newsJsonKey;
    
    /**
     * prettyName is derived rather than passed in: it is "Source: " followed by the website.
     */
    public NewsSource(String website,String name, String currentKey, String newsJsonKey)
    {
        this.website = website;
        this.name = name;
        this.currentKey =  currentKey;
        this.newsJsonKey= newsJsonKey;
        this.prettyName = "Source: " + website;
    }
    
    public String getCurrentKey()
    {
        return currentKey;
    }
    
    public String getNewsJsonKey()
    {
        return newsJsonKey;
    }
    
	public String getName()
	{
		return name;
	}
	
	/**
	 * Returns the derived "Source: " plus website label, not the name.
	 */
	public String getValue()
    {
        return prettyName;
    }
	
	public String getWebsite()
	{
		return website;
	}

	/**
	 * Only name feeds the hash, which keeps it consistent with equals. A non-null name gives 31 +
	 * name.hashCode(), and a null name gives 31.
	 */
	@Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        if(obj == null)
        {
            return false;
        }
        if(getClass() != obj.getClass())
        {
            return false;
        }
        NewsSource other = (NewsSource) obj;
        // Two null names compare equal; otherwise the names must match exactly, including case.
        if(name == null)
        {
            if(other.name != null)
            {
                return false;
            }
        }
        else if(!name.equals(other.name))
        {
            return false;
        }
        return true;
    }

	@Override
	public String toString()
	{
		return "NewsSource [name=" + name + "]";
	}
}
