/*
 * Receives the billing answers that ResponseHandler posts through mHandler, with one abstract
 * callback per kind of answer; the activity is kept only to start the market's buy page.
 */
package com.draderel.subwaysurf;

import android.app.*;
import android.content.*;
import android.os.Handler;

import java.util.ArrayList;

/** Gets the answers of BillingService on its handler's thread. */
public abstract class PurchaseObserver {

	private final Activity mActivity;
	final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		// ResponseHandler.post runs every callback through this handler.
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onPurchaseStateChange(String orderId, Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onConfirmationResponse(BillingService.ConfirmNotifications request, Consts.ResponseCode responseCode);

	public abstract void onConfirmationFail(ArrayList<String> ids);

	public abstract void onServiceDisconnect();

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	void startBuyPageActivity(PendingIntent buyPage) {
		try {
			// The empty fill-in Intent and zero flags send the PendingIntent unchanged; a failed
			// send is only logged.
			mActivity.startIntentSender(buyPage.getIntentSender(), new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}
}
