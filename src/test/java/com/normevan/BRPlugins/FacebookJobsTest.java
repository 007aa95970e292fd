/*
 * Robolectric tests that drive the game activity's Facebook requests against the in-memory graph
 * of AsyncFacebookRunner, seeded before each test with the user, a friend and a friends list. Each
 * test calls a request method and accepts the login dialog where one appears. It then waits for
 * the matching session message in the log under UnityPlayer.TAG. Replies come from other threads,
 * so the waits poll the main looper repeatedly instead of idling it once.
 */
package com.normevan.BRPlugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.facebook.android.AsyncFacebookRunner;
import com.normevan.BuddyRushR.BuddyRushActivity;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Facebook's jobs through the game activity, against the stand-in's in-memory graph. */
@RunWith(RobolectricTestRunner.class)
public class FacebookJobsTest {

	private BuddyRushCommonActivity activity;

	@Before
	public void setUp() throws Exception {
		// The graph is static, so clearing first keeps entries written by an earlier test, such as
		// me/feed, from leaking in.
		AsyncFacebookRunner.graph.clear();
		AsyncFacebookRunner.graph.put("me", new JSONObject("{'id':'1','name':'Me'}"));
		AsyncFacebookRunner.graph.put("2", new JSONObject("{'id':'2','name':'Ann'}"));
		// Ann is marked installed and Bob is not; the expected SetFriends(1,2/Ann) lists only Ann.
		AsyncFacebookRunner.graph.put("me/friends", new JSONObject(
				"{'data':[{'id':'2','name':'Ann','installed':true},{'id':'3','name':'Bob'}]}"));
		activity = Robolectric.buildActivity(BuddyRushActivity.class).setup().get();
	}

	/** Runs the main looper until the condition holds, while the runner answers on its threads. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// At most 500 rounds of 10 ms, about five seconds, before failing.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	private static void awaitUnity(final String message) throws Exception {
		// Matches by prefix, so callers can give just the start of a message.
		await(() -> ShadowLog.getLogsForTag(UnityPlayer.TAG).stream()
				.anyMatch(item -> item.msg.startsWith("session." + message)));
	}

	private static AlertDialog loginDialog() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void logIn() {
		loginDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void friendListLogsInThenSendsMyNameAndAppFriends() throws Exception {
		activity.requestFriendList();
		logIn();
		awaitUnity("ReadyToLoad()");
		awaitUnity("SetMyName(Me)");
		awaitUnity("SetFriends(1,2/Ann)");

		// With no friends entry the list holds the user's own id alone: SetFriends(1).
		AsyncFacebookRunner.graph.remove("me/friends");
		activity.requestFriendList();
		awaitUnity("SetFriends(1)");
	}

	@Test
	public void profileAccountSyncPublishAndLogout() throws Exception {
		activity.requestUserProfile("2");
		awaitUnity("SetSnsUserProfile(2/Ann/http://graph.facebook.com/2/picture)");
		activity.requestAccountSync();
		logIn();
		awaitUnity("SetSnsIDForAccountSync(1/Me)");
		activity.requestPublish("caption", "description", "hello", null);
		awaitUnity("didPublish()");
		JSONObject post = AsyncFacebookRunner.graph.get("me/feed").getJSONArray("data").getJSONObject(0);
		assertEquals("hello", post.getString("message"));
		// The request passed null for its last argument, yet the post still carries this fixed
		// picture address.
		assertEquals("http://cfile6.uf.tistory.com/image/1856F6334CB6BDFA19A03A", post.getString("picture"));

		activity.requestLogout();
		// Logout empties the stored session on another thread, hence the wait; the next friend
		// request must show a login dialog again.
		await(() -> activity.getSharedPreferences("facebook-session", 0).getAll().isEmpty());
		activity.requestFriendList();
		loginDialog();
	}

	@Test
	public void errorBodyIsRetriedThreeTimesThenErrorCheckId() throws Exception {
		AsyncFacebookRunner.graph.remove("me");
		activity.requestFriendList();
		logIn();
		awaitUnity("ErrorCheckId(com.facebook.android.FacebookError: GraphMethodException");
		// One log line per attempt under FacebookTest: three tries before ErrorCheckId is sent.
		assertEquals(3, ShadowLog.getLogsForTag("FacebookTest").size());
	}

	@Test
	public void meWithoutIdSendsOnlyErrorCheckIdForFriendListAndAccountSync() throws Exception {
		AsyncFacebookRunner.graph.put("me", new JSONObject("{'name':'Me'}"));
		// Clears the TapjoyCallback logged when setUp built the activity, so the exact list below
		// holds only these requests' messages.
		ShadowLog.clear();
		activity.requestFriendList();
		logIn();
		awaitUnity("ErrorCheckId(org.json.JSONException");
		activity.requestAccountSync();
		// Account sync adds only one more ErrorCheckId and no second ReadyToLoad, giving three
		// messages.
		await(() -> ShadowLog.getLogsForTag(UnityPlayer.TAG).size() == 3);
		String error = "session.ErrorCheckId(org.json.JSONException: No value for id)";
		assertEquals(List.of("session.ReadyToLoad()", error, error), ShadowLog.getLogsForTag(UnityPlayer.TAG)
				.stream().map(item -> item.msg).collect(Collectors.toList()));
	}

	@Test
	public void cancelledLoginShowsLoginFailedAndALaterRequestStartsAgain() throws Exception {
		activity.requestFriendList();
		Dialog login = loginDialog();
		login.findViewById(android.R.id.closeButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Login Failed. Please try to login later.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		activity.requestFriendList();
		// A request after a cancelled login builds a fresh login dialog instead of reusing the old
		// one.
		assertNotSame(login, loginDialog());
	}

	@Test
	public void sessionIsRestoredWhenTheActivityIsCreatedAgain() throws Exception {
		activity.requestAccountSync();
		logIn();
		awaitUnity("SetSnsIDForAccountSync(1/Me)");
		Dialog login = ShadowDialog.getLatestDialog();

		// A new activity instance must restore the saved session, so no new login dialog appears.
		activity = Robolectric.buildActivity(BuddyRushActivity.class).setup().get();
		activity.requestFriendList();
		awaitUnity("SetFriends(1,2/Ann)");
		assertSame(login, ShadowDialog.getLatestDialog());
	}

	@Test
	public void activityResultReachesFacebookOnceUsed() throws Exception {
		activity.requestFriendList();
		Dialog login = loginDialog();
		// The request code -1 and the token extra go straight to the activity, which must pass
		// them to Facebook and close the login dialog without a button press.
		activity.onActivityResult(-1, Activity.RESULT_OK, new Intent().putExtra("access_token", "token"));
		awaitUnity("SetFriends(1,2/Ann)");
		assertFalse(login.isShowing());
	}
}
