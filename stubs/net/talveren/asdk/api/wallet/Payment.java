package net.talveren.asdk.api.wallet;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.talveren.asdk.core.PlatformClient;

import org.apache.http.HeaderIterator;

/**
 * Stand-in for the talveren asdk's wallet payment (see net.talveren.asdk.api.GreeUser). Billing is
 * not rebuilt: request shows a plain payment dialog with the message, the items and the total, and
 * records the payment under a new id. The stand-in takes no money, so the payment stays unpaid and
 * is answered as cancelled, unless a test's own call to setAnswerPaid has set it to be paid. verify
 * answers the recorded state.
 */
public class Payment {

	public interface PaymentListener {
		void onSuccess(int statusCode, HeaderIterator headers, String data);
		void onCancel(int statusCode, HeaderIterator headers, String data);
		void onFailure(int statusCode, HeaderIterator headers, String data, String errorMessage);
	}

	public interface VerifyListener {
		void onSuccess(int statusCode, HeaderIterator headers, String data);
		void onCancel(int statusCode, HeaderIterator headers, String data);
		void onFailure(int statusCode, HeaderIterator headers, String data, String errorMessage);
	}

	/** Whether each payment, by its id, was paid. */
	private static final Map<String, Boolean> payments = new HashMap<String, Boolean>();
	private static boolean answerPaid;

	private final String message;
	private final List<PaymentItem> items;

	/** For tests only: whether the payments requested from now on are paid. */
	public static void setAnswerPaid(boolean paid) {
		answerPaid = paid;
	}

	public Payment(String message, List<PaymentItem> items) {
		this.message = message;
		this.items = items;
	}

	/** The platform's server would call this URL once paid; the stand-in calls no server. */
	public void setCallbackUrl(String callbackUrl) {
	}

	public void request(Context context, PaymentListener listener) {
		String paymentId = UUID.randomUUID().toString();
		StringBuilder text = new StringBuilder(message == null ? "" : message);
		int total = 0;
		for (PaymentItem item : items) {
			text.append('\n').append(item);
			total += item.getTotal();
		}
		text.append("\nTotal: ").append(total);
		boolean paid = answerPaid;
		PlatformClient.dialog(context, "Payment", "Pay", () -> {
			payments.put(paymentId, paid);
			if (paid) listener.onSuccess(200, null, paymentId);
			else listener.onCancel(200, null, paymentId);
		}, () -> {
			payments.put(paymentId, false);
			listener.onCancel(200, null, paymentId);
		}).setMessage(text).show();
	}

	public static void verify(String paymentId, VerifyListener listener) {
		Boolean paid = payments.get(paymentId);
		PlatformClient.answer(() -> {
			if (paid == null) listener.onFailure(404, null, null, "payment not found: " + paymentId);
			else if (paid) listener.onSuccess(200, null, paymentId);
			else listener.onCancel(200, null, paymentId);
		});
	}
}
