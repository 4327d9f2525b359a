/*
 * Unity host activity that runs Google Play in-app billing for one product at a time and reports
 * the outcome to a Unity object as JSON. Unity calls purcharseInit to set the receiving object,
 * then purcharse, which stores the product ID and public key and starts IabHelper setup on the UI
 * thread. Setup leads to an inventory query. An owned product is verified and consumed; otherwise
 * the purchase flow starts, and its result returns through onActivityResult to
 * mPurchaseFinishedListener and then to consumption. Every end point calls notifyUnityIAPResult,
 * which clears the static processing flag and calls IAPSuccess or IAPFailed. Lifecycle hooks also
 * move UniWebView dialogs between background and foreground and stop or start cookie syncing.
 */
package com.zenbeno.unitysdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.zenbeno.unitysdk.iab.IabHelper;
import com.zenbeno.unitysdk.iab.IabResult;
import com.zenbeno.unitysdk.iab.Inventory;
import com.zenbeno.unitysdk.iab.Purchase;
import com.zenbeno.unitysdk.iab.Security;
import com.zenbeno.unitysdk.utils.ActivityUtil;
import com.zenbeno.unitysdk.utils.StringUtils;
import com.zenbeno.unitysdk.utils.Trace;
import com.onevcat.uniwebview.UniWebViewDialog;
import com.onevcat.uniwebview.UniWebViewManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKProxyActivity extends UnityPlayerNativeActivity {
    public static final String LOG_TAG = "SDKProxyActivity";
    public static final String TRACE_TITLE = "SDKProxyActivity";

    /**
     * Product of the current purchase. The inventory, purchase and notification callbacks all read
     * this field and publicKey, so a new purcharse call replaces them for any flow still running.
     */
    private String productID;
    private String publicKey = "";
    /**
     * Receives every result. Only purcharseInit sets it, and it stays null until then.
     */
    private String unityObjectName;
    /**
     * Static, so every instance shares it: true from purcharse until notifyUnityIAPResult runs.
     */
    private static boolean isPurchaseProcessing = false;

    /**
     * A single dialog, created in onCreate and reused by showProgress and hideProgress.
     */
    private ProgressDialog progressDialog = null;
    protected Activity activity = null;

    /**
     * Returns Unity's current activity rather than this instance; the static runSafelyOnUiThread
     * posts to it.
     */
    public static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();

		Log.d(LOG_TAG, "onCreate get class name" + UnityPlayer.currentActivity.getClass().getName());

		// The listeners, the IabHelper constructor and msgDialog read this field rather than this.
		activity = this;
		progressDialog = new ProgressDialog(this);

		try {
			// Created here because onPause and onResume fetch the same manager with getInstance.
			CookieSyncManager.createInstance(getActivity());
			Trace.debug(TRACE_TITLE, "start OK");

	        //check is billing invoked
			if(ActivityUtil.getExtraString(extras, Const.KEY_ACTIVITY_ACTION_TYPE).compareTo(Const.VAL_GOOGLE_BILLING) != 0){
				// Either outcome of the action check only logs; billing starts only when purcharse
				// is called.
				Trace.debug(TRACE_TITLE, "ActivityUtil.getExtraString after  donothing");
			}

			Trace.debug(TRACE_TITLE, "create OK");
		} catch (Exception ex) {
			// A failure in the cookie setup or the action check is logged, and creation continues.
			Trace.debug(TRACE_TITLE, ex.getMessage());
		}
    }
    @Override  
    protected void onDestroy() {  
		super.onDestroy();

    }
    @Override  
    protected void onPause() {  
		super.onPause();  
        
		Log.d(LOG_TAG, "onPause");

		// Every showing UniWebView dialog is sent to the background while the activity is paused.
		ShowAllWebViewDialogs(false);
		
        CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
 
		if (cookieSyncManager != null) {
			cookieSyncManager.stopSync();
        }
    }
    @Override  
    protected void onResume() {
 
        Log.d(LOG_TAG, "onResume");

		super.onResume();

		// Dialogs are first sent to the background, then brought forward 200 ms later by a Handler
		// on the main thread, where onResume runs.
		ShowAllWebViewDialogs(false);
		new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	ShowAllWebViewDialogs(true);
	            }
	        }, 200);
		
        CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
        
        if (cookieSyncManager != null) {
        	cookieSyncManager.startSync();
        }
        
    }

    private IabHelper iabHelper;
    
    //code for billing activity result
    private static final int RC_REQUEST = 10001;
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

        Log.d(LOG_TAG, "onActivityResult");

		// RC_REQUEST is the code given to launchPurchaseFlow, so only purchase results are offered
		// to IabHelper. If no helper exists yet, or the helper returns false, the default handler
		// takes the result.
		if (requestCode == RC_REQUEST) {

			//google billing conuming
			if (iabHelper == null){
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				if (iabHelper.handleActivityResult(requestCode, resultCode, data) == false) {
					// if not googlebilling callback, call default method
					super.onActivityResult(requestCode, resultCode, data);
				} 
			}

		}else{
			// 不是 Billing Result 則走原流程
			super.onActivityResult(requestCode, resultCode, data);
		}
    }
    
    protected void ShowAllWebViewDialogs(boolean showBool){

        // Lists the dialogs UniWebViewManager reports as showing. Each one is moved to the
        // foreground when showBool is true, otherwise to the background.
        ArrayList<UniWebViewDialog> dList = UniWebViewManager.Instance().getShowingWebViewDialogs();
        Trace.debug(TRACE_TITLE, "size is" + dList.size());
        for (UniWebViewDialog d : dList) {
	       	if(showBool){
            	Log.d(LOG_TAG, d + "goForeGround");
            	d.goForeGround();
        	}else{
	        	Log.d(LOG_TAG, d + "goBackGround");
        		d.goBackGround();
        	}
        }
    }
    

    

    
    //Comman method
    //IAP interface for unity
	protected static void runSafelyOnUiThread(final Runnable r) {
		// Runs on Unity's current activity. An exception thrown by r is logged and not rethrown,
		// so it never reaches the caller.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Exception e) {
					Log.d(LOG_TAG,"IAP should run on UI thread: " + e.getMessage());
				}
			}
		});
	}

    public void purcharseInit(String gameCode,String unityObjectName){
        this.unityObjectName = unityObjectName;
    }

    /**
     * Entry point from Unity: marks a purchase as running and saves the product and key for the
     * billing callbacks. It then builds a new IabHelper through googleIABInit.
     */
    public void purcharse(String productID, String publicKey) {
    	
    	//mark purchase is processing lock.
    	isPurchaseProcessing = true;

    	//save product id and publicKey
    	this.productID = productID;
    	this.publicKey = publicKey;
    	
    	//for google IAP
		Trace.debug(TRACE_TITLE, "purcharse begin...");
		googleIABInit(); //start google IAB

    }

    /**
     * Lets the caller poll whether a purchase started by purcharse is still waiting for its
     * result.
     */
    public boolean purchaseIsProcessing(){
    	return isPurchaseProcessing;
    }
    
    private static void setPurchaseProcessFinished(){
    	isPurchaseProcessing = false;
    }

    private boolean haveGoogleMarketClient(){
		showProgress("交易處理中。請勿關閉應用程式，否則會導致交易中斷!", false);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://search?q=foo"));
		PackageManager pm = getPackageManager(); 
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		hideProgress();
		return (list.size()>0);
    }

    private void googleIABInit(){
		runSafelyOnUiThread(new Runnable() {
			public void run() {
				// With no market client, no helper is created and Unity gets E803 at once.
				if(haveGoogleMarketClient()){
					//initial
		    		iabHelper = new IabHelper(activity, publicKey);
		    		Trace.debug(TRACE_TITLE, "iabHelper . init OK");

		    		if(TaiyouSetting.isTestMode())
		    			iabHelper.enableDebugLogging(true);

		    		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						@Override
						public void onIabSetupFinished(IabResult result) {
							// Failed setup also reports E803, the same code as a missing market
							// client, but with a different message.
							if (!result.isSuccess()) {
								// Oh noes, there was a problem.
								Trace.debug(TRACE_TITLE, "IAB Setup failed.");
								notifyUnityIAPResult(null, false,"E803","google play service not support,error :請確認已安裝GooleMarket應用程式且為最新版本");
								return;
							}
			
				            // IAB is fully set up. Now, let's get an inventory of stuff we own.
							Trace.debug(TRACE_TITLE, "IAB Setup successful. Querying inventory.");
							showProgress("查詢交易紀錄",false);
				            // mGotInventoryListener hides this progress when it runs.
				            iabHelper.queryInventoryAsync(mGotInventoryListener);
				        }
					});
				}else{
					notifyUnityIAPResult(null, false,"E803","google market not found");
				}
			}
		});
    }



    /**
     * Second step after setup: either starts a new purchase or finishes a purchase the inventory
     * already holds.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
		public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
			
        	hideProgress();
			Trace.debug(TRACE_TITLE, "Query inventory finished.");
			if(result.isFailure()) {
				notifyUnityIAPResult(null, false,"E804", "Query inventory failed error :" + result.getMessage());
	            return;
			}
		
            // Is the product already owned?
			Trace.debug(TRACE_TITLE, "Query inventory was successful.");
			// Not owned: the purchase flow starts, and its result returns through onActivityResult
			// with RC_REQUEST to mPurchaseFinishedListener.
			if (! inventory.hasPurchase(productID)) {
				Trace.debug(TRACE_TITLE, "no purchased item...start billing");
				iabHelper.launchPurchaseFlow(activity, productID, RC_REQUEST, mPurchaseFinishedListener);
			}else{
		    	// Owned: the signature is checked with publicKey. If it is valid, Unity is told of
		    	// success at once and consumption follows, and the consume listener then sends a
		    	// second result.
		    	Purchase p = inventory.getPurchase(productID);
		        if(Security.verifyPurchase(publicKey, p.getOriginalJson(), p.getSignature())){
		        	Trace.debug(TRACE_TITLE, "googleOrderid=" + p.getOrderId() + "token=" + p.getToken());
					notifyUnityIAPResult(p, true,null,null); //go unity
					googleIABConsume(p);
		    	}else{
		    		notifyUnityIAPResult(null, false,"E805","Security.verifyPurchase error :交易資料驗證失敗");
		    	}
			}

        }
        
    };


    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Trace.debug(TRACE_TITLE, "Purchase finished: " + result + ", purchase: " + purchase);

			// Response 7 gives E806. A message containing "-1005:" after its first character gives
			// E807. Anything else gives E801, including a message that begins with "-1005:".
			if (result.isFailure()) {
				
				// 7: item already owned
				if(result.getResponse() == 7){
					//user have purchased item without consume
					notifyUnityIAPResult(null, false,"E806","有已購買項目尚未消耗 :" + result.getMessage());
				}else if(result.getMessage().indexOf("-1005:") > 0){
					//Response: -1005:User cancelled
					notifyUnityIAPResult(null, false,"E807","user cancel :" + result.getMessage());
				}else{
					notifyUnityIAPResult(null, false,"E801","iab other error :" + result.getMessage());
				}
				
				return;
			}

			// The purchase JSON and signature are checked against the key passed to purcharse; a
			// mismatch ends with E808 and nothing is consumed.
			if (!Security.verifyPurchase(publicKey, purchase.getOriginalJson(), purchase.getSignature())) {
				//error
				notifyUnityIAPResult(null, false,"E808","Security.verifyPurchase error:本次交易尚未成功，失敗原因：交易資料驗證失敗");
				return;
			}
			
			// On this path Unity hears of success only after consumption finishes.
			googleIABConsume(purchase);
		
		}

    };
    
    //Google IAB Consume event and call google server
    private void googleIABConsume(Purchase p){
		// Consumption is posted to this activity's UI thread. mConsumeFinishedListener receives
		// the outcome and hides this progress.
		showProgress("處理中", false);
		activity.runOnUiThread(new Runnable() {
			public void run() {
		    	iabHelper.consumeAsync(p, mConsumeFinishedListener);
			}
		});
    }
    
    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            
       hideProgress();
       
			// Both outcomes pass the purchase, so Unity receives its signature data and token even
			// with E809.
			if (result.isSuccess()) {
				notifyUnityIAPResult(purchase, true,null,null);
			} else {

				notifyUnityIAPResult(purchase, false,"E809","consumption error:" +  result.getMessage());
			}


        }
    };

    private void notifyUnityIAPResult(Purchase p ,boolean success, String errorCode, String errorMsg) {

		JSONObject res = new JSONObject();
		
		// Cleared before anything is sent, so purchaseIsProcessing turns false as soon as any
		// outcome is reported, including the early report for an owned product.
		setPurchaseProcessFinished();

		// With no purchase, the payload holds result -1, productID, errorCode and errorMsg, and it
		// is sent to IAPFailed.
		if(p == null){
	        try {
		        	res.put("result", -1);
					res.put("productID", productID);
					res.put("errorCode", errorCode);
					res.put("errorMsg", errorMsg);
			} catch (JSONException e) {
				Trace.printStackTrace(e);
			}
	        //call unity
			UnityPlayer.UnitySendMessage(unityObjectName, Const.VAL_UNITY_IAP_METHOD_FAILED,res.toString());
	    }else{
	    	
	        // With a purchase, the payload holds result 0 and the Google Play data. On failure,
	        // errorCode and errorMsg are added and it goes to IAPFailed, so a failed consume still
	        // carries result 0.
	        try {
		        	res.put("result", 0);
					res.put("productID", productID);
					res.put("googlePlaySignatureData", p.getOriginalJson());
					res.put("googlePlaySignature", p.getSignature());
					res.put("googlePlayToken", p.getToken());
			} catch (JSONException e) {
				Trace.printStackTrace(e);
			}
	        
			if(success){
		        //call unity
				UnityPlayer.UnitySendMessage(unityObjectName, Const.VAL_UNITY_IAP_METHOD_SUCCESS,res.toString());
			}else{
				try {
					res.put("errorCode", errorCode);
					res.put("errorMsg", errorMsg);
				} catch (JSONException e) {
					Trace.printStackTrace(e);
				}
		        //call unity
				UnityPlayer.UnitySendMessage(unityObjectName, Const.VAL_UNITY_IAP_METHOD_FAILED,res.toString());
			}

	    }
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }
    
    /**
     * Does nothing before onCreate creates the dialog. Work is posted to the UI thread, so any
     * thread may call this, and the message and cancelable flag are reset on each show.
     */
    public void showProgress(final String content, final boolean isCancel) {
        // Null or empty content dismisses the dialog instead of showing it.
        if (progressDialog != null) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (content != null && content.length() != 0) {
                            progressDialog.setMessage(content);
                            progressDialog.setCancelable(isCancel);
                            progressDialog.show();
                        } else {
                            progressDialog.dismiss();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public void hideProgress() {
    	// Null content makes showProgress dismiss the dialog.
    	showProgress(null, true);
    }
    
    public void showMsg(String title, String msg) {
        // Passes an empty cancel label, which msgDialog tests with StringUtils.isEmptyString
        // before adding a negative button.
        msgDialog(title, msg, "確定", "", null, null);
    }
    
    public void showMsg(String title, String msg, DialogInterface.OnClickListener okListener) {
        msgDialog(title, msg, "確定", "", okListener, null);
    }
    
    public void msgDialog(final String title, final String msg,
                          final String ok, final String cancel, final DialogInterface.OnClickListener okListener,
                          final DialogInterface.OnClickListener cancelListener) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
					// No dialog is built once the activity is finishing. Because it is not
					// cancelable, it closes only through its buttons.
					if (!activity.isFinishing()) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle(title)
								.setMessage(msg).setCancelable(false).setPositiveButton(ok, okListener);
						if (!StringUtils.isEmptyString(cancel)) {
							dialog.setNegativeButton(cancel, cancelListener);
						}
						dialog.show();
					}
                }
            });
        } catch (Exception ex) {
            Trace.printStackTrace(ex);
        }
    }

    /**
     * Button listener that closes this activity through ActivityUtil when clicked.
     */
    private class GoogleBillingOKListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			ActivityUtil.closeActivity(activity);
		}
    	
    }
}
