/*
 * Robolectric tests of the Cyworld flows in the game activity. The API is served by a local
 * HttpServer on a free port, and NatePlugin.API_URL_PROPERTY points requests to it. Login is
 * simulated by feeding redirect URLs to the OAuth WebView's client, and results are read from the
 * session messages logged under UnityPlayer.TAG. Two volatile flags let a test switch the server
 * to busy or revoked-token replies mid-test.
 */
package com.normevan.BRPlugins.Nate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.normevan.BuddyRushR.BuddyRushActivity;
import com.normevan.BuddyRushR.R;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Cyworld through the game activity, against a stand-in Cyworld API on localhost. */
@RunWith(RobolectricTestRunner.class)
public class NatePluginTest {

	private HttpServer server;
	private BuddyRushActivity activity;
	private volatile boolean friendsFail;
	private volatile boolean tokenRevoked;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the property below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/v1/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			int code = 200;
			String body;
			// Checks run in order. A revoked or missing T1 token gives 401 on every path. /v1/me
			// is answered before friendsFail is looked at, so login and the user's own name still
			// work while every other path fails with 500.
			if (tokenRevoked || !exchange.getRequestURI().getQuery().contains("access_token=T1")) {
				code = 401;
				body = "{\"error\":\"Invalid token\"}";
			} else if (path.equals("/v1/me")) {
				body = "{\"id\":\"7\",\"name\":\"Kim\"}";
			} else if (friendsFail) {
				code = 500;
				body = "{\"error\":\"Server is busy\"}";
			} else if (path.equals("/v1/me/friends")) {
				body = "[{\"id\":\"8\",\"name\":\"Lee\"},{\"id\":\"9\",\"name\":\"Park\"}]";
			} else {
				// Any other path is treated as a profile whose id is whatever follows the path's
				// first ten characters.
				body = "{\"id\":\"" + path.substring(10) + "\",\"name\":\"Lee\",\"picture\":\"http://p/8.png\"}";
			}
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// Cleared in tearDown so it does not outlive this test.
		System.setProperty(NatePlugin.API_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
		activity = Robolectric.buildActivity(BuddyRushActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty(NatePlugin.API_URL_PROPERTY);
	}

	private WebView webView() {
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog().findViewById(R.id.oauth_login_webview);
	}

	private void redirect(WebView webView, String url) {
		// Calls the client's redirect hook directly, as navigation to that URL would, without
		// loading any page.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	private void login() {
		WebView webView = webView();
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("/oauth/authorize?response_type=token"));
		// The token arrives in the fragment, and T1 is the only token the server accepts.
		redirect(webView, NatePlugin.CALLBACK_URL + "#access_token=T1&expires_in=3600");
	}

	/** Waits for the message that the request threads send to Unity. */
	private String await(String method) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			ShadowLooper.idleMainLooper();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
				if (item.msg.startsWith("session." + method + "(")) {
					// Strips "session." (8 characters), the method name and "(" on the left and
					// ")" on the right: for SetFriends, "session.SetFriends(7,8/Lee)" gives
					// "7,8/Lee".
					return item.msg.substring(method.length() + 9, item.msg.length() - 1);
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no " + method);
	}

	@Test
	public void friendListAfterLogin() throws Exception {
		activity.requestFriendListCyworld();
		login();
		// The user's own id 7 comes first, then each friend as id/name.
		assertEquals("7,8/Lee,9/Park", await("SetFriends"));
		assertEquals("", await("ReadyToLoad"));
		assertEquals("Kim", await("SetMyName"));
	}

	@Test
	public void userProfileKeepsTokenUntilLogout() throws Exception {
		activity.requestUserProfileCyworld("8");
		login();
		assertEquals("8/Lee/http://p/8.png", await("SetSnsUserProfile"));
		Dialog loginDialog = ShadowDialog.getLatestDialog();
		activity.requestFriendListCyworld();
		assertEquals("7,8/Lee,9/Park", await("SetFriends"));
		assertSame(loginDialog, ShadowDialog.getLatestDialog());

		activity.requestLogoutCyworld();
		activity.requestFriendListCyworld();
		webView();
		assertNotSame(loginDialog, ShadowDialog.getLatestDialog());
		login();
	}

	@Test
	public void paymentCompletedAndCancelled() throws Exception {
		activity.requestPaymentCyworld("1", "gem", "Gem Pack", "100", "http://t/gem.png", "p1", "http://game/settle");
		login();
		WebView webView = webView();
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("/v1/payment?type=1&item_id=gem&item_name=Gem%20Pack"
				+ "&item_price=100&item_thumbnail=http%3A%2F%2Ft%2Fgem.png&passthrough=p1"
				+ "&settling_callback=http%3A%2F%2Fgame%2Fsettle&access_token=T1"));
		// A redirect to any other URL leaves the payment dialog open; only the settling_callback
		// address completes it.
		redirect(webView, "http://game/other");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		redirect(webView, "http://game/settle?order=5");
		assertEquals("", await("didPayment"));

		activity.requestPaymentCyworld("1", "gem", "Gem Pack", "100", "http://t/gem.png", "p2", "http://game/settle");
		webView();
		// No login is needed for this second payment since T1 is still held; cancelling the dialog
		// instead of redirecting gives the cancel error.
		ShadowDialog.getLatestDialog().cancel();
		assertEquals("Action Canceled", await("ErrorPayment"));
	}

	@Test
	public void serverErrorsReachUnityAndRevokedTokenLogsInAgain() throws Exception {
		friendsFail = true;
		activity.requestFriendListCyworld();
		login();
		assertEquals("Server is busy", await("ErrorGetAppUsers"));

		tokenRevoked = true;
		Dialog loginDialog = ShadowDialog.getLatestDialog();
		activity.requestUserProfileCyworld("8");
		// The 401 body's error text reaches Unity as ErrorCheckId, and the next request must open
		// a new login.
		assertEquals("Invalid token", await("ErrorCheckId"));
		activity.requestUserProfileCyworld("8");
		webView();
		assertNotSame(loginDialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void failedLoginShowsDialogAndAllowsRetry() throws Exception {
		activity.requestFriendListCyworld();
		// An error redirect to the callback URL counts as a failed login.
		redirect(webView(), NatePlugin.CALLBACK_URL + "?error=access_denied");
		assertEquals("Login Failed. Please try to login later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		activity.requestFriendListCyworld();
		login();
		assertEquals("7,8/Lee,9/Park", await("SetFriends"));
	}
}
