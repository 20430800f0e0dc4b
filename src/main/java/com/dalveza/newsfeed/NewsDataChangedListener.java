package com.dalveza.newsfeed;

/**
 * A listener that throws is skipped and does not stop the others.
 */
public interface NewsDataChangedListener
{
	/**
	 * Called by the news adapter when the data it contains has been changed.
	 */
	public void dataChanged();
}
