/*
 * Stand-in for the UniWebView plug-in's manager: the one instance keeps the open web view dialogs.
 */
package com.onevcat.uniwebview;

import java.util.ArrayList;

public class UniWebViewManager {
	private static final UniWebViewManager INSTANCE = new UniWebViewManager();
	private final ArrayList<UniWebViewDialog> showingDialogs = new ArrayList<>();

	public static UniWebViewManager Instance() {
		return INSTANCE;
	}

	public ArrayList<UniWebViewDialog> getShowingWebViewDialogs() {
		return showingDialogs;
	}
}
