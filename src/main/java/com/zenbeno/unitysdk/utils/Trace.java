/*
 * Thin logging wrappers: debug logs under the tag the caller gives, and printStackTrace logs an
 * error with its stack under "Trace".
 */
package com.zenbeno.unitysdk.utils;

import android.util.Log;

public class Trace {
	public static final String LOG_TAG = "Trace";

	public static void debug(String title, String message) {
		// String.valueOf logs a null message as the text null.
		Log.d(title, String.valueOf(message));
	}

	public static void printStackTrace(Exception e) {
		Log.e(LOG_TAG, String.valueOf(e.getMessage()), e);
	}
}
