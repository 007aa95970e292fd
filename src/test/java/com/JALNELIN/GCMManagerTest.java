/*
 * Robolectric tests of push registration and push messages. They call GCMManager, then run the
 * intent service the manifest resolves for each started intent. They check three things: what
 * reaches Unity through the log under UnityPlayer.TAG, what GCMRegistrar stores and which
 * activities start. Helpers build the push-service intents and drive the popup dialog's buttons.
 */
package com.JALNELIN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.normevan.BuddyRushR.BuddyRushActivity;
import com.unity3d.player.UnityPlayer;

@RunWith(RobolectricTestRunner.class)
public class GCMManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	// Android's part: runs the intent service that the manifest names for a started intent.
	private void runService(Intent intent) throws Exception {
		// resolveService returns null when no service matches, and the test then fails with a
		// NullPointerException.
		String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
		Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent)
				.create().handleIntent();
	}

	private Intent fromPushService(String action) {
		// setPackage aims the intent at this app, so resolution picks its own handler for the
		// given action, such as RECEIVE or REGISTRATION.
		return new Intent("com.google.android.c2dm.intent." + action).setPackage(app.getPackageName());
	}

	private void registerToken() throws Exception {
		GCMManager.prepareGCMService(app);
		GCMManager.registerToken(app);
		// registerToken only starts a service; the token exists only once that started intent has
		// been run here.
		runService(shadowOf(app).getNextStartedService());
	}

	@Test
	public void registerTokenAsksForOneOnlyWithoutToken() throws Exception {
		registerToken();
		String token = GCMRegistrar.getRegistrationId(app);
		assertFalse(token.isEmpty());
		assertEquals("session.RegistDeviceToken(" + token + ")",
				ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg);
		// A second call with a token already stored must start no service.
		GCMManager.registerToken(app);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(token, GCMManager.GetRegistrationId());
	}

	@Test
	public void unregisterTokenDropsIt() throws Exception {
		registerToken();
		GCMManager.unregisterToken(app);
		assertFalse(GCMRegistrar.isRegistered(app));
		// After unregistering, registering again starts a service anew, which shows the stored
		// token is gone.
		GCMManager.registerToken(app);
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void registrationErrorIsLoggedOnly() throws Exception {
		runService(fromPushService("REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("GCMIntentService").get(0).type);
		// An error reply must send no token to Unity.
		assertTrue(ShadowLog.getLogsForTag(UnityPlayer.TAG).isEmpty());
	}

	private GCMPopupDialogActivity push() throws Exception {
		runService(fromPushService("RECEIVE").putExtra("title", "Gift").putExtra("message", "A heart"));
		Intent started = shadowOf(app).getNextStartedActivity();
		// Exactly NEW_TASK is expected, since the popup is started from a service rather than from
		// an activity.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
		GCMPopupDialogActivity popup =
				Robolectric.buildActivity(GCMPopupDialogActivity.class, started).setup().get();
		assertEquals("Gift", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("A heart", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		return popup;
	}

	private void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper lets work posted by the click handler run before the assertions.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pushShowsPopupWhoseOkStartsTheGame() throws Exception {
		GCMPopupDialogActivity popup = push();
		click(AlertDialog.BUTTON_POSITIVE);
		Intent game = shadowOf(app).getNextStartedActivity();
		assertEquals(BuddyRushActivity.class.getName(), game.getComponent().getClassName());
		assertTrue(popup.isFinishing());
	}

	@Test
	public void popupCloseFinishesPopupAndGame() throws Exception {
		BuddyRushActivity game = Robolectric.buildActivity(BuddyRushActivity.class).setup().get();
		GCMPopupDialogActivity popup = push();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(popup.isFinishing());
		// The negative button must finish the game activity as well, not just the popup.
		assertTrue(game.isFinishing());
	}
}
