// Stand-in for the market's billing service: unless a test sets sPaid, the user cancels each purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.*;

import com.draderel.subwaysurf.Consts.ResponseCode;

import org.json.JSONObject;

import java.util.*;

public class MarketBillingService extends Service {

	/** Only tests set this. */
	public static boolean sPaid;
	private static long sCounter;

	/** Products by order id, also the notification id. */
	private final Map<String, String> mOrders = new LinkedHashMap<>();
	private final Set<String> mUnconfirmed = new HashSet<>();

	@Override
	public IBinder onBind(Intent intent) {
		return new IMarketBillingService.Stub() {
			@Override
			public Bundle sendBillingRequest(Bundle request) {
				return answer(request);
			}
		};
	}

	private Bundle answer(Bundle request) {
		long requestId = ++sCounter;
		ResponseCode code = ResponseCode.RESULT_OK;
		Intent then = null;
		Bundle response = new Bundle();
		// Unlike the market's service, which returns RESPONSE_CODE in this bundle, this stub puts
		// only REQUEST_ID here, so the client reads 0, RESULT_OK, and the real code arrives in the
		// broadcast.
		response.putLong("REQUEST_ID", requestId);
		switch (request.getString("BILLING_REQUEST")) {
		case "REQUEST_PURCHASE":
			String item = request.getString("ITEM_ID");
			response.putParcelable("PURCHASE_INTENT",
					PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			if (item.isEmpty()) {
				code = ResponseCode.RESULT_DEVELOPER_ERROR;
			} else if (!sPaid) {
				code = ResponseCode.RESULT_USER_CANCELED;
			} else {
				String id = String.valueOf(++sCounter);
				mOrders.put(id, item);
				mUnconfirmed.add(id);
				then = new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", id);
			}
			break;
		case "GET_PURCHASE_INFORMATION":
			then = stateChanged(List.of(request.getStringArray("NOTIFY_IDS")));
			break;
		case "CONFIRM_NOTIFICATIONS":
			List<String> ids = List.of(request.getStringArray("NOTIFY_IDS"));
			if (!mUnconfirmed.containsAll(ids)) {
				code = ResponseCode.RESULT_DEVELOPER_ERROR;
			}
			mUnconfirmed.removeAll(ids);
			break;
		case "RESTORE_TRANSACTIONS":
			then = stateChanged(mOrders.keySet());
		}
		String pkg = request.getString("PACKAGE_NAME");
		sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(pkg)
				.putExtra("request_id", requestId).putExtra("response_code", code.ordinal()));
		if (then != null) {
			sendBroadcast(then.setPackage(pkg));
		}
		return response;
	}

	/** Orders not confirmed yet carry their notification id. */
	private Intent stateChanged(Collection<String> ids) {
		List<Map<String, Object>> orders = new ArrayList<>();
		for (String id : ids) {
			if (mOrders.containsKey(id)) {
				Map<String, Object> order = new HashMap<>(Map.of("orderId", id, "productId", mOrders.get(id), "purchaseState", 0));
				if (mUnconfirmed.contains(id)) {
					order.put("notificationId", id);
				}
				orders.add(order);
			}
		}
		// No inapp_signature extra goes with the data, though the market's service sends one
		// alongside it.
		return new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", new JSONObject(Map.of("orders", orders)).toString());
	}
}
