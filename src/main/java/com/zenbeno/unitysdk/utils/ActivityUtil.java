/*
 * Two small activity helpers: a string-extra lookup that tolerates a null bundle, and finishing an
 * activity.
 */
package com.zenbeno.unitysdk.utils;

import android.app.Activity;
import android.os.Bundle;

public class ActivityUtil {
	/** The string extra under key, or "" when there is none. */
	public static String getExtraString(Bundle extras, String key) {
		String value = extras == null ? null : extras.getString(key);
		return value == null ? "" : value;
	}

	public static void closeActivity(Activity activity) {
		activity.finish();
	}
}
