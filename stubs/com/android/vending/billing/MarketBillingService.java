package com.android.vending.billing;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Android Market app's in-app billing service (version 2), the service that the
 * app binds to with "com.android.vending.billing.MarketBillingService.BIND". Billing is
 * supported. Every purchase is unpaid (the user cancels on the buy page, which is not shown here)
 * unless a test's own call sets paid. Each request with an id gets its RESPONSE_CODE broadcast; a
 * paid purchase is answered RESULT_OK, then notified; its purchase information is signed JSON
 * with the request's nonce and the orders, under a plain signature (Base64 of the data's SHA-1,
 * no key). Confirmed notification ids are recorded in confirmed.
 */
public class MarketBillingService extends Service {

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	/** Set only by a test's own call: the user pays every purchase. */
	public boolean paid = false;
	/** The notification ids that the app confirmed, in order. */
	public final List<String> confirmed = new ArrayList<String>();

	private final HashMap<String, JSONObject> mOrders = new HashMap<String, JSONObject>();
	private long mLastId = 0;

	private final IMarketBillingService.Stub mBinder = new IMarketBillingService.Stub() {
		public Bundle sendBillingRequest(Bundle request) {
			try {
				return answer(request);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private Bundle answer(Bundle request) throws Exception {
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		if ("CHECK_BILLING_SUPPORTED".equals(method))
			return response;
		long requestId = ++mLastId;
		response.putLong("REQUEST_ID", requestId);
		if ("REQUEST_PURCHASE".equals(method)) {
			Intent buyPage = new Intent("com.android.vending.billing.BUY").setPackage("com.android.vending");
			response.putParcelable("PURCHASE_INTENT",
					PendingIntent.getActivity(this, (int) requestId, buyPage, PendingIntent.FLAG_IMMUTABLE));
			respond(packageName, requestId, paid ? RESULT_OK : RESULT_USER_CANCELED);
			if (paid) {
				String notifyId = "notify-" + requestId;
				mOrders.put(notifyId, new JSONObject()
						.put("notificationId", notifyId)
						.put("orderId", "order-" + requestId)
						.put("packageName", packageName)
						.put("productId", request.getString("ITEM_ID"))
						.put("purchaseTime", System.currentTimeMillis())
						.put("purchaseState", 0)
						.put("developerPayload", request.getString("DEVELOPER_PAYLOAD")));
				broadcast(packageName, new Intent("com.android.vending.billing.IN_APP_NOTIFY")
						.putExtra("notification_id", notifyId));
			}
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			JSONArray orders = new JSONArray();
			for (String notifyId : request.getStringArray("NOTIFY_IDS")) {
				if (mOrders.containsKey(notifyId))
					orders.put(mOrders.get(notifyId));
			}
			String signedData = new JSONObject()
					.put("nonce", request.getLong("NONCE"))
					.put("orders", orders).toString();
			respond(packageName, requestId, RESULT_OK);
			broadcast(packageName, new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
					.putExtra("inapp_signed_data", signedData)
					.putExtra("inapp_signature", sign(signedData)));
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			for (String notifyId : request.getStringArray("NOTIFY_IDS"))
				confirmed.add(notifyId);
			respond(packageName, requestId, RESULT_OK);
		} else {
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			response.remove("REQUEST_ID");
		}
		return response;
	}

	/** The later answer to a request, as the market sends it for every request with an id. */
	private void respond(String packageName, long requestId, int responseCode) {
		broadcast(packageName, new Intent("com.android.vending.billing.RESPONSE_CODE")
				.putExtra("request_id", requestId)
				.putExtra("response_code", responseCode));
	}

	private void broadcast(String packageName, Intent intent) {
		intent.setPackage(packageName);
		sendBroadcast(intent);
	}

	private static String sign(String data) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(data.getBytes());
		return Base64.encodeToString(digest, Base64.NO_WRAP);
	}
}
