/*
 * Holds the dashboard rows built by DashboardAdapter so they can be found again by key. All rows
 * are keyed by list position 0 to 19; each topic's tile row, update-time text, header image view
 * and last header URL are keyed by topic index 0 to 9. A missing key reads back as null.
 */
package com.dalveza.dashboard;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class DashboardAdapterStore {
	
	private final SparseArray<View> views;
	private final SparseArray<ImageView> imageViews;
	private final SparseArray<String> imageUrls;
	private final SparseArray<TextView> timeText;
	private final SparseArray<View> newsRows;
	
	/**
	 * Only the most recently set update-time view; after populateViews that is topic 9's.
	 */
	private TextView txtUpdateTime;
	
	public DashboardAdapterStore() {
		views = new SparseArray<View>();
		imageViews = new SparseArray<ImageView>();
		imageUrls	= new SparseArray<String>();
		timeText = new SparseArray<TextView>();
		newsRows = new SparseArray<View>();
	}
	
	/**
	 * True once any row and any header image view are stored; it does not check that all are
	 * present.
	 */
	public boolean areViewsPopulated() {
		return views.size() > 0 && imageViews.size() > 0;
	}
	
	public TextView getDateAndTimeTextView(int index) {
		return this.timeText.get(index);
	}
	
	public void setUpdateTimeTextView(int index, TextView txtUpdateTime) {
		this.timeText.put(index, txtUpdateTime);
		this.txtUpdateTime = txtUpdateTime;
	}
	
	public void addView(int index, View view) {
		this.views.put(index, view);
	}
	
	public void putImageView(int key, ImageView imageView) {
		this.imageViews.put(key, imageView);
	}
	
	public void setNewsRow(int index, View newsRow) {
		this.newsRows.put(index, newsRow);
	}
	
	public TextView getUpdateTimeTextView() {
		return this.txtUpdateTime;
	}
	
	public View getNewsRow(int index) {
		return this.newsRows.get(index);
	}
	
	public View getView(int position) {
		return this.views.get(position);
	}
	
	public ImageView getImageView(int position) {
		return this.imageViews.get(position);
	}
	
	public void updateImageUrls(int index, String url) {
		this.imageUrls.put(index, url);
	}
	
	/**
	 * True when no URL is stored for the index, since equals(null) is false, or when the stored
	 * URL differs.
	 */
	public boolean isImageUrlNew(int index, String expectedImageUrl) {
		final String url = this.imageUrls.get(index);
		return (!expectedImageUrl.equals(url));
	}
}
