/*
 * Callback for a download's outcome: its URL on success, the exception on failure.
 */
package com.dalveza.storage;

public interface DownloadListener {
	public void downloadSuccessful(String url);

	public void downloadfail(final Exception ex);
}
