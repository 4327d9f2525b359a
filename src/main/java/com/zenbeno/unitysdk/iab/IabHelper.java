/*
 * Talks to Google Play's billing service over a bound binder. startSetup stores the service in a
 * field that every later call reads, so setup must report success first. Query and consume run
 * through runInBackground, which does the binder work on a fresh thread and posts the result to
 * the main looper. Buying comes in two parts: launchPurchaseFlow starts the buy screen and
 * remembers its request code and listener, and handleActivityResult later gives that listener the
 * parsed Purchase, once.
 */
package com.zenbeno.unitysdk.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Google Play's in-app billing (API version 3) for in-app products. Slow calls run off the UI
 * thread; listeners are called on the UI thread. The caller verifies purchases with Security.
 */
public class IabHelper {
	public static final int API_VERSION = 3;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	// the helper's own failures
	public static final int ERROR_REMOTE_EXCEPTION = -1001;
	public static final int ERROR_BAD_RESPONSE = -1002;
	public static final int ERROR_USER_CANCELLED = -1005;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context;
	/**
	 * Tied to the main looper whatever thread builds the helper, so runInBackground always
	 * delivers its results there.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private boolean debugLogging = false;
	/**
	 * Null until the connection delivers it and null again after a disconnect; the query, buy and
	 * consume methods read it as is, which is why setup comes first.
	 */
	private IInAppBillingService service;
	/**
	 * These two fields hold the one pending purchase: a new launch overwrites both, and
	 * handleActivityResult clears the listener.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	/** The key is not used here: the caller verifies. */
	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		// The package is set explicitly because Android rejects binding with an implicit intent
		// from API 21 on; only the Play Store app's service matches.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				int response = RESPONSE_BILLING_UNAVAILABLE;
				try {
					if (service != null) {
						response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (Exception e) {
					response = ERROR_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, "Setting up in-app billing"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		// False means nothing could be bound; the listener then hears on the caller's thread
		// before this method returns, and the connection never fires.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Binding the billing service"));
		}
	}

	/** Runs work off the UI thread; done gets its result, or a failure for its exception, on the UI thread. */
	private void runInBackground(Callable<IabResult> work, String what, Consumer<IabResult> done) {
		new Thread(() -> {
			IabResult result;
			try {
				result = work.call();
			} catch (Exception e) {
				result = new IabResult(ERROR_REMOTE_EXCEPTION, what + ": " + e);
			}
			IabResult finished = result;
			uiHandler.post(() -> done.accept(finished));
		}).start();
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// Made before the thread and always handed to the listener, so after a failure it holds
		// whatever pages were read before it.
		Inventory inventory = new Inventory();
		runInBackground(() -> {
			String continuationToken = null;
			do {
				Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
				ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Bundle.getInt gives 0 when the key is absent, so an answer without a code counts
				// as OK.
				int response = owned.getInt("RESPONSE_CODE");
				// A Play error passes through (6 stays 6); code 0 with any of the three lists
				// missing becomes -1002.
				if (response != RESPONSE_OK || skus == null || data == null || signatures == null) {
					return new IabResult(response == RESPONSE_OK ? ERROR_BAD_RESPONSE : response, "Querying owned items");
				}
				for (int i = 0; i < skus.size(); i++) {
					// The three lists are read as parallel by index; data the Purchase constructor
					// can't parse throws, and runInBackground turns that into -1001.
					inventory.addPurchase(skus.get(i), new Purchase(data.get(i), signatures.get(i)));
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continuationToken != null);
			return new IabResult(RESPONSE_OK, "Inventory refreshed");
		}, "Querying owned items", result -> listener.onQueryInventoryFinished(result, inventory));
	}

	/** Starts the buy screen; its answer must come back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		try {
			// This is a binder call on the caller's thread; a null service throws here, and the
			// catch below reports -1001.
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buy.getInt("RESPONSE_CODE");
			if (response != RESPONSE_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
				return;
			}
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			// Saved only after an OK answer, so a refused launch leaves any earlier pending
			// purchase in place.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			if (debugLogging) {
				Log.d("IabHelper", "buying " + sku);
			}
			act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(ERROR_REMOTE_EXCEPTION, "Starting the buy screen: " + e), null);
		}
	}

	/** Reads the buy screen's answer; false when requestCode is not the purchase's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the listener runs, so a listener that starts the next purchase keeps its
		// own registration, and a repeated result returns false.
		purchaseListener = null;
		// Null data counts as a bad response; a missing RESPONSE_CODE extra counts as OK.
		int response = data == null ? ERROR_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
		// Failure is the default: Play's OK alone becomes -1002, because success also needs
		// readable purchase data. RESULT_CANCELED always reports -1005, whatever the code.
		IabResult result = new IabResult(response == RESPONSE_OK ? ERROR_BAD_RESPONSE : response, "Purchase failed");
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(ERROR_USER_CANCELLED, "Purchase cancelled");
		} else if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
			try {
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				result = new IabResult(RESPONSE_OK, "Purchase successful");
			} catch (Exception e) {
				// no purchase data, or unreadable: a bad response
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		runInBackground(() -> new IabResult(service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken()),
				"Consuming " + purchase.getOrderId()), "Consuming", result -> listener.onConsumeFinished(purchase, result));
	}
}
