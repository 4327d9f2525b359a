/*
 * Robolectric tests of SDKProxyActivity against a fake Play Store and a Unity player that records
 * messages. The static helpers launch the activity, install the store, answer the buy screen and
 * pump the main looper while billing threads finish; UnityGameExample reuses them. The billing
 * tests buy through purcharseInit and purcharse and read what Unity was sent from
 * UnityPlayer.sentMessages.
 */
package com.zenbeno.unitysdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.PlayBillingService;
import com.onevcat.uniwebview.UniWebViewDialog;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

/** The static helpers play the device, for UnityGameExample too. */
@RunWith(RobolectricTestRunner.class)
public class SDKProxyActivityTest {
	/**
	 * setup() runs create, start, postCreate, resume and visible; only with the flag does the
	 * intent carry the Google billing action type.
	 */
	static ActivityController<SDKProxyActivity> launch(boolean googleBilling) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (googleBilling) {
			intent.putExtra(Const.KEY_ACTIVITY_ACTION_TYPE, Const.VAL_GOOGLE_BILLING);
		}
		return Robolectric.buildActivity(SDKProxyActivity.class, intent).setup();
	}

	/** The Play Store app, with service bound as its billing service. */
	static void installPlayStore(PlayBillingService service) {
		// Makes a market: search view intent resolve to an activity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo")), new ResolveInfo());
		if (service != null) {
			// Binding the very intent IabHelper.startSetup builds now connects to service; null
			// leaves the store present but without billing.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
					null, service);
		}
	}

	static void answerBuyScreen(SDKProxyActivity activity, PlayBillingService service) throws Exception {
		// The buy screen starts only after the asynchronous setup, so this waits for its request.
		waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		Intent result = new Intent();
		int resultCode = service.answerBuyScreen(
				shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent(), result);
		shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, result);
	}

	/** Billing answers come from other threads. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Runs at most 500 rounds about 10 ms apart, roughly 5 s; each round runs main-looper
		// tasks, which is where billing results arrive.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static long traced(String text) {
		// Counts exact message matches; ShadowLog keeps every log of the test across launches.
		return ShadowLog.getLogsForTag(SDKProxyActivity.TRACE_TITLE).stream().filter(log -> text.equals(log.msg)).count();
	}

	@Test
	public void startsWithOrWithoutTheBillingAction() {
		assertSame(launch(true).get(), UnityPlayer.currentActivity);
		assertSame(launch(false).get(), UnityPlayer.currentActivity);
		// One create trace per launch, but only the launch without the billing extra traces the
		// do-nothing path; the double space is part of the text.
		assertEquals(2, traced("create OK"));
		assertEquals(1, traced("ActivityUtil.getExtraString after  donothing"));
	}

	@Test
	public void webViewDialogsHideOnPauseAndComeBack200msAfterResume() {
		ActivityController<SDKProxyActivity> controller = launch(true);
		idleFor(200); // past the start's own resume
		UniWebViewDialog dialog = new UniWebViewDialog(controller.get());
		dialog.show();
		// Pause hides each dialog the manager lists, and the constructor listed this one.
		controller.pause();
		assertFalse(dialog.isShowing());
		controller.resume();
		// Still hidden at 199 ms and shown at 200 ms: the restore waits exactly 200 ms after
		// resume.
		idleFor(199);
		assertFalse(dialog.isShowing());
		idleFor(1);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void messagesShowOkOnlyOrOkAndCancelButNotWhileFinishing() {
		SDKProxyActivity activity = launch(true).get();
		activity.showMsg("提示", "完成");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示", shadowOf(dialog).getTitle().toString());
		assertEquals("完成", shadowOf(dialog).getMessage().toString());
		assertEquals("確定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

		activity.msgDialog("購買", "確定購買?", "好", "取消", null, null);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		activity.finish();
		// After finish, showMsg makes no dialog, so the latest dialog is still the previous one.
		activity.showMsg("提示", "不顯示");
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void progressShowsItsTextUntilHidden() {
		SDKProxyActivity activity = launch(true).get();
		activity.showProgress("載入中", false);
		assertEquals("載入中", shadowOf(activity.getProgressDialog()).getMessage().toString());
		assertTrue(activity.getProgressDialog().isShowing());
		activity.hideProgress();
		assertFalse(activity.getProgressDialog().isShowing());
	}

	@Test
	public void pluginToastsOnUnitysActivityAndLogs() {
		launch(true);
		ZenbeNoSDKPlugin.instance().toast("歡迎");
		ZenbeNoSDKPlugin.log("hello");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("歡迎", ShadowToast.getTextOfLatestToast());
		assertEquals("hello", ShadowLog.getLogsForTag(ZenbeNoSDKPlugin.LOG_TAG).get(0).msg);
	}

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own empty fake store.
	 */
	private final PlayBillingService service = new PlayBillingService(RuntimeEnvironment.getApplication());
	private KeyPair playKeys;
	private SDKProxyActivity buyer;

	@Before
	public void generateKeys() throws Exception {
		// The public half goes to purcharse; tests that want purchases to verify give the private
		// half to service.
		playKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The list is static, so earlier messages would shift the indexes that received reads.
		UnityPlayer.sentMessages.clear();
	}

	/**
	 * A null bound installs the store without billing; answer false leaves the buy screen
	 * unanswered, while answering always uses the field service.
	 */
	private void buy(PlayBillingService bound, boolean answer) throws Exception {
		installPlayStore(bound);
		buyer = launch(true).get();
		buyer.purcharseInit("hbb16hot", "IAPListener");
		buyer.purcharse("gem100", Base64.getEncoder().encodeToString(playKeys.getPublic().getEncoded()));
		// The lock is taken by purcharse itself, before any billing answer arrives.
		assertTrue(buyer.purchaseIsProcessing());
		if (answer) {
			answerBuyScreen(buyer, service);
		}
	}

	private static JSONObject received(int n, String method) throws Exception {
		// n is zero-based: this waits until message n exists, then checks its target and method.
		waitFor(() -> UnityPlayer.sentMessages.size() > n);
		String[] message = UnityPlayer.sentMessages.get(n);
		assertEquals("IAPListener", message[0]);
		assertEquals(method, message[1]);
		return new JSONObject(message[2]);
	}

	private boolean owned() {
		// The fake ignores every argument and lists everything it owns.
		return !service.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty();
	}

	@Test
	public void unpaidPurchaseIsCancelledAndReleasesTheLock() throws Exception {
		buy(service, true);
		// With no signing key the fake answers RESULT_CANCELED, and the activity sends failure
		// code E807.
		assertEquals("E807", received(0, Const.VAL_UNITY_IAP_METHOD_FAILED).getString("errorCode"));
		assertFalse(buyer.purchaseIsProcessing());
		assertEquals(1, UnityPlayer.sentMessages.size());
	}

	@Test
	public void paidPurchaseIsReportedAndConsumed() throws Exception {
		service.setSigningKey(playKeys.getPrivate());
		buy(service, true);
		JSONObject success = received(0, Const.VAL_UNITY_IAP_METHOD_SUCCESS);
		assertEquals("gem100", success.getString("productID"));
		// The signed data carries the token, because the fake builds the token into the JSON.
		assertTrue(success.getString("googlePlaySignatureData").contains(success.getString("googlePlayToken")));
		assertFalse(success.getString("googlePlaySignature").isEmpty());
		// Consumed after the report, and still just one message, so consuming sends nothing.
		waitFor(() -> !owned());
		assertEquals(1, UnityPlayer.sentMessages.size());
	}

	@Test
	public void ownedProductIsReportedThenConsumedAndReportedAgain() throws Exception {
		service.setSigningKey(playKeys.getPrivate());
		PendingIntent buyIntent = service.getBuyIntent(3, "", "gem100", "inapp", "").getParcelable("BUY_INTENT");
		// Owns gem100 before the app starts, by answering the fake's buy screen directly.
		service.answerBuyScreen(shadowOf(buyIntent).getSavedIntent(), new Intent());
		// The buy screen is left unanswered, so both success messages come from the earlier
		// purchase.
		buy(service, false);
		received(0, Const.VAL_UNITY_IAP_METHOD_SUCCESS);
		received(1, Const.VAL_UNITY_IAP_METHOD_SUCCESS);
		assertFalse(owned());
	}

	@Test
	public void purchaseSignedWithAnotherKeyFailsVerification() throws Exception {
		service.setSigningKey(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		buy(service, true);
		// Signed with an unrelated key, the purchase fails verification with E808 and is left
		// unconsumed.
		assertEquals("E808", received(0, Const.VAL_UNITY_IAP_METHOD_FAILED).getString("errorCode"));
		assertTrue(owned());
	}

	@Test
	public void setupFailsWithoutThePlayStoreOrItsBillingService() throws Exception {
		buyer = launch(true).get();
		buyer.purcharseInit("", "IAPListener");
		buyer.purcharse("gem100", "");
		assertEquals("E803", received(0, Const.VAL_UNITY_IAP_METHOD_FAILED).getString("errorCode"));
		buy(null, false);
		// A store without its billing service also gives E803, and the lock is released
		// afterwards.
		assertEquals("E803", received(1, Const.VAL_UNITY_IAP_METHOD_FAILED).getString("errorCode"));
		assertFalse(buyer.purchaseIsProcessing());
	}
}
