/*
 * Checks a Play purchase signature by decoding the Base64 key into an RSA public key and verifying
 * the decoded signature over the data's UTF-8 bytes.
 */
package com.zenbeno.unitysdk.iab;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class Security {
	/**
	 * True only when signature (Base64) is Google Play's SHA1withRSA signature of signedData under
	 * base64PublicKey (a Base64 X.509 RSA key); false for anything else, never a throw.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// These must be the exact bytes that were signed; JSON written out again in any other
			// form fails.
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w("Security", "purchase not verified: " + e);
			return false;
		}
	}
}
