/*
 * Stores serialized Java objects under string keys in a DiskLruCache kept in an "adapterdata"
 * folder of the app's internal cache directory, capped at 60 MB with one value per key. put
 * serializes an object through a cache editor and commits it, while getAdapterData reads a
 * snapshot and deserializes it. containsKey and deleteIfKeyExists are built on the same lookup.
 * Every method except getCacheFolder is synchronized on the instance, and failures are logged or
 * printed and turned into null, false or a skipped write rather than thrown.
 */
package com.dalveza.storage;

import android.content.Context;
import android.util.Log;

import com.jakewharton.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DiskLruAdapterCache {
	private static final String		DISK_CACHE_SUBDIR	= "adapterdata";
	private DiskLruCache			mDiskCache;
	// 60 MegaBytes
	private final static int		DISK_CACHE_SIZE		= 1024 * 1024 * 60;
	/**
	 * Passed to open; the library treats an existing cache written under a different version as
	 * stale.
	 */
	private static final int		APP_VERSION			= 1;

	private static final String		TAG					= DiskLruAdapterCache.class.getName();

	/**
	 * 1 entry per key
	 */
	private static final int		VALUE_COUNT			= 1;

	/**
	 * A constructor that will create or open a disk cache for this context
	 *
	 * @param context
	 */
	public DiskLruAdapterCache(Context context) {
		try {
			File cacheDir = getDiskCacheDir(context, DISK_CACHE_SUBDIR);
			// If this fails, mDiskCache stays null and later calls fall into their own exception
			// handlers.
			mDiskCache = DiskLruCache.open(cacheDir, APP_VERSION, VALUE_COUNT, DISK_CACHE_SIZE);
		} catch (Exception e) {
			Log.e(TAG, "An error occured in initializing disk cache", e);
		}
	}

	public synchronized void deleteIfKeyExists(String key) {
		// Calling the synchronized containsKey here works because Java monitors are reentrant.
		if (containsKey(key)) {
			try {
				mDiskCache.remove(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private synchronized boolean writeDataToFile(Object adapterData, DiskLruCache.Editor editor)
			throws IOException, FileNotFoundException {

		ObjectOutputStream out = null;
		try {
			// Slot 0 is the only value slot, since VALUE_COUNT is 1.
			out = new ObjectOutputStream(new BufferedOutputStream(editor.newOutputStream(0), 8192));
			out.writeObject(adapterData);
		} finally {
			if (out != null) {
				out.close();
			}
		}
		// Returns true whenever serialization completes; failures surface as exceptions, which put
		// handles by aborting the edit.
		return true;
	}

	/**
	 * Get a usable cache directory in the app's internal storage.
	 *
	 * @param context
	 *            The context to use
	 * @param uniqueName
	 *            A unique directory name to append to the cache dir
	 * @return The cache dir
	 */
	private File getDiskCacheDir(Context context, String uniqueName) {
		final String cachePath = context.getCacheDir().getPath();

		return new File(cachePath + File.separator + uniqueName);
	}

	/**
	 * store data on disk cache
	 * 
	 * @param key
	 * @param data
	 */
	public synchronized void put(String key, Object data) {
		DiskLruCache.Editor editor = null;
		try {
			// The library returns null while another edit of the same key is open, so the write is
			// skipped without error.
			editor = mDiskCache.edit(key);
			if (editor == null) {
				return;
			}
			if (writeDataToFile(data, editor)) {
				mDiskCache.flush();
				editor.commit();
				Log.i(TAG, "data put on disk cache " + key);
			} else {
				editor.abort();
				Log.e(TAG, "ERROR on: data put on disk cache " + key);
			}

		} catch (Exception e) {

			Log.e(TAG, "ERROR on: data put on disk cache " + key);
			// Aborting releases the key so later edits of it are not blocked by the failed one.
			try {
				if (editor != null) {
					editor.abort();
				}
			} catch (Exception ignored) {
			}
		}

	}

	public synchronized Object getAdapterData(String key) {

		Object adapterData = null;
		DiskLruCache.Snapshot snapshot = null;
		try {
			// Null means the key has no readable entry.
			snapshot = mDiskCache.get(key);
			if (snapshot == null) {
				return null;
			}
			final InputStream in = snapshot.getInputStream(0);
			if (in != null) {
				final ObjectInputStream buffIn = new ObjectInputStream(new BufferedInputStream(in,
						8192));
				// Missing classes or corrupt data throw here; the catch below turns them into a
				// null result.
				adapterData = buffIn.readObject();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The snapshot holds open file streams, so it is closed on every path.
			if (snapshot != null) {
				snapshot.close();
			}
		}

		// Logs an empty message when nothing was read.
		Log.i(TAG, adapterData == null ? "" : "data read from disk " + key);
		return adapterData;
	}

	public synchronized boolean containsKey(String key) {

		boolean contained = false;
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = mDiskCache.get(key);
			contained = snapshot != null;
		} catch (Exception e) {
			Log.e(TAG, "Error occured in checking key: " + key, e);
		} finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}
		return contained;

	}

	public synchronized void clearCache() {
		Log.i(TAG, "disk cache CLEARED");
		try {
			// The library closes the cache before deleting its files, so it is opened again empty.
			mDiskCache.delete();
			mDiskCache = DiskLruCache.open(mDiskCache.getDirectory(), APP_VERSION, VALUE_COUNT, DISK_CACHE_SIZE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Not synchronized and not guarded, unlike the other methods.
	 */
	public File getCacheFolder() {
		return mDiskCache.getDirectory();
	}

	/**
	 * After this, the other methods fail inside their catch blocks until a new instance is
	 * created.
	 */
	public synchronized void close() {
		try {
			mDiskCache.close();
		} catch (Exception e) {
			Log.e(TAG, "A error occured in closing mDiskCache: ", e);
		}
	}

}
