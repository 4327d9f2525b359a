/*
 * Shared string constants: the activity action key and its billing value, the Unity method names
 * that receive purchase results, and purchase parameter keys.
 */
package com.zenbeno.unitysdk;

public class Const {
	// ===========================================================
	// Constants
	// ===========================================================

	public static final String SDK_VERSION = "1.2.0";
	
	// keys
	public final static String KEY_ACTIVITY_ACTION_TYPE = "action";
	/**
	 * SDKProxyActivity.onCreate compares the action extra with this value.
	 */
	public final static String VAL_GOOGLE_BILLING = "googleBilling";
	/**
	 * SDKProxyActivity sends its result JSON to one of these two methods on the Unity object named
	 * in purcharseInit.
	 */
	public final static String VAL_UNITY_IAP_METHOD_SUCCESS = "IAPSuccess";
	public final static String VAL_UNITY_IAP_METHOD_FAILED = "IAPFailed";
	public static final String KEY_UNITY_OBJECTNAME = "unityObjectName";

	public static final String KEY_PURCHASE_PARAMS_PUBLICKEY = "publicKey";
	public static final String KEY_PURCHASE_PARAMS_ORDERID = "orderid";
	public static final String KEY_PURCHASE_PARAMS_PRODUCTID = "productId";
	
	public static final int WIDTH = 720;
	public static final int HEIGHT = 1280;

}
