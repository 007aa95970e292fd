/*
 * Exercises the activity's Weibo sign-in, where requestFriendListWeibo opens a Wyx login dialog
 * holding a web view and a redirect to the wyx scheme ends it. The helpers open the dialog, pass a
 * URL to the web view's client as a browser redirect would, and collect the session messages
 * logged under UnityPlayer.TAG. The tests check that a login sends the session once, that a new
 * activity reuses it, that logout clears it and that cancel sends nothing.
 */
package com.normevan.BRPlugins.Weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.normevan.BuddyRushR.BuddyRushActivity;
import com.telrifen.android.sdk.Wyx;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Weibo sign-in through the game activity's public methods and the Wyx login web view. */
@RunWith(RobolectricTestRunner.class)
public class WeiboPluginTest {

	/**
	 * The login client consumes redirects that start with this scheme, and the rest of the URL
	 * selects success or cancel.
	 */
	private static final String SCHEME = "wyx" + WeiboPlugin.APP_KEY + "://";
	private BuddyRushActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(BuddyRushActivity.class).setup().get();
	}

	/** Asks for the login, and returns the dialog shown then (the last one if none). */
	private Dialog login() {
		activity.requestFriendListWeibo();
		ShadowLooper.idleMainLooper();
		// Because the result is compared by identity with an earlier dialog, the caller can tell
		// whether a new dialog was opened.
		return ShadowDialog.getLatestDialog();
	}

	/** Sends a redirect through the login web view's client, as the browser would. */
	private static boolean redirect(Dialog dialog, String url) {
		// The dialog's content frame holds one layout whose second child is the web view, so this
		// depends on the order in which the login dialog adds its views.
		ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		WebView view = (WebView) content.getChildAt(1);
		// A true result means the client took the URL itself instead of letting the web view load
		// it.
		boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		ShadowLooper.idleMainLooper();
		return handled;
	}

	private static List<String> sent() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			// Only session hand-offs are counted, and other messages sent to Unity are skipped.
			if (item.msg.startsWith("session.SetUserIdAndSessionKey")) {
				messages.add(item.msg);
			}
		}
		return messages;
	}

	@Test
	public void loginSendsUserIdAndSessionKeyAndStoredSessionSkipsDialog() {
		Dialog dialog = login();
		assertTrue(dialog.isShowing());
		assertTrue(redirect(dialog, SCHEME + "success?access_token=2.00abc_1234&expires_in=86400"));
		assertFalse(dialog.isShowing());
		// The expected message pairs 1234, the token's digits after its underscore, with the whole
		// token as the session key.
		String message = "session.SetUserIdAndSessionKey(1234/2.00abc_1234)";
		assertEquals(List.of(message), sent());

		activity = Robolectric.buildActivity(BuddyRushActivity.class).setup().get();
		// A new activity finds the stored session, so no new dialog opens and the same message is
		// sent again at once.
		assertSame(dialog, login());
		assertEquals(List.of(message, message), sent());
	}

	@Test
	public void logoutClearsSessionAndCancelSendsNothing() {
		// Logging in first gives logout a session to clear.
		redirect(login(), SCHEME + "success?access_token=tok_9");
		activity.requestLogoutWeibo();
		assertNull(Wyx.getInstance().getSessionKey());
		activity = Robolectric.buildActivity(BuddyRushActivity.class).setup().get();
		// The key is still null after a new activity starts, so logout also removes the stored
		// session.
		assertNull(Wyx.getInstance().getSessionKey());

		Dialog dialog = login();
		assertTrue(dialog.isShowing());
		// The cancel redirect is consumed and closes the dialog; the one message counted comes
		// from the earlier login, so cancel adds none.
		assertTrue(redirect(dialog, SCHEME + "cancle"));
		assertFalse(dialog.isShowing());
		assertEquals(1, sent().size());
	}
}
