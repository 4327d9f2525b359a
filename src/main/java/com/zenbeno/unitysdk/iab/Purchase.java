/*
 * Parses the purchase data JSON once and keeps the raw text unchanged, so Security checks the
 * signature over exactly the signed bytes.
 */
package com.zenbeno.unitysdk.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play signed it: its purchase data JSON and the signature over it.
 */
public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String orderId;
	private final String token;

	public Purchase(String originalJson, String signature) throws JSONException {
		JSONObject data = new JSONObject(originalJson);
		this.originalJson = originalJson;
		this.signature = signature;
		// optString gives an empty id when orderId is absent.
		this.orderId = data.optString("orderId");
		// getString throws when purchaseToken is absent, so no Purchase exists without a token.
		this.token = data.getString("purchaseToken");
	}

	public String getOrderId() {
		return orderId;
	}

	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
