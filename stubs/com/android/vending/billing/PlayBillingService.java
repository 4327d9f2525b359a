/*
 * Stand-in for Google Play's billing service. It keeps what the app owns (sku: data, signature,
 * token) and answers its own buy screen unpaid (user cancelled), unless a test hands it the private
 * key that it then signs new purchases with.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayBillingService extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String[]> owned = new LinkedHashMap<>();
	private PrivateKey signingKey;

	public PlayBillingService(Context context) {
		this.context = context;
	}

	public void setSigningKey(PrivateKey signingKey) {
		this.signingKey = signingKey;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", owned.containsKey(sku) ? 7 : 0);
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("packageName", packageName).putExtra("sku", sku);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		// Unlike Google Play, which sets RESPONSE_CODE and pages with a continuation token, this
		// sets no code, ignores the token and type, and lists everything at once.
		Bundle answer = new Bundle();
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.values().removeIf(purchase -> purchase[2].equals(purchaseToken)) ? 0 : 8;
	}

	/** The buy screen's answer: fills in result and gives the result code. */
	public synchronized int answerBuyScreen(Intent buyScreen, Intent result) throws Exception {
		if (signingKey == null) {
			result.putExtra("RESPONSE_CODE", 1);
			return Activity.RESULT_CANCELED;
		}
		String sku = buyScreen.getStringExtra("sku");
		String token = UUID.randomUUID().toString();
		String data = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", buyScreen.getStringExtra("packageName"))
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(signingKey);
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(sku, new String[] {data, signature, token});
		result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
		return Activity.RESULT_OK;
	}
}
