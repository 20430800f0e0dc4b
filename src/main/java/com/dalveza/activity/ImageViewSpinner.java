/*
 * Shows a white, centered "loading ... " text until the caller supplies an image, then hides the
 * text and shows an image view that fills the same layout. Both constructors build the two child
 * views, and initialize styles them and adds them. A Bitmap load reports its outcome to an
 * optional DownloadListener, so a null bitmap restores the loading state and counts as a failure.
 */
package com.dalveza.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveza.storage.DownloadListener;

public class ImageViewSpinner extends LinearLayout {

	/**
	 * The child ids are the hash codes of these fixed strings, so every instance gives its
	 * children the same ids.
	 */
	private static final String IMAGE_VIEW_ID = "ImageViewSpinner_ImageView";
	private static final String PROGRESS_BAR_ID = "ImageViewSpinner_ProgressBar";
	
	private final TextView progressBar;
	private final ImageView imageView;
	private View.OnClickListener onClickListener;
	private DownloadListener listener;
	
	public ImageViewSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout's attributes are passed to both children too, so the XML attributes apply to
		// them as well.
		this.progressBar = new TextView(context, attrs);		
		this.imageView = new ImageView(context, attrs);
		initialize();
	}

	public ImageViewSpinner(Context context) {
		super(context);
		this.progressBar = new TextView(context);
		this.imageView = new ImageView(context);
		initialize();
	}
	
	public void setDownloadListener(DownloadListener listener){
		this.listener = listener;
	}

	private void initialize(){
		this.progressBar.setId(PROGRESS_BAR_ID.hashCode());
		this.progressBar.setText("loading ... ");
		this.progressBar.setTextColor(Color.WHITE);
		this.progressBar.setGravity(Gravity.CENTER);
		
		this.imageView.setId(IMAGE_VIEW_ID.hashCode());
		// The view starts in the loading state: only the text takes space, and the image stays
		// GONE until a loadImage call.
		this.progressBar.setVisibility(View.VISIBLE);
		this.imageView.setVisibility(View.GONE);
		this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		this.addView(this.progressBar);
		this.addView(this.imageView);
		this.setGravity(Gravity.CENTER);
	}
	
	public void setProgressBarTextColor(int color){
		this.progressBar.setTextColor(color);
		progressBar.invalidate();
	}
	
	public void setScaleType(ImageView.ScaleType type){
		this.imageView.setScaleType(type);
	}
	
	public void loadImage(int resId){
		progressBar.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);
		// Resource images do not notify the download listener; only the Bitmap overload does.
		imageView.setImageResource(resId);
	}
	
	public void loadImage(Bitmap bitMap){
		// A null bitmap is treated as a failed download: the text shows again and downloadfail
		// receives null, just as downloadSuccessful receives null on success.
		if(bitMap == null){
			progressBar.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
			if(listener != null)
				listener.downloadfail(null);
		}
		else {
			imageView.setImageBitmap(bitMap);
			progressBar.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			if(listener != null)
				listener.downloadSuccessful(null);
		}
	}
	
	public void setClickListener(View.OnClickListener listener){
		// Keeps its own reference so getOnClickListener can return the listener set here.
		this.onClickListener = listener;
		this.setOnClickListener(listener);
	}
	
	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}
}
