/*
 * Builds a fixed dashboard list of twenty prebuilt rows, a label row then a tile row for each of
 * ten topics, and refills one topic's tiles whenever a news adapter for that topic is passed in.
 * The constructor inflates every row once through populateViews and keeps them in a
 * DashboardAdapterStore, keyed by list position and by topic index. getView hands back those
 * stored views, and updateNewsTiles finds a topic's tile row, update-time text and header image
 * there. Label buttons reach this adapter's onClick through the topic index kept as their view
 * tag, and tile taps go through TileClickEvent.
 */
package com.dalveza.dashboard;

import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dalveza.activity.ImageViewSpinner;
import com.dalveza.activity.MainActivity;
import com.dalveza.activity.R;
import com.dalveza.impl.Utility;
import com.dalveza.newsfeed.NewsAdapter;
import com.dalveza.newsfeed.NewsFragmentsManager;
import com.dalveza.newsfeed.NewsItem;
import com.dalveza.newsfeed.NewsListFragment;
import com.dalveza.newsfeed.WebsiteNewsAdapter;

import java.text.SimpleDateFormat;

public class DashboardAdapter extends BaseAdapter implements View.OnClickListener {
	
	/**
	 * Formats the update time as hour, minutes and AM/PM marker, e.g. 3:05 PM; it is static, so
	 * every adapter instance shares it.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("h:mm a");
	
	private final LayoutInflater inflater;
	private final MainActivity activity;
	private final DashboardAdapterStore store;
	/**
	 * Title layout for a tile that has a thumbnail: full width, 60dp high and pinned to the tile's
	 * bottom edge, so the caption sits as a strip at the bottom.
	 */
	private final LayoutParams textViewParams;
    public DashboardAdapter(LayoutInflater inflater, MainActivity activity) {
		this.inflater = inflater;
		this.activity = activity;
		this.store = new DashboardAdapterStore();
		// Converts 60dp to pixels for this screen; at a density of 2.0 this gives 120 px.
		int heightInPXTextView = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, activity.getResources().getDisplayMetrics());
		textViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, heightInPXTextView);
		textViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		textViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		textViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		textViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		// The store is created fresh just above, so it is always empty here and every row is
		// inflated once per adapter.
		if (!store.areViewsPopulated())
			populateViews();
		
		activity.getHinter().showMenuHint();
	}
    
    /**
     * Matches populateViews, which builds positions 0 to 19: topic t has its label at 2t and its
     * tile row at 2t+1.
     */
    public int getCount() {
        return 20;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Ignores convertView and returns the same stored view for a position every time, so tile
     * content set by updateNewsTiles stays in place while scrolling.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	return store.getView(position);
    }
    
    /**
     * Fills the tile row of the adapter's topic. Tile i shows item i - 1 of newsAdapter, so tile 1
     * shows item 0. At most 10 tiles are used, and tiles past
     * Utility.getNumberOfTilesToShow are hidden.
     */
    public void updateNewsTiles(NewsAdapter newsAdapter) {
    	String formattedDesc = null;
    	// Must be 0 to 9, the only topic keys populateViews fills; any other index gives a null
    	// row and text view.
    	int topicIndex =  newsAdapter.getTopicIndex();
    	
    	View newsRow = store.getNewsRow(topicIndex);
    	TextView txtUpdateTime = store.getDateAndTimeTextView(topicIndex);
    	
    	// The first tile with a thumbnail supplies the topic's header image; these two track it
    	// across the loop.
    	boolean isTileImageSet = false;
		String tileImageUrl="";
    	// With a count of 6, for example, tiles 7 to 10 are hidden and only items 0 to 5 are read.
    	int numberOfTiles = Utility.getNumberOfTilesToShow(activity);
		for (int i = 1; i <= 10; i++) {
    		RelativeLayout tileLayout = (RelativeLayout)newsRow.findViewById(getTileLayout(i));
    		// A hidden tile keeps its old title, image and listener; only its visibility changes.
    		if(i>numberOfTiles){
    			tileLayout.setVisibility(View.GONE);
    			continue;
    		}
    		ImageViewSpinner spinner = (ImageViewSpinner)newsRow.findViewById(getSpinner(i));
    		TextView textView = (TextView) newsRow.findViewById(getTextView(i));
    		
    		Object feedObj = newsAdapter.getItem(i - 1);
    		
    		// Shown again because an earlier call with a smaller tile count may have hidden it.
    		tileLayout.setVisibility(View.VISIBLE);
    		
    		if(feedObj != null){
    			NewsItem newsItem = (NewsItem)feedObj;
    			String title = newsItem.getTitle();
    			
    			textView.setText(Html.fromHtml(title));
        		
        		// Topic 9 tiles take a drawable looked up by the item title in
        		// WebsiteNewsAdapter.NEWS_SITES instead of a thumbnail download; a title with no
        		// entry leaves the spinner as it was.
        		if(topicIndex == 9){
        			WebsiteNewsAdapter.WebsiteData webNewsData = WebsiteNewsAdapter.NEWS_SITES.get(title);
        			if(webNewsData != null){
        				spinner.setVisibility(View.VISIBLE);
        				spinner.loadImage(webNewsData.getDrawable());
        			}
        		}else{
	        		String thumbnailUrl = newsItem.getThumbnailUrl();
	        		// A non-blank URL gets the image plus a 3-line caption strip at the bottom; a
	        		// blank or all-space URL hides the image and lets the title fill the tile with
	        		// up to 8 lines.
	        		if(thumbnailUrl.trim().length() > 0){
	        			spinner.setVisibility(View.VISIBLE);
	        			// Set on every update because the same tile may have been switched to
	        			// full-size text by an earlier update.
	        			textView.setLayoutParams(textViewParams);
	            		textView.setPadding(2, 2, 2, 2);
	            		textView.setGravity(Gravity.CENTER);
	            		textView.setMaxLines(3);
	            		activity.getImageDownloader().displayImage(spinner, thumbnailUrl);
	            		// Only the first thumbnail in tile order is kept; if tiles 1 and 2 have
	            		// none and tile 3 has one, tile 3's URL becomes the header image.
	            		if(!isTileImageSet){
		            		isTileImageSet = true;
		            		tileImageUrl = thumbnailUrl;
	            		}
	        		}else{
	        			spinner.setVisibility(View.GONE);
	        			textView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		            	textView.setGravity(Gravity.CENTER);
		            	textView.setMaxLines(8);
	        		}
        		}
        		
        		// The tile number is the pager's 1-based position, so the pager opens at the tapped
        		// item.
        		tileLayout.setOnClickListener(new TileClickEvent(i, topicIndex));
    		}else{
    			// Empty slot: the title is cleared, the image hidden and the tap dropped.
    			textView.setText("");
    			spinner.setVisibility(View.GONE);
    			tileLayout.setOnClickListener(null);
    		}
		}
    	
    	// Built as HTML: an update at 15:05 gives "<i><b></b> (Updated: 3:05 PM) </i>", shown in
    	// italics. With no update date the text view keeps what it showed.
    	if(newsAdapter.getLastUpdateDate()!=null)
			formattedDesc = "<i><b>"+"</b> (Updated: "+DATE_FORMAT.format(newsAdapter.getLastUpdateDate())+") "+"</i>";
    	
    	// The header image is fetched only when the first thumbnail URL differs from the one last
    	// stored for this topic, so refreshes with the same lead item do not reload it; a topic
    	// with no thumbnails leaves its header unchanged.
    	if(isTileImageSet && store.isImageUrlNew(topicIndex, tileImageUrl)){
    		activity.getImageDownloader().displayImage(store.getImageView(topicIndex), tileImageUrl);
    		store.updateImageUrls(topicIndex, tileImageUrl);
    	}
    	
    	// Topic 9's label never shows an update time.
    	if(formattedDesc != null && topicIndex != 9)
    		txtUpdateTime.setText(Html.fromHtml(formattedDesc));
    	
    	// postInvalidate queues a redraw of the tile row and can be called from any thread.
    	newsRow.postInvalidate();
	}
    
    /**
     * Fills the store with all 20 rows. Each even index 2t inflates a label row titled
     * URL_TITLES.get(t), tags its refresh and list buttons with t, routes both to onClick and
     * records its update-time text; each odd index 2t+1 inflates the tile row stored as topic t's
     * news row. Topic 9's label, at index 18, hides its refresh button and leaves it untagged.
     */
    private void populateViews(){
    	View newsRow;
    	TextView textViewTitle;
    	TextView txtUpdateTime;
    	View btnRefresh;
    	View btnList;
    	for (int urlIndex = 0; urlIndex <= 19; urlIndex++) {
    		switch (urlIndex) {
			case 0:
				// Inflated with no parent; the ListView attaches the row when getView returns it.
				newsRow = inflater.inflate(R.layout.top_stories_label, null, false);
				textViewTitle = (TextView)newsRow.findViewById(R.id.txtTitle);
				txtUpdateTime = (TextView)newsRow.findViewById(R.id.txtUpdateTme);
				textViewTitle.setText(NewsListFragment.URL_TITLES.get(0));
				btnRefresh = newsRow.findViewById(R.id.btnRefresh);
				btnRefresh.setTag(0);
				btnRefresh.setOnClickListener(this);
				
				btnList = newsRow.findViewById(R.id.btnList);
				btnList.setTag(0);
				btnList.setOnClickListener(this);
				
				store.setUpdateTimeTextView(0, txtUpdateTime);
				store.addView(urlIndex, newsRow);
				break;
			case 1:
				newsRow = inflater.inflate(R.layout.top_stories_row, null, false);
				newsRow.invalidate();
				store.setNewsRow(0, newsRow);
				store.addView(urlIndex, newsRow);
				break;
			case 2:
				newsRow = inflater.inflate(R.layout.top_stories_label, null, false);
				textViewTitle = (TextView)newsRow.findViewById(R.id.txtTitle);
				txtUpdateTime = (TextView)newsRow.findViewById(R.id.txtUpdateTme);
				textViewTitle.setText(NewsListFragment.URL_TITLES.get(1));
				btnRefresh = newsRow.findViewById(R.id.btnRefresh);
				btnRefresh.setTag(1);
				btnRefresh.setOnClickListener(this);
				btnList = newsRow.findViewById(R.id.btnList);
				btnList.setTag(1);
				btnList.setOnClickListener(this);
				store.setUpdateTimeTextView(1, txtUpdateTime);
				store.addView(urlIndex, newsRow);
				break;
			case 3:
				newsRow = inflater.inflate(R.layout.top_stories_row, null, false);
				newsRow.invalidate();
				store.setNewsRow(1, newsRow);
				store.addView(urlIndex, newsRow);
				break;
			case 4:
				newsRow = inflater.inflate(R.layout.top_stories_label, null, false);
				textViewTitle = (TextView)newsRow.findViewById(R.id.txtTitle);
				txtUpdateTime = (TextView)newsRow.findViewById(R.id.txtUpdateTme);
				textViewTitle.setText(NewsListFragment.URL_TITLES.get(2));
				btnRefresh = newsRow.findViewById(R.id.btnRefresh);
				btnRefresh.setTag(2);
				btnRefresh.setOnClickListener(this);
				btnList = newsRow.findViewById(R.id.btnList);
				btnList.setTag(2);
				btnList.setOnClickListener(this);
				store.setUpdateTimeTextView(2, txtUpdateTime);
				store.addView(urlIndex, newsRow);
				break;
			case 5:
				newsRow = inflater.inflate(R.layout.top_stories_row, null, false);
				newsRow.invalidate();
				store.setNewsRow(2, newsRow);
				store.addView(urlIndex, newsRow);
				break;
			case 6:
				newsRow = inflater.inflate(R.layout.top_stories_label, null, false);
				textViewTitle = (TextView)newsRow.findViewById(R.id.txtTitle);
				txtUpdateTime = (TextView)newsRow.findViewById(R.id.txtUpdateTme);
				textViewTitle.setText(NewsListFragment.URL_TITLES.get(3));
				btnRefresh = newsRow.findViewById(R.id.btnRefresh);
				btnRefresh.setTag(3);
				btnRefresh.setOnClickListener(this);
				btnList = newsRow.findViewById(R.id.btnList);
				btnList.setTag(3);
				btnList.setOnClickListener(this);
				store.setUpdateTimeTextView(3, txtUpdateTime);
				store.addView(urlIndex, newsRow);
				break;
			case 7:
				newsRow = inflater.inflate(R.layout.top_stories_row, null, false);
				newsRow.invalidate();
				store.setNewsRow(3, newsRow);
				store.addView(urlIndex, newsRow);
				break;
			case 8:
				newsRow = inflater.inflate(R.layout.top_stories_label, null, false);
				textViewTitle = (TextView)newsRow.findViewById(R.id.txtTitle);
				txtUpdateTime = (TextView)newsRow.findViewById(R.id.txtUpdateTme);
				textViewTitle.setText(NewsListFragment.URL_TITLES.get(4));
				btnRefresh = newsRow.findViewById(R.id.btnRefresh);
				btnRefresh.setTag(4);
				btnRefresh.setOnClickListener(this);
				btnList = newsRow.findViewById(R.id.btnList);
				btnList.setTag(4);
				btnList.setOnClickListener(this);
				store.setUpdateTimeTextView(4, txtUpdateTime);
				store.addView(urlIndex, newsRow);
				break;
			case 9:
				newsRow = inflater.inflate(R.layout.top_stories_row, null, false);
				newsRow.invalidate();
				store.setNewsRow(4, newsRow);
				store.addView(urlIndex, newsRow);
				break;
			case 10:
				newsRow = inflater.inflate(R.layout.top_stories_label, null, false);
				textViewTitle = (TextView)newsRow.findViewById(R.id.txtTitle);
				txtUpdateTime = (TextView)newsRow.findViewById(R.id.txtUpdateTme);
				textViewTitle.setText(NewsListFragment.URL_TITLES.get(5));
				btnRefresh = newsRow.findViewById(R.id.btnRefresh);
				btnRefresh.setTag(5);
				btnRefresh.setOnClickListener(this);
				btnList = newsRow.findViewById(R.id.btnList);
				btnList.setTag(5);
				btnList.setOnClickListener(this);
				store.setUpdateTimeTextView(5, txtUpdateTime);
				store.addView(urlIndex, newsRow);
				break;
			case 11:
				newsRow = inflater.inflate(R.layout.top_stories_row, null, false);
				newsRow.invalidate();
				store.setNewsRow(5, newsRow);
				store.addView(urlIndex, newsRow);
				break;
			case 12:
				newsRow = inflater.inflate(R.layout.top_stories_label, null, false);
				textViewTitle = (TextView)newsRow.findViewById(R.id.txtTitle);
				txtUpdateTime = (TextView)newsRow.findViewById(R.id.txtUpdateTme);
				textViewTitle.setText(NewsListFragment.URL_TITLES.get(6));
				btnRefresh = newsRow.findViewById(R.id.btnRefresh);
				btnRefresh.setTag(6);
				btnRefresh.setOnClickListener(this);
				btnList = newsRow.findViewById(R.id.btnList);
				btnList.setTag(6);
				btnList.setOnClickListener(this);
				store.setUpdateTimeTextView(6, txtUpdateTime);
				store.addView(urlIndex, newsRow);
				break;
			case 13:
				newsRow = inflater.inflate(R.layout.top_stories_row, null, false);
				newsRow.invalidate();
				store.setNewsRow(6, newsRow);
				store.addView(urlIndex, newsRow);
				break;
			case 14:
				newsRow = inflater.inflate(R.layout.top_stories_label, null, false);
				textViewTitle = (TextView)newsRow.findViewById(R.id.txtTitle);
				txtUpdateTime = (TextView)newsRow.findViewById(R.id.txtUpdateTme);
				textViewTitle.setText(NewsListFragment.URL_TITLES.get(7));
				btnRefresh = newsRow.findViewById(R.id.btnRefresh);
				btnRefresh.setTag(7);
				btnRefresh.setOnClickListener(this);
				btnList = newsRow.findViewById(R.id.btnList);
				btnList.setTag(7);
				btnList.setOnClickListener(this);
				store.setUpdateTimeTextView(7, txtUpdateTime);
				store.addView(urlIndex, newsRow);
				break;
			case 15:
				newsRow = inflater.inflate(R.layout.top_stories_row, null, false);
				newsRow.invalidate();
				store.setNewsRow(7, newsRow);
				store.addView(urlIndex, newsRow);
				break;
			case 16:
				newsRow = inflater.inflate(R.layout.top_stories_label, null, false);
				textViewTitle = (TextView)newsRow.findViewById(R.id.txtTitle);
				txtUpdateTime = (TextView)newsRow.findViewById(R.id.txtUpdateTme);
				textViewTitle.setText(NewsListFragment.URL_TITLES.get(8));
				btnRefresh = newsRow.findViewById(R.id.btnRefresh);
				btnRefresh.setTag(8);
				btnRefresh.setOnClickListener(this);
				btnList = newsRow.findViewById(R.id.btnList);
				btnList.setTag(8);
				btnList.setOnClickListener(this);
				store.setUpdateTimeTextView(8, txtUpdateTime);
				store.addView(urlIndex, newsRow);
				break;
			case 17:
				newsRow = inflater.inflate(R.layout.top_stories_row, null, false);
				newsRow.invalidate();
				store.setNewsRow(8, newsRow);
				store.addView(urlIndex, newsRow);
				break;
			case 18:
				newsRow = inflater.inflate(R.layout.top_stories_label, null, false);
				textViewTitle = (TextView)newsRow.findViewById(R.id.txtTitle);
				txtUpdateTime = (TextView)newsRow.findViewById(R.id.txtUpdateTme);
				textViewTitle.setText(NewsListFragment.URL_TITLES.get(9));
				btnRefresh = newsRow.findViewById(R.id.btnRefresh);
				btnRefresh.setVisibility(View.GONE);
				btnList = newsRow.findViewById(R.id.btnList);
				btnList.setTag(9);
				btnList.setOnClickListener(this);
				store.setUpdateTimeTextView(9, txtUpdateTime);
				store.addView(urlIndex, newsRow);
				break;
			case 19:
				newsRow = inflater.inflate(R.layout.top_stories_row, null, false);
				newsRow.invalidate();
				store.setNewsRow(9, newsRow);
				store.addView(urlIndex, newsRow);
				break;

			default:
				break;
			}
			// Each label row holds its topic's header image.
			if (urlIndex % 2 == 0)
				store.putImageView(urlIndex / 2, (ImageView) store.getView(urlIndex).findViewById(R.id.imgTopic));
		}
    }

	/**
	 * Maps a 1-based tile number to its title TextView id: 1 to 9 get their own ids, and any other
	 * value, 10 or even 0, falls back to textView10. getTileLayout and getSpinner use the same
	 * numbering, so all three must stay in step with the tile row layout.
	 */
	private int getTextView(int id){
		int resourceId = R.id.textView10;
		switch (id) {
		case 1:
			resourceId = R.id.textView1;
			break;
		case 2:
			resourceId = R.id.textView2;
			break;
		case 3:
			resourceId = R.id.textView3;
			break;
		case 4:
			resourceId = R.id.textView4;
			break;
		case 5:
			resourceId = R.id.textView5;
			break;
		case 6:
			resourceId = R.id.textView6;
			break;
		case 7:
			resourceId = R.id.textView7;
			break;
		case 8:
			resourceId = R.id.textView8;
			break;
		case 9:
			resourceId = R.id.textView9;
			break;
		}
		return resourceId;
	}
	/**
	 * Same mapping for the tile container: 1 to 9 to tileLayout1 to tileLayout9, anything else to
	 * tileLayout10.
	 */
	private int getTileLayout(int id){
		int resourceId = R.id.tileLayout10;
		switch (id) {
		case 1:
			resourceId = R.id.tileLayout1;
			break;
		case 2:
			resourceId = R.id.tileLayout2;
			break;
		case 3:
			resourceId = R.id.tileLayout3;
			break;
		case 4:
			resourceId = R.id.tileLayout4;
			break;
		case 5:
			resourceId = R.id.tileLayout5;
			break;
		case 6:
			resourceId = R.id.tileLayout6;
			break;
		case 7:
			resourceId = R.id.tileLayout7;
			break;
		case 8:
			resourceId = R.id.tileLayout8;
			break;
		case 9:
			resourceId = R.id.tileLayout9;
			break;
		}
		return resourceId;
	}
	/**
	 * Same mapping for the tile image spinner, falling back to imageSpinner10.
	 */
	private int getSpinner(int id){
		int resourceId = R.id.imageSpinner10;
		switch (id) {
		case 1:
			resourceId = R.id.imageSpinner1;
			break;
		case 2:
			resourceId = R.id.imageSpinner2;
			break;
		case 3:
			resourceId = R.id.imageSpinner3;
			break;
		case 4:
			resourceId = R.id.imageSpinner4;
			break;
		case 5:
			resourceId = R.id.imageSpinner5;
			break;
		case 6:
			resourceId = R.id.imageSpinner6;
			break;
		case 7:
			resourceId = R.id.imageSpinner7;
			break;
		case 8:
			resourceId = R.id.imageSpinner8;
			break;
		case 9:
			resourceId = R.id.imageSpinner9;
			break;
		}
		return resourceId;
	}
	
	/**
	 * Click handler for one tile, holding its 1-based tile number and its topic; each update
	 * attaches a new one, which replaces the earlier listener.
	 */
	private final class TileClickEvent implements View.OnClickListener{
		
		private final int newsPosition;
		private final int topicIndex;
		private TileClickEvent(int newsPosition, int topicIndex) {
			this.newsPosition = newsPosition;
			this.topicIndex = topicIndex;
		}
		
		public void onClick(View v) {
			NewsFragmentsManager.showNewsPagerFragment(activity, topicIndex, newsPosition);
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is the topic index set in populateViews. It is read through toString, and
		// untagged views are ignored.
		Object topicIndexObj = v.getTag();
		if(topicIndexObj != null){
			int topicIndex = Integer.parseInt(topicIndexObj.toString());
			// A refresh button fetches the topic from the server; any other tagged view, here the
			// list button, passes the topic to displayNewsFragment.
			if(v.getId() == R.id.btnRefresh){
				activity.updateNewsFromServer(topicIndex);
			}else{
				activity.displayNewsFragment(topicIndex);
			}
		}
	}
}
