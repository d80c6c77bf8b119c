/*
 * Binds to the market's billing service and sends it request Bundles through sendBillingRequest,
 * turning each answer into a PurchaseObserver callback posted through ResponseHandler. setContext
 * must come first, since it attaches the base context and registers the receiver for the market's
 * three broadcasts; unbind undoes both. Requests made while unbound wait in mPendingRequests and
 * are sent in order once onServiceConnected sets mService. Accepted requests wait in mSentRequests
 * until a RESPONSE_CODE broadcast with their id finishes them. An IN_APP_NOTIFY leads to
 * GET_PURCHASE_INFORMATION, whose PURCHASE_STATE_CHANGED answer reports each order and then
 * confirms its notification ids.
 */
package com.draderel.subwaysurf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.*;
import android.os.*;

import com.android.vending.billing.IMarketBillingService;
import com.draderel.subwaysurf.Consts.ResponseCode;

import org.json.*;

import java.util.*;

/** The client of the market's in-app billing service, version 2. */
public class BillingService extends Service implements ServiceConnection {

	private static final String ACTION = "com.android.vending.billing.";

	private IMarketBillingService mService;
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<>();
	/**
	 * Keyed by the REQUEST_ID of the synchronous answer; a broadcast whose request_id is missing
	 * (read as -1) or unknown removes nothing and is ignored.
	 */
	private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<>();

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only three actions, so whatever is neither RESPONSE_CODE nor
			// IN_APP_NOTIFY is handled as PURCHASE_STATE_CHANGED.
			if (intent.getAction().endsWith("RESPONSE_CODE")) {
				BillingRequest request = mSentRequests.remove(intent.getLongExtra("request_id", -1));
				if (request != null) {
					request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra("response_code", -1)));
				}
			} else if (intent.getAction().endsWith("IN_APP_NOTIFY")) {
				// The base request has an empty responseCodeReceived, so this request's own code
				// is dropped and only the purchase broadcast that follows matters.
				new BillingRequest("GET_PURCHASE_INFORMATION", intent.getStringExtra("notification_id")).run();
			} else {
				purchaseStateChanged(intent.getStringExtra("inapp_signed_data"));
			}
		}
	};

	class BillingRequest {
		final Bundle mRequest = new Bundle();

		BillingRequest(String method, String... notifyIds) {
			mRequest.putString("BILLING_REQUEST", method);
			mRequest.putInt("API_VERSION", 1);
			mRequest.putString("PACKAGE_NAME", getPackageName());
			if (notifyIds.length > 0) {
				mRequest.putStringArray("NOTIFY_IDS", notifyIds);
			}
		}

		/** Sends the request, or holds it until the market is bound. */
		boolean run() {
			if (mService == null) {
				Intent market = new Intent(ACTION + "MarketBillingService.BIND").setPackage("com.android.vending");
				// The request is queued only if bindService returns true; otherwise run returns
				// false and the request is dropped with no callback.
				return bindService(market, BillingService.this, BIND_AUTO_CREATE) && mPendingRequests.add(this);
			}
			try {
				onSent(mService.sendBillingRequest(mRequest));
				return true;
			} catch (RemoteException e) {
				// Clearing mService makes the next run bind again; this request is not retried.
				mService = null;
				return false;
			}
		}

		/** A refusal, or an answer with no request id, is final. */
		void onSent(Bundle response) {
			// A bundle without RESPONSE_CODE reads as 0, which is RESULT_OK.
			ResponseCode code = ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
			if (code != ResponseCode.RESULT_OK || !response.containsKey("REQUEST_ID")) {
				responseCodeReceived(code);
			} else {
				// For example, RESULT_OK with REQUEST_ID 7 is stored under 7 and finished by the
				// broadcast whose request_id is 7.
				mSentRequests.put(response.getLong("REQUEST_ID"), this);
			}
			// The buy page is launched whatever the code, through the observer's activity on its
			// handler thread.
			PendingIntent buyPage = response.getParcelable("PURCHASE_INTENT");
			if (buyPage != null) {
				ResponseHandler.post(observer -> observer.startBuyPageActivity(buyPage));
			}
		}

		void responseCodeReceived(ResponseCode responseCode) {
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;

		RequestPurchase(String productId, String developerPayload) {
			super("REQUEST_PURCHASE");
			mProductId = productId;
			mRequest.putString("ITEM_ID", productId);
			mRequest.putString("DEVELOPER_PAYLOAD", developerPayload);
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.post(observer -> observer.onRequestPurchaseResponse(this, responseCode));
		}
	}

	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super("RESTORE_TRANSACTIONS");
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.post(observer -> observer.onRestoreTransactionsResponse(this, responseCode));
		}
	}

	public class ConfirmNotifications extends BillingRequest {
		final ArrayList<String> mNotifyIds;

		ConfirmNotifications(ArrayList<String> notifyIds) {
			super("CONFIRM_NOTIFICATIONS", notifyIds.toArray(new String[0]));
			mNotifyIds = notifyIds;
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.post(observer -> {
				observer.onConfirmationResponse(this, responseCode);
				// On failure the observer gets onConfirmationResponse first, then
				// onConfirmationFail, in the same posted task.
				if (responseCode != ResponseCode.RESULT_OK) {
					observer.onConfirmationFail(mNotifyIds);
				}
			});
		}
	}

	/**
	 * getPackageName and bindService in every request go through the context attached here, so
	 * this must be called before any request.
	 */
	public void setContext(Context context) {
		attachBaseContext(context);
		IntentFilter filter = new IntentFilter(ACTION + "RESPONSE_CODE");
		filter.addAction(ACTION + "IN_APP_NOTIFY");
		filter.addAction(ACTION + "PURCHASE_STATE_CHANGED");
		registerReceiver(mReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public boolean checkBillingSupported() {
		return new BillingRequest("CHECK_BILLING_SUPPORTED") {
			@Override
			void responseCodeReceived(ResponseCode responseCode) {
				ResponseHandler.post(observer -> observer.onBillingSupported(responseCode == ResponseCode.RESULT_OK));
			}
		}.run();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).run();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().run();
	}

	private void purchaseStateChanged(String signedData) {
		ArrayList<String> notifyIds = new ArrayList<>();
		try {
			JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// Every order is reported, but only those with a notificationId are confirmed.
				if (order.has("notificationId")) {
					notifyIds.add(order.getString("notificationId"));
				}
				// Quantity is fixed at 1; a missing or out-of-range purchaseState gives null, an
				// absent developerPayload gives null, and absent ids give empty strings.
				ResponseHandler.post(observer -> observer.onPurchaseStateChange(order.optString("orderId"),
						Consts.PurchaseState.valueOf(order.optInt("purchaseState", -1)), order.optString("productId"), 1,
						order.optLong("purchaseTime"), order.optString("developerPayload", null)));
			}
		} catch (JSONException e) {
			// Malformed data stops the loop, but orders already posted stay posted and ids
			// gathered so far are still confirmed.
			e.printStackTrace();
		}
		if (!notifyIds.isEmpty()) {
			new ConfirmNotifications(notifyIds).run();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// Each queued request now finds mService set and is sent directly, in the order it was
		// queued.
		while (!mPendingRequests.isEmpty()) {
			mPendingRequests.remove().run();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
		ResponseHandler.post(PurchaseObserver::onServiceDisconnect);
	}

	public void unbind() {
		unregisterReceiver(mReceiver);
		try {
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// It was never bound.
		}
	}
}
