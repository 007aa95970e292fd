/*
 * Runs in-app purchases end to end through BuddyRushActivity, with the market billing action's
 * bindService answered by MarketBillingService. Robolectric does not run started services by
 * itself, so run() drains the main looper, then creates and starts BillingService for each intent
 * sent to it until none are left. sent() reads the messages logged for Unity, and buy() completes
 * a paid purchase and parses the verification JSON. replay() and verifyFinished() feed the
 * market's broadcast and the game's verdict back in. The tests follow a purchase through failure,
 * cancel, verification and confirmation.
 */
package com.normevan.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.android.vending.billing.MarketBillingService;
import com.normevan.BuddyRushR.BuddyRushActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Google in-app billing, through the game activity's public methods and the stand-in market. */
@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {

	private Application mApp;
	private MarketBillingService mMarket;
	private BuddyRushActivity mActivity;

	@Before
	public void setUp() {
		// The host's part: the market's billing service is reachable through bindService.
		mApp = RuntimeEnvironment.getApplication();
		mMarket = Robolectric.setupService(MarketBillingService.class);
		// Registering the binder for this exact intent makes the app's bindService call reach
		// mMarket; without it the bind finds no service.
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
				new ComponentName(Consts.MARKET_PACKAGE, MarketBillingService.class.getName()),
				mMarket.onBind(null));
	}

	private void start() {
		mActivity = Robolectric.buildActivity(BuddyRushActivity.class).setup().get();
		run();
	}

	/** Runs the main looper and, as Android would, every intent that started BillingService. */
	private void run() {
		ShadowLooper.idleMainLooper();
		// Services started while one intent is handled join the queue too, so the loop runs until
		// the queue is empty.
		for (Intent intent; (intent = shadowOf(mApp).getNextStartedService()) != null;) {
			if (new ComponentName(mApp, BillingService.class).equals(intent.getComponent())) {
				// Each intent gets a new service instance, started with flags 0 and start id 1.
				Robolectric.buildService(BillingService.class, intent).create().startCommand(0, 1);
				ShadowLooper.idleMainLooper();
			}
		}
	}

	private void purchase() {
		mActivity.requestPurchase("gem_pack", "player1");
		run();
	}

	/** What reached Unity, less the TapjoyCallback that every start sends. */
	private List<String> sent() {
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			if (!item.msg.startsWith("session.TapjoyCallback"))
				sent.add(item.msg);
		}
		return sent;
	}

	/** A paid purchase; returns the JSON that GoogleCheckoutVerifyPurchase carried. */
	private JSONObject buy() throws Exception {
		// With paid set, the market reports the purchase as bought; left false, the same request
		// ends in PurchaseCancelled.
		mMarket.paid = true;
		start();
		purchase();
		List<String> sent = sent();
		assertEquals(1, sent.size());
		String message = sent.get(0);
		assertTrue(message, message.startsWith("session.GoogleCheckoutVerifyPurchase({"));
		// The argument lies between the first '(' and the closing ')', so cutting those off leaves
		// the JSON object.
		return new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
	}

	/** The market sends the same purchase information again. */
	private void replay(JSONObject verify) throws Exception {
		// The broadcast is limited to the app's own package and carries the signed data and
		// signature exactly as buy() received them.
		mApp.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED).setPackage(mApp.getPackageName())
				.putExtra(Consts.INAPP_SIGNED_DATA, verify.getString("signed_data"))
				.putExtra(Consts.INAPP_SIGNATURE, verify.getString("signature")));
		run();
	}

	private void verifyFinished(String json) {
		// Flag 0 is Base64.DEFAULT, the encoding verifyFinished reads its argument in.
		mActivity.verifyFinished(android.util.Base64.encodeToString(json.getBytes(), 0));
		run();
	}

	@Test
	public void purchaseFailsWhenTheRequestCannotReachTheMarket() {
		start();
		// The billing service is disconnected and the action then made unbindable, so the next
		// request has no market to send to.
		for (ServiceConnection connection : shadowOf(mApp).getBoundServiceConnections()) {
			if (connection instanceof BillingService)
				connection.onServiceDisconnected(null);
		}
		shadowOf(mApp).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		purchase(); // billing supported, but the request is not sent
		start();
		purchase(); // billing support never known
		// Each purchase attempt reports one PurchaseFailed, and the market confirms nothing.
		assertEquals(Arrays.asList("session.PurchaseFailed()", "session.PurchaseFailed()"), sent());
		assertEquals(0, mMarket.confirmed.size());
	}

	@Test
	public void unpaidPurchaseIsCancelled() {
		start();
		purchase();
		assertEquals(Arrays.asList("session.PurchaseCancelled()"), sent());
	}

	@Test
	public void paidPurchaseIsVerifiedByTheGameThenConfirmed() throws Exception {
		JSONObject verify = buy();
		JSONObject signedData = new JSONObject(verify.getString("signed_data"));
		JSONObject order = signedData.getJSONArray("orders").getJSONObject(0);
		assertEquals("gem_pack", order.getString("productId"));
		assertEquals("player1", order.getString("developerPayload"));
		assertTrue(verify.getString("signature").length() > 0);
		// While the nonce is still pending, the same purchase information is handed to the game
		// again, which makes two messages.
		replay(verify); // the nonce is still known: handed on again
		assertEquals(2, sent().size());

		String notifyId = order.getString("notificationId");
		// The reply names the nonce and the notification ids to confirm; the market records
		// exactly that id, and the nonce is dropped so that a later replay is ignored.
		verifyFinished("{\"nonce\":" + signedData.getLong("nonce") + ",\"notify_ids\":[\"" + notifyId + "\"]}");
		assertEquals(Arrays.asList(notifyId), mMarket.confirmed);
		replay(verify); // the nonce was dropped
		assertEquals(2, sent().size());
	}

	@Test
	public void badBase64OrJsonInVerifyFinishedDoesNothing() throws Exception {
		JSONObject verify = buy();
		long nonce = new JSONObject(verify.getString("signed_data")).getLong("nonce");
		mActivity.verifyFinished("abcde"); // not Base64: five characters
		verifyFinished("{\"nonce\":" + nonce + ",\"notify_ids\":");
		verifyFinished("{\"nonce\":" + nonce + "}");
		// None of the three malformed replies (not Base64, cut-off JSON, JSON without notify_ids)
		// confirms anything or clears the nonce.
		assertEquals(0, mMarket.confirmed.size());
		replay(verify); // the nonce is kept
		assertEquals(2, sent().size());
	}
}
