/*
 * Runs the in-app billing service for Unity as a single shared instance. Init builds it once,
 * saving the activity and application context in static fields, binding a BillingService and
 * registering an observer with ResponseHandler. The static BuyItem and RestoreTransactions start
 * requests and return whether they were sent, and the observer reports results to the Unity object
 * "RRInappBillingCallback". hasBillingSupport stays false until onBillingSupported reports true,
 * and both requests return false until then. Stop unbinds and clears the instance so a later Init
 * builds a new one.
 */
package com.draderel.subwaysurf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class InAppBillingManager {
	
	private static final String TAG = "InAppBillingManager";
	
	/**
	 * Set by Init and cleared by Stop; IsBillingSupported, BuyItem and RestoreTransactions
	 * dereference it, so Init must come first.
	 */
	public static InAppBillingManager sInstance;
	private InAppPurchaseObserver inAppBillingPurchaseObserver;
	/**
	 * Static and written only by onBillingSupported; Stop does not reset it.
	 */
	private static boolean hasBillingSupport = false;
	private Handler handler;
	private static Context context;
	private BillingService billingService;
	private static Activity activity;
	
	
	private class InAppPurchaseObserver extends PurchaseObserver {
	    public InAppPurchaseObserver(Handler handler) {
	    	// Uses the static activity, which the constructor assigns before it creates this
	    	// observer.
	    	super(activity, handler);
	    }

	    @Override
	    public void onBillingSupported(boolean supported) {
	    	hasBillingSupport = supported;
	    	if (supported) {
	    		Log.d(TAG, "AndroidBilling: Billing suported");
	    	} else {
	    		Log.d(TAG, "AndroidBilling: Billing NOT suported");
	    	}
	    	
	    }

	    @Override
	    public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
	        Consts.ResponseCode responseCode) {
	      if (responseCode == Consts.ResponseCode.RESULT_OK) {
	    	  // On success Unity gets the product id; on cancel or any other code it gets the
	    	  // code's name.
	    	  UnityPlayer.UnitySendMessage("RRInappBillingCallback", "RequestProductPurchased", request.mProductId);
	      } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
	    	  UnityPlayer.UnitySendMessage("RRInappBillingCallback", "RequestProductCancelled", responseCode.toString());
	      }else {
	    	  UnityPlayer.UnitySendMessage("RRInappBillingCallback", "RequestProductFailed", responseCode.toString());
	      }
	    }

	    @Override
	    public void onPurchaseStateChange(String orderId,
	        Consts.PurchaseState purchaseState, String itemId, int quantity,
	        long purchaseTime, String developerPayload) {
	    	// Order id and item id joined with a comma, e.g. "o1" and "coins" give "o1,coins";
	    	// states other than the three below send nothing.
	    	String sku = orderId + "," + itemId;
	    	if (purchaseState == Consts.PurchaseState.PURCHASED) {
	    		UnityPlayer.UnitySendMessage("RRInappBillingCallback", "PurchaseStatePurchased", sku);
	    	} else if (purchaseState == Consts.PurchaseState.CANCELED) {
	    		UnityPlayer.UnitySendMessage("RRInappBillingCallback", "PurchaseStateCanceled", sku);
	    	} else if (purchaseState == Consts.PurchaseState.REFUNDED){
	    		UnityPlayer.UnitySendMessage("RRInappBillingCallback", "PurchaseStateRefunded", sku);
	    	}
	    }


		@Override
		public void onConfirmationResponse(BillingService.ConfirmNotifications request,
				Consts.ResponseCode responseCode) {
			if (responseCode != Consts.ResponseCode.RESULT_OK) {
				Log.d(TAG, "AndroidBilling: confirmation failed");
			}
		}
		
		@Override
		public void onConfirmationFail(ArrayList<String> ids) {
			// One message per id, so an empty list sends none.
			for (String id : ids) {
				UnityPlayer.UnitySendMessage("RRInappBillingCallback", "ConfirmationFailed", id);
			}
			
		}
		
		@Override
		public void onServiceDisconnect() {
			// A dropped service connection is reported through the same Unity method as a user
			// cancel, with fixed text in place of a code.
			UnityPlayer.UnitySendMessage("RRInappBillingCallback", "RequestProductCancelled", "Billing Service Disconnected");
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				UnityPlayer.UnitySendMessage("RRInappBillingCallback", "RestoreFinished", responseCode.toString());
			} else {
				Log.d(TAG, "AndroidBilling: RestoreTransactions error: " + responseCode);
				UnityPlayer.UnitySendMessage("RRInappBillingCallback", "RestoreFailure", responseCode.toString());
			}
		}
	    
	  }
	
	public InAppBillingManager(Activity activity)
	{		
		Log.d(TAG, "AndroidBilling: Starting billing service");
		// The statics are set before the observer is created, because its constructor passes the
		// static activity to PurchaseObserver.
		InAppBillingManager.activity = activity;
		context = activity.getApplicationContext();
		
		billingService = new BillingService();
		billingService.setContext(context);
		
		PreferenceManager.getDefaultSharedPreferences(activity);
		
		// The Handler binds to the looper of the thread running this constructor, which is where
		// the observer's work is posted.
		handler = new Handler();
		inAppBillingPurchaseObserver = new InAppPurchaseObserver(handler);
		
		// Registers the observer with ResponseHandler as the target of billing responses.
		ResponseHandler.register(inAppBillingPurchaseObserver);
		
		Log.d(TAG, "AndroidBilling: Billing service started");
	}
	
	public static void Init(Activity activity) {
		// Later calls are ignored, even with a different activity, until Stop clears the instance.
		if (sInstance == null)
			sInstance = new InAppBillingManager(activity);
	}
	
	public static void Stop() {
		Log.d(TAG, "AndroidBilling: Stopping billing service");
		if (sInstance != null) {
			// The service is unbound before the reference is dropped, so no binding outlives the
			// instance.
			sInstance.billingService.unbind();
			sInstance = null;
			
		} else {
			Log.d(TAG, "AndroidBilling: Stopping failed, never initialized");
		}
		
	}
	
	public static boolean IsBillingSupported() {
		return sInstance.billingService.checkBillingSupported();
	}
	
	public static boolean BuyItem(String sku){
		boolean result = false;
		if (!hasBillingSupport) {
			Log.d(TAG, "AndroidBilling: No Billing Support Yet!");
		}
		else {
			try {
				Log.d(TAG, "AndroidBilling: 1. Starting to buy item");
				// An exception is printed and leaves result false, so the caller only sees that
				// the request was not sent.
				result = sInstance.billingService.requestPurchase(sku, null);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	public static boolean RestoreTransactions() {
		boolean result = false;
		if (!hasBillingSupport) {
			Log.d(TAG, "AndroidBilling: No Billing Support Yet!");
		}
		else {
			try {
				result = sInstance.billingService.restoreTransactions();				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	

}
