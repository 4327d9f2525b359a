/*
 * Stand-in for the UniWebView plug-in's web view: a plain dialog, listed from its creation on.
 */
package com.onevcat.uniwebview;

import android.app.Dialog;
import android.content.Context;

public class UniWebViewDialog extends Dialog {
	public UniWebViewDialog(Context context) {
		super(context);
		UniWebViewManager.Instance().getShowingWebViewDialogs().add(this);
	}

	public void goBackGround() {
		hide();
	}

	public void goForeGround() {
		show();
	}
}
