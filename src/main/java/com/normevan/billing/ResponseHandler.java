/*
 * Relays billing results to the registered observer. Each static response method wraps its call in
 * a Callback. post reads the observer once and hands observer.post a Runnable that calls back on
 * that captured instance, so the callback still reaches it even if it unregisters in between.
 */
package com.normevan.billing;

import android.app.PendingIntent;

import com.normevan.billing.BillingService.RequestPurchase;
import com.normevan.billing.Consts.ResponseCode;

/**
 * Hands the market's answers from BillingService to the one registered PurchaseObserver, on the
 * observer's handler. Answers that arrive while none is registered are dropped.
 */
public class ResponseHandler {

	/**
	 * Volatile so that post, which reads it without the class lock, sees the latest register or
	 * unregister.
	 */
	private static volatile PurchaseObserver sPurchaseObserver;

	private interface Callback {
		void run(PurchaseObserver observer);
	}

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * Clears only when the caller is the one registered, so a late unregister from a replaced
	 * observer keeps the newer one.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer)
			sPurchaseObserver = null;
	}

	private static void post(final Callback callback) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
			observer.post(new Runnable() {
				public void run() {
					callback.run(observer);
				}
			});
	}

	static void checkBillingSupportedResponse(final boolean supported) {
		post(new Callback() {
			public void run(PurchaseObserver observer) {
				observer.onBillingSupported(supported);
			}
		});
	}

	static void buyPageIntentResponse(final PendingIntent pendingIntent) {
		post(new Callback() {
			public void run(PurchaseObserver observer) {
				observer.startBuyPageActivity(pendingIntent);
			}
		});
	}

	static void responseCodeReceived(final RequestPurchase request, final ResponseCode responseCode) {
		post(new Callback() {
			public void run(PurchaseObserver observer) {
				observer.onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	static void verifyPurchase(final String signedData, final String signature) {
		post(new Callback() {
			public void run(PurchaseObserver observer) {
				observer.onVerifyPurchase(signedData, signature);
			}
		});
	}
}
