/*
 * Gives Unity one shared plugin object that shows toasts on Unity's current activity and writes
 * debug log lines under a single tag.
 */
package com.zenbeno.unitysdk;

import android.app.Activity;
import android.util.Log;

import com.zenbeno.unitysdk.utils.ToastHelper;
import com.unity3d.player.UnityPlayer;

public class ZenbeNoSDKPlugin {
    // instance
    private static ZenbeNoSDKPlugin INSTANCE;
    // tag
    public static final String LOG_TAG = "ZenbeNoSDKPlugin";
    /**
     * Created on the first call; later calls return the same object.
     */
    public static ZenbeNoSDKPlugin instance() {
        if (INSTANCE == null) {
            // create a instance
            INSTANCE = new ZenbeNoSDKPlugin();
        }
        return INSTANCE;
    }
    public static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    public void toast(String message) {
        ToastHelper.ShowToast(getActivity(), message);
    }

    public static void log(String message) {
        Log.d(LOG_TAG, message);
    }
}
