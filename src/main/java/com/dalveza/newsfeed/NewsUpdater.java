/*
 * Fetches news for one adapter's topic from the server and feeds the parsed items back into that
 * adapter. updateNews runs on the activity's executor, picks the sources and sends one HTTP
 * request per pair of sources. Each answer arrives through onEntityRetrieved or onErrorOccured,
 * which count it, parse it and notify the optional UpdateListener. The atomic flag and the two
 * counters are shared between the sending code and these callbacks. Together they stop a second
 * update from starting until every request of the current one has been answered.
 */
package com.dalveza.newsfeed;

import android.util.Log;

import com.dalveza.activity.MainActivity;
import com.dalveza.http.HttpServerMessaging;
import com.dalveza.impl.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsUpdater implements HttpServerMessaging.HttpServerMessageListener
{
    /**
     * Called once per response, not once per update, so a listener can be notified several times
     * for one updateNews call.
     */
    interface UpdateListener
    {
        void updateSuccessful();
        void errorOccured();
    }
    
    private static final String CACHE_VERSION = "cacheVersion";
    private static final String JSON_APP_VERSION = "appVersion";
	private static final String NEWS_URL = "http://dalveza-api.example/mobileappapi/dalveza";
	private final NewsAdapter adapter;
	private final MainActivity activity;
	/**
	 * Lets only one update run at a time. It is cleared once every request sent has been answered,
	 * or at once when no request is sent.
	 */
	private final AtomicBoolean updateInProgress = new AtomicBoolean(false);
	/**
	 * Requests sent and responses counted for the running update; both go back to 0 once they are
	 * equal.
	 */
	private int numberOfRequests = 0;
	private int numberOfResponses = 0;
	
	/**
	 * May be null; both response handlers check it before calling.
	 */
	private UpdateListener listener;
	
	public void setUpdateListener(UpdateListener listener)
	{
	    this.listener = listener;
	}
	
	public NewsUpdater(MainActivity activity, NewsAdapter adapter)
	{
		this.adapter = adapter;
		this.activity = activity;
	}
	
	public void updateNews()
	{
		activity.getExecutorService().execute(new Runnable()
		{
		    public void run()
		    {
		        if(updateInProgress.compareAndSet(false, true))
		        {
		            final int topicIndex = adapter.getTopicIndex();
		            List<NewsSource> newsSources;
		            
		            // Topic index 8 always asks for the same two sources; every other topic uses
		            // the user's preferred sources.
		            if(topicIndex == 8)
		            {
		                newsSources = Arrays.asList(NewsSource.BBC, NewsSource.NEWVISION);
		            }
		            else
		            {
		                newsSources = Utility.getPreferredNewsSources(activity);
		            }
                    
		            // The shuffle decides which sources share a request. A list from Arrays.asList
		            // can be reordered like this even though its size is fixed.
		            Collections.shuffle(newsSources);

                    // Every request is counted before the first is sent, so an early response
                    // cannot end the update. With no source to ask, the update ends at once.
                    numberOfRequests = (newsSources.size() + 1) / 2;
                    if (numberOfRequests == 0)
                    {
                        updateInProgress.set(false);
                    }

                    // Each request carries the keys of up to two news sources.
                    for(int i = 0; i < newsSources.size(); i+=2)
                    {
                        // Sources i and i+1 share one request. With 5 sources, i takes 0, 2 and 4,
                        // giving 3 requests, and the last request carries one key because
                        // constructRequest returns "" for index 5.
                        String requestData = constructRequest(newsSources, i);
                        requestData += constructRequest(newsSources, i + 1);
                        
                        // The query holds the topic index, one key=value pair per source and a
                        // fixed version of 1.
                        final String requestUrl = NEWS_URL + "?" + "topicIndex=" + topicIndex + requestData + "&version=" + 1;
                        // This updater is the listener for every request, so all answers reach the
                        // same counters.
                        HttpServerMessaging.makeRequest(requestUrl,NewsUpdater.this);
                    }
                }
                else
                {
                    Log.w("Updater", "Not updating because update is already in progress");
                }
		    }
		});
	}

	@Override
	public void onEntityRetrieved(String entity)
	{
	    // The response is counted before parsing, so the in-progress flag can already be cleared
	    // while this feed is still being added.
	    responseReceived();
		retrieveFeeds(entity);
		if(listener != null)
		{
		    listener.updateSuccessful();
		}
	}
	 
	@Override
	public void onErrorOccured(Throwable throwable)
	{
	    // Failed requests are counted too; otherwise one error would keep updateInProgress set and
	    // block every later update.
	    responseReceived();
		activity.sendErrorMessage();
		if(listener != null)
		{
		    listener.errorOccured();
		}
	}

	private void retrieveFeeds(String data)
	{
		try
		{
			JSONObject jsonData = new JSONObject(data);
			
			// A response without the cache version key is skipped without any report. When that
			// key is present, a missing appVersion makes getInt throw, and the catch below reports
			// an error.
			if(jsonData.has(CACHE_VERSION))
			{
			    int currentAppVersion = jsonData.getInt(JSON_APP_VERSION);
				int cacheVersion = jsonData.optInt(CACHE_VERSION);
				
				// All five known sources are checked in every response, whether or not they were
				// requested; only caches whose isEmpty is false reach the adapter.
				final List<NewsSource> newsSources = Arrays.asList(NewsSource.MONITOR, 
						 NewsSource.NEWVISION,
						 NewsSource.BUKEDDE, 
						 NewsSource.INDEPENDENT,
						 NewsSource.BBC);
				
				List<NewsCache> allRetrievedNews = new ArrayList<NewsCache>();
				for(NewsSource newsSource : newsSources)
				{
					NewsCache retrievedNews = retrieveNews(newsSource, jsonData, adapter);
					
					if(!retrievedNews.isEmpty())
					{
						allRetrievedNews.add(retrievedNews);
					}
				}
				
				// If no source produced anything, the adapter gets only the app version. Otherwise
				// it gets the caches and the cache version, which optInt turns into 0 if the value
				// is not numeric.
				if(allRetrievedNews.isEmpty())
				{
					adapter.noUpdates(currentAppVersion);
				}
				else
				{
					adapter.addFeed(allRetrievedNews, currentAppVersion, cacheVersion);
				}
			}
		}
		catch(Throwable e)
		{
			// Any failure while parsing or while the adapter takes the feed is reported through
			// the activity instead of propagating into the HTTP callback.
			activity.sendErrorMessage();
		}
	}
	
	/**
	 * Builds one NewsItem per element of the source's array. Every field is read with getString or
	 * getLong, so an element missing any field throws JSONException and retrieveFeeds drops the
	 * whole response. The new request key is read from the top level of the response and defaults
	 * to "". With no array at all, the cache has no items and an empty key.
	 */
	private NewsCache retrieveNews(NewsSource source, JSONObject jsonData, NewsAdapter adapter) throws JSONException
	{
		List<NewsItem> newNewsItems = new ArrayList<NewsItem>();
		
		JSONArray latestNews = jsonData.optJSONArray(source.getNewsJsonKey());

		if(latestNews != null)
		{
			for(int i = 0; i < latestNews.length(); i++)
			{
				JSONObject jsonFeed = latestNews.getJSONObject(i);
				String feedUrl = jsonFeed.getString("url");
				String updateTime = jsonFeed.getString("updateTime");

				NewsItem currentFeed = new NewsItem();

				String title = jsonFeed.getString("title");
				String dateInfo = jsonFeed.getString("dateInformation");

	            currentFeed.setTitle(title);
	            currentFeed.setSource(source);
	            currentFeed.setUpdateTime(updateTime);
	            currentFeed.setUrl(feedUrl);
	            currentFeed.setDescription(jsonFeed.getString("description"));
	            currentFeed.setDateTime(jsonFeed.getLong("dateTime"));
	            currentFeed.setThumbnailUrl(jsonFeed.getString("thumbNailUrl"));
	            currentFeed.setNewsItem(jsonFeed.getString("newsItem"));
	            currentFeed.setPublishedDateInfo(dateInfo);
	            currentFeed.setAuthorInfo(jsonFeed.getString("authorInformation"));
	            newNewsItems.add(currentFeed);

			}

			String reqKey = jsonData.optString(source.getCurrentKey(), "");
			return new NewsCache(source,newNewsItems,reqKey);
		}
		return new NewsCache(source,newNewsItems,"");
	}
	
	/**
	 * synchronized so that the increment, comparison and reset happen as one step when the success
	 * and error handlers run at the same time.
	 */
	private synchronized void responseReceived()
	{
	    numberOfResponses++;
	    // Once responses equal requests, the counters reset and then another update may start.
	    if(numberOfResponses == numberOfRequests)
	    {
	        numberOfRequests = 0;
	        numberOfResponses = 0;
	        updateInProgress.set(false);
	    }
	}
	
	/**
	 * Returns one "&key=value" pair for the source at index, using the adapter's stored request
	 * key for that source. It returns "" when index is past the end, so an odd final pair adds
	 * nothing.
	 */
	private String constructRequest(List<NewsSource> newsSources, int index)
	{
	    if(index < newsSources.size())
        {
            NewsSource newsSource = newsSources.get(index);
            String currentRequestKey = this.adapter.getcurrentRequestKey(newsSource);
            return "&" + newsSource.getCurrentKey() + "=" + currentRequestKey;
        }
        return "";
	} 
}
