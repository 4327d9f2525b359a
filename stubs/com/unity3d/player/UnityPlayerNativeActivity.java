/*
 * Stand-in for Unity's player activity: it makes itself UnityPlayer.currentActivity on creation.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Unity's also shows its player view.
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
