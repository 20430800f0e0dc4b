/*
 * Turns an uncaught exception into a Google Analytics description string, made of the thread name
 * followed by the full stack trace.
 */
package com.dalveza.exceptions;

import com.google.android.gms.analytics.ExceptionParser;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class UncaughtExceptionParser implements ExceptionParser {

	@Override
	public String getDescription(final String thread, final Throwable t) {
		return "Th: " + thread + ", Ex: " + ExceptionUtils.getStackTrace(t);
	}
}
