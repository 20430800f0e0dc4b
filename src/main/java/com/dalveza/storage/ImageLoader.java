package com.dalveza.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.dalveza.activity.ImageViewSpinner;
import com.dalveza.impl.Utility;
import com.jakewharton.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images off the UI thread and keeps them in a disk LRU cache, keyed by the URL, in the
 * external cache folder when there is one, else the internal one.
 */
public class ImageLoader {
	private static final String TAG = ImageLoader.class.getName();
	private static final String DISK_CACHE_SUBDIR = "images";
	// 20 MegaBytes
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 20;

	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private DiskLruCache diskCache;

	public ImageLoader(Context context) {
		try {
			diskCache = DiskLruCache.open(new File(getCacheDir(context), DISK_CACHE_SUBDIR), 1, 1, DISK_CACHE_SIZE);
		} catch (Exception e) {
			// Without a disk cache every image is fetched from the network.
			Log.e(TAG, "An error occured in initializing the image cache", e);
		}
	}

	private static File getCacheDir(Context context) {
		final boolean useExternal = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Utility.isExternalStorageRemovable();
		final File external = useExternal ? Utility.getExternalCacheDir(context) : null;
		return external != null ? external : context.getCacheDir();
	}

	/**
	 * Hands the bitmap, or null when it cannot be had, to the spinner on the UI thread.
	 */
	public void displayImage(final ImageViewSpinner spinner, final String url) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url, true);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						spinner.loadImage(bitmap);
					}
				});
			}
		});
	}

	public void displayImage(final ImageView imageView, final String url) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url, true);
				if (bitmap != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				}
			}
		});
	}

	/**
	 * Blocks while the image is read from the disk cache or the network; null when neither has it.
	 * With cacheOnDisk false a downloaded image is not kept.
	 */
	public Bitmap getBitmap(String url, boolean cacheOnDisk) {
		final String key = Utility.getUniqueKeyFromUrl(url);
		try {
			Bitmap bitmap = readFromCache(key);
			if (bitmap != null) {
				return bitmap;
			}
			final HttpURLConnection connection = (HttpURLConnection) new URL(Utility.encode(url)).openConnection();
			try {
				final InputStream in = new BufferedInputStream(connection.getInputStream(), Utility.IO_BUFFER_SIZE);
				final DiskLruCache.Editor editor = cacheOnDisk && diskCache != null ? diskCache.edit(key) : null;
				if (editor == null) {
					return BitmapFactory.decodeStream(in);
				}
				final OutputStream out = new BufferedOutputStream(editor.newOutputStream(0), Utility.IO_BUFFER_SIZE);
				try {
					final byte[] buffer = new byte[Utility.IO_BUFFER_SIZE];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					out.close();
					editor.commit();
					diskCache.flush();
				} catch (IOException e) {
					editor.abort();
					throw e;
				}
				return readFromCache(key);
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e(TAG, "Image could not be loaded: " + url, e);
			return null;
		}
	}

	private Bitmap readFromCache(String key) throws IOException {
		if (diskCache == null) {
			return null;
		}
		final DiskLruCache.Snapshot snapshot = diskCache.get(key);
		if (snapshot == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(snapshot.getInputStream(0));
		} finally {
			snapshot.close();
		}
	}
}
