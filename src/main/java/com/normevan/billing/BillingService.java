package com.normevan.billing;

import java.util.HashMap;
import java.util.LinkedList;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.normevan.billing.Consts.ResponseCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client of the Android Market's in-app billing service (version 2). It binds to the market's
 * service and sends it request Bundles; the market answers each with a Bundle at once and later
 * with broadcasts, which BillingReceiver hands back to this service. The activity keeps one
 * instance (setContext) for billing support and purchases; the instances that Android starts
 * fetch purchase information, confirm notifications and pass the market's answers on.
 */
public class BillingService extends Service implements ServiceConnection {

	private static final String TAG = "BillingService";

	/** Requests sent to the market whose answer comes later as a RESPONSE_CODE broadcast. */
	private static final HashMap<Long, BillingRequest> sSentRequests = new HashMap<Long, BillingRequest>();

	private IMarketBillingService mService;
	/**
	 * Requests waiting for onServiceConnected, kept in the order they arrived.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	/** One request to the market, run at once when bound, else when the binding is made. */
	abstract class BillingRequest {
		/**
		 * -1 marks a request of the activity's instance, which stop must never stop.
		 */
		private final int mStartId;

		BillingRequest(int startId) {
			mStartId = startId;
		}

		/** Returns false when the request cannot be sent. */
		boolean runRequest() {
			if (mService != null)
				return runIfConnected();
			// Returns true once bound, although the request is sent only when the connection is
			// made.
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			stop();
			return false;
		}

		boolean runIfConnected() {
			try {
				long requestId = run();
				if (requestId != Consts.BILLING_RESPONSE_INVALID_REQUEST_ID)
					sSentRequests.put(requestId, this);
				return true;
			} catch (RemoteException e) {
				Log.w(TAG, "remote billing service crashed", e);
				// Cleared so the next request binds again instead of using the dead binder.
				mService = null;
				return false;
			} finally {
				// In finally, so a started instance is stopped whether the send succeeded or
				// failed.
				stop();
			}
		}

		private void stop() {
			if (mStartId >= 0)
				stopSelf(mStartId);
		}

		Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, 2);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

		/** Sends the request; returns the market's request id for its later answer. */
		long send(Bundle request) throws RemoteException {
			Bundle response = mService.sendBillingRequest(request);
			// A response without a request id gives the invalid id, so nothing is remembered for
			// it.
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		/** Runs the request; returns the market's request id, or BILLING_RESPONSE_INVALID_REQUEST_ID. */
		abstract long run() throws RemoteException;

		/** The market's later answer to a request that run returned the id of. */
		void responseCodeReceived(ResponseCode responseCode) {
		}
	}

	class CheckBillingSupported extends BillingRequest {
		CheckBillingSupported() {
			super(-1);
		}

		@Override
		long run() throws RemoteException {
			Bundle response = mService.sendBillingRequest(makeRequestBundle(Consts.CHECK_BILLING_SUPPORTED));
			// A missing code reads as 0, which is RESULT_OK's ordinal.
			int responseCode = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE);
			ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK.ordinal());
			// The answer has already been handled here, so nothing is left waiting in
			// sSentRequests.
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			super(-1);
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		long run() throws RemoteException {
			Bundle request = makeRequestBundle(Consts.REQUEST_PURCHASE);
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null)
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			// Without a buy page the market has answered at once; that code goes to the observer,
			// and no later answer is expected.
			if (pendingIntent == null) {
				responseCodeReceived(ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			ResponseHandler.buyPageIntentResponse(pendingIntent);
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/**
	 * Nothing in this app restores transactions; the type is the one that
	 * PurchaseObserver.onRestoreTransactionsResponse names.
	 */
	public class RestoreTransactions {
	}

	/**
	 * GET_PURCHASE_INFORMATION, with a new nonce, or CONFIRM_NOTIFICATIONS for the market's
	 * notification ids.
	 */
	class NotificationsRequest extends BillingRequest {
		private final String mMethod;
		private final String[] mNotifyIds;

		NotificationsRequest(int startId, String method, String[] notifyIds) {
			super(startId);
			mMethod = method;
			mNotifyIds = notifyIds;
		}

		@Override
		long run() throws RemoteException {
			Bundle request = makeRequestBundle(mMethod);
			// Only purchase information carries a nonce; purchaseStateChanged later accepts data
			// only with a known nonce.
			if (Consts.GET_PURCHASE_INFORMATION.equals(mMethod))
				request.putLong(Consts.BILLING_REQUEST_NONCE, Security.generateNonce());
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return send(request);
		}
	}

	public void setContext(Context context) {
		// Gives an instance that Android did not start a context for bindService and
		// getPackageName. ContextWrapper allows this once; a second call throws
		// IllegalStateException.
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (Consts.ACTION_CONFIRM_NOTIFICATION.equals(action)) {
			new NotificationsRequest(startId, Consts.CONFIRM_NOTIFICATIONS,
					intent.getStringArrayExtra(Consts.NOTIFICATION_ID)).runRequest();
		} else if (Consts.ACTION_NOTIFY.equals(action)) {
			// IN_APP_NOTIFY carries one id, while a confirm intent carries an array.
			String[] notifyIds = { intent.getStringExtra(Consts.NOTIFICATION_ID) };
			new NotificationsRequest(startId, Consts.GET_PURCHASE_INFORMATION, notifyIds).runRequest();
		} else {
			if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
				// A missing request id finds no request. A missing or unknown code becomes
				// RESULT_ERROR.
				checkResponseCode(intent.getLongExtra(Consts.INAPP_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID),
						ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())));
			} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
				purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
						intent.getStringExtra(Consts.INAPP_SIGNATURE));
			}
			// The two notification requests stop themselves through their startId; every other
			// action stops here.
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbind();
	}

	private boolean bindToMarketBillingService() {
		Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
		intent.setPackage(Consts.MARKET_PACKAGE);
		return bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	/** Returns false when the request cannot be sent; the market's answer reaches the observer. */
	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	private void checkResponseCode(long requestId, ResponseCode responseCode) {
		// Removed before delivery, so each answer reaches its request at most once.
		BillingRequest request = sSentRequests.remove(requestId);
		if (request != null)
			request.responseCodeReceived(responseCode);
	}

	/** Hands the signed purchase information on while its nonce is one that this app sent. */
	private void purchaseStateChanged(String signedData, String signature) {
		try {
			// Purchase data without a "nonce" throws JSONException and is logged and dropped.
			if (!Security.isNonceKnown(new JSONObject(signedData).getLong("nonce"))) {
				Log.w(TAG, "purchase information with an unknown nonce");
				return;
			}
		} catch (JSONException e) {
			Log.w(TAG, "bad purchase information", e);
			return;
		}
		ResponseHandler.verifyPurchase(signedData, signature);
	}

	public void unbind() {
		try {
			// unbindService throws IllegalArgumentException when this instance is not bound.
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// not bound
		}
		mService = null;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// A RemoteException in runIfConnected clears mService, which ends the loop. The requests
		// still queued stay for the next connection.
		while (!mPendingRequests.isEmpty() && mService != null) {
			mPendingRequests.removeFirst().runIfConnected();
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		Log.w(TAG, "billing service disconnected");
		mService = null;
	}
}
