/*
 * Plays one scripted session against the fake store and prints each step: the purchase and what
 * Unity was sent, a message dialog, the progress dialog, a toast, and the web view dialog across
 * pause and resume. The system properties unityObject, product, publicKey and toast replace the
 * defaults.
 */
package com.zenbeno.unitysdk;

import static com.zenbeno.unitysdk.SDKProxyActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.android.vending.billing.PlayBillingService;
import com.onevcat.uniwebview.UniWebViewDialog;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;

/** The example (see README): plays the game and the device, prints what Unity gets and what shows. */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
	@Test
	public void play() throws Exception {
		PrintStream out = System.out;
		ActivityController<SDKProxyActivity> controller = launch(true);
		SDKProxyActivity activity = controller.get();
		out.println("started: " + UnityPlayer.currentActivity.getClass().getSimpleName());
		// No signing key is set, so the buy screen answers unpaid.
		PlayBillingService service = new PlayBillingService(activity);
		installPlayStore(service);

		// The second argument names the object that Unity messages go to; the tests check it as
		// each message's first field.
		activity.purcharseInit("hbb16hot", System.getProperty("unityObject", "IAPListener"));
		activity.purcharse(System.getProperty("product", "gem100"), System.getProperty("publicKey", ""));
		out.println("purchaseIsProcessing: " + activity.purchaseIsProcessing());
		answerBuyScreen(activity, service);
		// Waits only for the first message; later ones are printed if they have already arrived.
		waitFor(() -> !UnityPlayer.sentMessages.isEmpty());
		for (String[] message : UnityPlayer.sentMessages) {
			out.println("UnitySendMessage: " + String.join(" ", message));
		}
		out.println("purchaseIsProcessing: " + activity.purchaseIsProcessing());

		activity.showMsg("提示", "購買結束");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
				+ " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
		activity.showProgress("載入中", false);
		out.println("progress: " + shadowOf(activity.getProgressDialog()).getMessage());
		activity.hideProgress();
		out.println("progress shows after hideProgress: " + activity.getProgressDialog().isShowing());

		ZenbeNoSDKPlugin.instance().toast(System.getProperty("toast", "Hello from Unity"));
		ZenbeNoSDKPlugin.log("toast shown");
		// Runs posted work, the toast included, and moves the clock 200 ms past the start's resume
		// before the web view dialog is made.
		idleFor(200);
		out.println("toast: " + ShadowToast.getTextOfLatestToast());

		UniWebViewDialog webView = new UniWebViewDialog(activity);
		webView.show();
		controller.pause();
		out.print("web view dialog shows after pause: " + webView.isShowing());
		// Prints false, false, then true: hidden by pause, and back only 200 ms after resume.
		controller.resume();
		out.print(", right after resume: " + webView.isShowing());
		idleFor(200);
		out.println(", 200 ms later: " + webView.isShowing());
	}
}
