/*
 * Stand-in for Unity's player: holds the current activity and records each message sent to a C#
 * object, for the example and the tests.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;
	/** Each message as {gameObject, methodName, message}, oldest first. */
	public static final List<String[]> sentMessages = new ArrayList<>();

	/**
	 * Unity delivers this to the named object; here it's only recorded.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		sentMessages.add(new String[] {gameObject, methodName, message});
		Log.d("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
