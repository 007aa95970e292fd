/*
 * Forwards payment calls from Unity to the Payment API and reports the outcome through the
 * inherited success, cancel and failure senders, tagged with the caller's gameObjectName and guid.
 * verify calls the API directly. request copies the items into a list and hands a
 * RequestPaymentThread to the activity's UI thread, where the payment is built and started.
 */
package net.talveren.asdk.unity;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.api.wallet.Payment;
import net.talveren.asdk.api.wallet.Payment.PaymentListener;
import net.talveren.asdk.api.wallet.Payment.VerifyListener;
import net.talveren.asdk.api.wallet.PaymentItem;
import net.talveren.asdk.core.GLog;

import org.apache.http.HeaderIterator;

public class WalletPlugin extends UnityMessageSender {

	private static final String TAG = "PaymentPlugin";
	
	/**
	 * Created once at class load; the private constructor leaves getInstance as the only way to
	 * reach it.
	 */
	private static WalletPlugin plugin = new WalletPlugin();
	
	private WalletPlugin() {
	}
	
	public static WalletPlugin getInstance() {
		return plugin;
	}
	

	/**
	 * A null or empty paymentId fails at once with "Invalid paymentID" and makes no server call.
	 * On failure the errorMessage argument, not the response data, becomes the failure text.
	 */
	public void verify(final String gameObjectName, final String guid, final String paymentId) {
		GLog.v(TAG, "verify");
		GLog.v(TAG, "payment id = " + paymentId);
		if (paymentId == null || paymentId.length() <= 0) {
			sendFailureMessage(gameObjectName, guid, "Invalid paymentID");
			return;
		}
		Payment.verify(paymentId, new VerifyListener() {
			public void onSuccess(int statusCode, HeaderIterator headers, String data) {
				GLog.v(TAG, "success");
				sendSuccessMessage(gameObjectName, guid, data);
			}

			public void onCancel(int statusCode, HeaderIterator headers, String data) {
				GLog.v(TAG, "cancel");
				sendCancelMessage(gameObjectName, guid, data);
			}

			public void onFailure(int statusCode, HeaderIterator headers, String data, String errorMessage) {
				GLog.v(TAG, "failure");
				sendFailureMessage(gameObjectName, guid, errorMessage);
			}
		});
	}

	public void request(final String gameObjectName, final String guid, final String messageText, PaymentItem []items, final String callbackUrl) {
		GLog.v(TAG, "request");
		GLog.v(TAG, "messageText = " + messageText);
		// Null or empty items fail immediately with null text; otherwise the array is copied
		// element by element into the List that the Payment constructor takes.
		if (items == null || items.length == 0) {
			sendFailureMessage(gameObjectName, guid, null);
		} else {
			final List<PaymentItem> arrayItems = new ArrayList<PaymentItem>();
			for (PaymentItem item : items) {
				GLog.v(TAG, "name: " + item.getItemName());
				arrayItems.add(item);
			}
            // RequestPaymentThread is passed as a Runnable, so its run body executes on the UI
            // thread; it is not started as a separate thread here.
            UnityPlayer.currentActivity.runOnUiThread(new RequestPaymentThread(gameObjectName, guid, messageText, arrayItems, callbackUrl));
		}
	}

	
	
	class RequestPaymentThread extends Thread {
		private String mGameObjectName;
		private String mGuid;
		private String mMessage;
		private List<PaymentItem> mItems;
		private String mCallbackUrl;
		
		public RequestPaymentThread(String gameObjectName, String guid, String message, List<PaymentItem> items, String callbackUrl) {
			mGameObjectName = gameObjectName;
			mGuid = guid;
			mMessage = message;
			mItems = items;
			mCallbackUrl = callbackUrl;
		}

		@Override
		public void run() {
			// The payment is built, given the callback URL, and then requested against the current
			// activity; the success data is logged as the payment id and forwarded.
			Payment payment = new Payment(mMessage, mItems);
			payment.setCallbackUrl(mCallbackUrl);
			payment.request(UnityPlayer.currentActivity, new PaymentListener() {
				public void onSuccess(int statusCode, HeaderIterator headers, String data) {
					GLog.v(TAG, "success");
					GLog.v(TAG, "paymentId = " + data);
					sendSuccessMessage(mGameObjectName, mGuid, data);
				}
				
				public void onFailure(int statusCode, HeaderIterator headers, String data, String errorMessage) {
					GLog.v(TAG, "failure");
					sendFailureMessage(mGameObjectName, mGuid, errorMessage);
				}

				public void onCancel(int statusCode, HeaderIterator headers, String data) {
					GLog.v(TAG, "cancel");
					sendCancelMessage(mGameObjectName, mGuid, data);
				}
			});
		}
		
	}
}
