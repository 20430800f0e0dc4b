package com.dalveza.storage;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * This uses html imageGetter interface to fetch drawable from html. It just
 * returns drawable of url fetched using imageloader
 * 
 */
public class URLImageLoader implements Html.ImageGetter {

	private final Resources	resources;
	private final ImageLoader	loader;

	public URLImageLoader(final Resources resources, final ImageLoader loader) {
		this.resources = resources;
		this.loader = loader;
	}

	@Override
	public Drawable getDrawable(final String url) {
		Drawable drawable = null;
		try {
			final Bitmap image = executeRequest(url);
			if (image != null) {
				drawable = new BitmapDrawable(resources, image);
				// A drawable's bounds start empty, so without this line the image would not be
				// drawn.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			}
		} catch (final Exception ignored) {
			// do nothing
		}
		return drawable;
	}

	private Bitmap executeRequest(final String url) {
		// using futuretask to be notified when done
		final FutureTask<Bitmap> task = new FutureTask<Bitmap>(new Callable<Bitmap>() {
			@Override
			public Bitmap call() {
				Bitmap bitmap = null;
				try {
					bitmap = loader.getBitmap(url, false);
				} catch (final Exception ignored) {
					// do nothing
				}
				return bitmap;
			}
		});
		// download image and wait for result
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(task);
		Bitmap image = null;
		try {
			// Blocks the caller for up to 5 seconds. On timeout, interruption or failure, no image
			// is returned and getDrawable yields null.
			image = task.get(5L, TimeUnit.SECONDS);
		} catch (final Exception e) {
			// probably a timeout; no image is returned
		}
		executor.shutdownNow();
		return image;
	}
}
