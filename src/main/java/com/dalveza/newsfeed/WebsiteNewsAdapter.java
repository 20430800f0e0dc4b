/*
 * Presents a fixed set of news websites, each as a logo row, through a NewsAdapter that never
 * fetches or stores news. The constructor walks the NEWS_SITES keys in sorted order. For each site
 * it builds a NewsItem titled with the site name whose NewsSource holds the site URL, and adds it
 * to the inherited feedsToDisplay and newsItems. The site's WebsiteData goes into websiteDataList
 * at the same index, and getView relies on that shared order to choose each row's logo. The
 * update, feed, storage and preference callbacks are overridden to do nothing, and
 * getcurrentRequestKey returns null.
 */
package com.dalveza.newsfeed;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.collect.ImmutableMap;
import com.dalveza.activity.MainActivity;
import com.dalveza.activity.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class WebsiteNewsAdapter extends NewsAdapter {

    /**
     * The constructor re-sorts the keys, so the order written here does not decide row order. A
     * duplicate key would make build() throw.
     */
    public static final Map<String, WebsiteData> NEWS_SITES = new ImmutableMap.Builder<String, WebsiteData>()
            .put("Big Eye", new WebsiteData("http://bigeye.ug", R.drawable.bigeye_logo)) 
            
            .put("Etop", new WebsiteData("http://www.etop.co.ug", R.drawable.etop_logo))
            .put("Kawowo Sports", new WebsiteData("http://www.kawowo.com", R.drawable.kawowo_logo))

            .put("East African", new WebsiteData("http://www.theeastafrican.co.ke", R.drawable.east_african_logo))
            .put("The Independent", new WebsiteData("http://www.independent.co.ug", R.drawable.independent_logo))

            .put("Chimp Report", new WebsiteData("http://chimpreports.com", R.drawable.chimp_logo))
            .put("Dignited", new WebsiteData("http://www.dignited.com", R.drawable.dignited_logo))
            .put("Investigator", new WebsiteData("http://www.investigator.co.ug", R.drawable.investigator_logo))
            .put("Koona Dance", new WebsiteData("http://www.koonadance.co.ug", R.drawable.koona_logo))

            .put("Muwado", new WebsiteData("http://muwado.com", R.drawable.muwado_logo))
            .put("Observer", new WebsiteData("http://www.observer.ug", R.drawable.observer_logo))
            .put("Orumuri", new WebsiteData("http://www.orumuri.co.ug", R.drawable.orumuri_logo))
            .put("Red Pepper", new WebsiteData("http://www.redpepper.co.ug", R.drawable.redpepper_logo))
            .put("Rupiny", new WebsiteData("http://www.rupiny.co.ug", R.drawable.rupiny_logo))
            
            .put("Ug Pulse", new WebsiteData("http://www.ugpulse.com", R.drawable.ugpulse_logo))

            .put("Uganda Media Centre", new WebsiteData("http://www.mediacentre.go.ug", R.drawable.media_centre_logo))
            .put("Uganda Online", new WebsiteData("http://www.ugandaonline.net", R.drawable.online_logo))

            .put("Ugandan Diaspora", new WebsiteData("http://www.ugandandiasporanews.com", R.drawable.diaspora_logo))
            .build();

    /**
     * Filled in the same loop and order as feedsToDisplay, so entry i holds the logo for row i.
     */
    private final List<WebsiteData> websiteDataList  = new ArrayList<WebsiteData>();

    
    public WebsiteNewsAdapter(int topicIndex, MainActivity mainActivity) {
        super(topicIndex, mainActivity);

        // TreeSet uses String's natural, case-sensitive order, and that order fixes each site's
        // row index.
        SortedSet<String> sortedKeys = new TreeSet<String>(NEWS_SITES.keySet());

        for(final String key : sortedKeys){

            NewsItem newsitem = new NewsItem();
            final WebsiteData websiteData = NEWS_SITES.get(key);

            NewsSource source = new NewsSource(websiteData.getUrl(), key, "", "");
            newsitem.setSource(source);
            newsitem.setTitle(key);
            feedsToDisplay.add(newsitem);
            websiteDataList.add(websiteData);
            // Each source is keyed to a NewsCache holding exactly one item, its own.
            newsItems.put(source, new NewsCache(source, Arrays.asList(newsitem), ""));
        }

        // The date is set once at construction; updateNews does nothing here, so it never changes
        // afterwards.
        lastUpdateDate = new Date();
    }

    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The inherited lock is held for the whole row build and released in finally, so an
        // exception while inflating cannot leave it held.
        lock.lock();
        View vi;

        try{
            vi = convertView;
            ViewHolder holder;

            Log.i(MainActivity.TAG, "Get View called for item at position: " + position);

            // A row is inflated only when there is no view to reuse. The holder stored in its tag
            // spares findViewById on later calls.
            if(convertView == null){

                vi = LayoutInflater.from(mainActivity).inflate(R.layout.webnews_list_items_template, null);
                holder = new ViewHolder();

                holder.banner = (ImageView) vi.findViewById(R.id.thumbNail);

                vi.setTag(holder);
            }

            else{
                holder=(ViewHolder)vi.getTag();
            }

            // position must be below websiteDataList.size(), or get throws
            // IndexOutOfBoundsException.
            final WebsiteData websiteData = websiteDataList.get(position);

            // Rows alternate backgrounds by parity: rows 0 and 2 use list_view_background_style,
            // and row 1 uses the darker style.
            if (position%2 == 0){
                vi.setBackgroundResource(R.drawable.list_view_background_style);
            }
            else{
                vi.setBackgroundResource(R.drawable.list_view_background_darker_style);
            }

            vi.setClickable(false);

            holder.banner.setImageResource(websiteData.getDrawable());
        }

        finally{ lock.unlock(); }

        return vi;
    }


    class ViewHolder{
        ImageView banner; 
    }


    /**
     * Pairs a site's URL with the drawable resource id of its logo. The constructor is
     * package-private, so only code in this package can create entries.
     */
    public static class WebsiteData{

        String url;
        int drawable;

        WebsiteData(String url, int drawable){
            this.url = url;
            this.drawable = drawable;
        }


        public String getUrl() {
            return url;
        }


        public int getDrawable() {
            return drawable;
        }
    }

    /**
     * Website rows are fixed at construction, so this and the other update, feed and storage
     * callbacks below leave the list unchanged.
     */
    @Override
    public void updateNews(NewsUpdater.UpdateListener listener) {
        // Do nothing.
    }

    @Override
    public void addFeed(List<NewsCache> receivedNewsCache,
            int currentAppVersion, int receivedCacheVersion) {
        // Do nothing.
    }

    @Override
    public void noUpdates(int currentVersion) {
        // Do nothing.
    }

    @Override
    public void clearFeeds() {
        // Do nothing.
    }

    @Override
    public void storeData() {
        // Do nothing.
    }
    
    @Override
    public void newsSourcePreferenceschanged(SharedPreferences sharedPreferences) {
        // Do nothing
    }

    @Override
    public void clearAllNewsData() {
        // Do nothing.
    }

    /**
     * Returns null for every source, so this adapter never supplies a request key.
     */
    @Override
    public String getcurrentRequestKey(NewsSource source) {
        return null;
    }
}
