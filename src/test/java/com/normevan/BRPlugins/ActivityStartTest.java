/*
 * Robolectric tests of the game activity's lifecycle and helper hooks. Unity messages are read
 * back from the log under UnityPlayer.TAG, and PackageSelector's resource lookups are compared
 * with the generated R ids. The web overlay added by loadUrl is found as the last child of the
 * content view and closed in two ways.
 */
package com.normevan.BRPlugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.braratra.UnityWebView;
import com.normevan.BuddyRushR.BuddyRushActivity;
import com.normevan.BuddyRushR.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {

	private static int tapjoyCallbacks() {
		int count = 0;
		// Counts rather than finds, so a callback repeated within one start would show up as an
		// extra count.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
			if (item.msg.equals("session.TapjoyCallback()")) count++;
		return count;
	}

	@Test
	public void everyStartSendsTapjoyCallback() {
		ActivityController<BuddyRushActivity> controller = Robolectric.buildActivity(BuddyRushActivity.class).setup();
		assertEquals(1, tapjoyCallbacks());
		assertEquals(Build.FINGERPRINT, controller.get().getSystemInfo());
		controller.get().callButtonPressed();
		assertEquals("Call button is pressed.", ShadowLog.getLogsForTag("Unity").get(0).msg);
		// Stopping and restarting the same instance must send a second callback, tying the message
		// to each start and not only to creation.
		controller.stop().restart();
		assertEquals(2, tapjoyCallbacks());
	}

	@Test
	public void packageSelectorFindsTheGamePackage() {
		PackageSelector selector = PackageSelector.instance;
		assertSame(BuddyRushActivity.class, selector.getActivityClass());
		assertEquals(R.layout.nate_webview, selector.getNateWebviewLayoutId());
		assertEquals(R.id.oauth_login_webview, selector.getOauthWebviewId());
		assertEquals(R.drawable.facebook_icon, selector.getFacebookIconId());
		assertEquals(R.drawable.close, selector.getFacebookCloseId());
	}

	private static UnityWebView.WebViewLayout openOverlay(BuddyRushActivity activity) {
		activity.loadUrl("http://localhost/news");
		// Idles so anything loadUrl posted to the main looper has run before the view tree is
		// inspected.
		ShadowLooper.idleMainLooper();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Relies on the overlay being appended last to the content view.
		UnityWebView.WebViewLayout layout = (UnityWebView.WebViewLayout) content.getChildAt(content.getChildCount() - 1);
		assertEquals(View.VISIBLE, layout.getVisibility());
		assertEquals("http://localhost/news", shadowOf((android.webkit.WebView) layout.getChildAt(0)).getLastLoadedUrl());
		return layout;
	}

	@Test
	public void webOverlayClosesByButtonAndByBack() {
		BuddyRushActivity activity = Robolectric.buildActivity(BuddyRushActivity.class).setup().get();
		UnityWebView.WebViewLayout layout = openOverlay(activity);
		// Child 1 is taken as the close button and child 0 as the WebView; closing must empty the
		// layout, so a second open builds both again.
		layout.getChildAt(1).performClick();
		assertEquals(View.GONE, layout.getVisibility());
		assertEquals(0, layout.getChildCount());

		layout = openOverlay(activity);
		// Back is dispatched to the layout itself, not to the activity.
		layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, layout.getVisibility());
		assertEquals(0, layout.getChildCount());
	}
}
