/*
 * Exposes one flag that is true exactly when the app is a debug build.
 */
package com.zenbeno.unitysdk;

public class TaiyouSetting {
	/** Test mode follows the build; in it the billing helper logs. */
	public static boolean isTestMode() {
		return BuildConfig.DEBUG;
	}
}
