/*
 * Shows a short toast from any thread by handing it to the activity's UI thread; off that thread
 * the call returns before the toast shows.
 */
package com.zenbeno.unitysdk.utils;

import android.app.Activity;
import android.widget.Toast;

public class ToastHelper {
	/** A short toast, on the UI thread: Unity calls from its own. */
	public static void ShowToast(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
