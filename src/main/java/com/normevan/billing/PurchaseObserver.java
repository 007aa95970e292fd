package com.normevan.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import com.normevan.billing.BillingService.RequestPurchase;
import com.normevan.billing.BillingService.RestoreTransactions;
import com.normevan.billing.Consts.PurchaseState;
import com.normevan.billing.Consts.ResponseCode;

/**
 * Receives the market's answers, through ResponseHandler, on the thread of the given handler.
 * Register one with ResponseHandler.register; it starts the market's buy page from its activity.
 */
public abstract class PurchaseObserver {

	private static final String TAG = "PurchaseObserver";
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	/** Whether the market supports in-app billing; the answer to checkBillingSupported. */
	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	/** The market's answer to a purchase request: RESULT_OK, the user cancelled, or an error. */
	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	/** The market's signed purchase information, for the game to verify. */
	public abstract void onVerifyPurchase(String signedData, String signature);

	/**
	 * Queues the runnable on the handler given at construction, so it runs on that handler's
	 * thread.
	 */
	void post(Runnable runnable) {
		mHandler.post(runnable);
	}

	void startBuyPageActivity(PendingIntent pendingIntent) {
		try {
			// Started from mActivity with an empty fill-in intent and no flags. If the start
			// fails, it is only logged and the observer gets no callback from here.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "error starting the buy page", e);
		}
	}
}
