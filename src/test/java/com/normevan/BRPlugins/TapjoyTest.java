/*
 * Drives the Tapjoy hooks of BuddyRushActivity under Robolectric and checks what reaches the
 * TapjoyConnect singleton once the main looper has run. Each test builds a fresh activity;
 * initialized() calls initializeTapjoy, drains the looper so posted work runs, and returns the
 * shared instance. The tests cover the warnings logged before initialization, where the banner is
 * placed and how it hides and shows, and whether the user id and offers reach the SDK.
 */
package com.normevan.BRPlugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import com.normevan.BuddyRushR.BuddyRushActivity;
import com.tapjoy.TapjoyConnect;

/** Tapjoy through the activity's public methods, on a screen 480 pixels wide. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class TapjoyTest {

	private BuddyRushActivity activity;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so its content view exists
		// before any test calls into it.
		activity = Robolectric.buildActivity(BuddyRushActivity.class).setup().get();
	}

	private TapjoyConnect initialized() {
		activity.initializeTapjoy();
		// Work from initializeTapjoy is posted to the main thread, so the looper must idle before
		// the instance is read.
		ShadowLooper.idleMainLooper();
		return TapjoyConnect.getTapjoyConnectInstance();
	}

	@Test
	public void beforeInitializeTapjoyEachMethodOnlyWarnsAndCompletePPAReportsOnce() {
		activity.setUserId("player1");
		activity.moveDisplayAd(1, 2);
		activity.loadDisplayAd();
		activity.showDisplayAd();
		activity.hideDisplayAd();
		activity.showOffer();
		activity.completePPA();
		ShadowLooper.idleMainLooper();
		int warnings = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			if (item.msg.equals("Tapjoy is not initialized.")) warnings++;
		// Seven calls were made before initialization and each logs one warning under the Unity
		// tag, completePPA included.
		assertEquals(7, warnings);

		TapjoyConnect tapjoy = initialized();
		// Two calls in a row and a third after the looper idles still leave one recorded action,
		// so completePPA is reported once after initialization.
		activity.completePPA();
		activity.completePPA();
		ShadowLooper.idleMainLooper();
		activity.completePPA();
		ShadowLooper.idleMainLooper();
		assertEquals(1, tapjoy.actionsCompleted.size());
	}

	@Test
	public void bannerIsScaledToTheScreenAtItsPositionAndHidesAndShows() {
		TapjoyConnect tapjoy = initialized();
		activity.moveDisplayAd(10, 20);
		activity.loadDisplayAd();
		ShadowLooper.idleMainLooper();
		View banner = tapjoy.getBannerAdView();
		// On the 480-pixel-wide mdpi screen set by @Config, the banner is expected to be exactly
		// 480 wide and 75 high.
		assertEquals(480, banner.getLayoutParams().width);
		assertEquals(75, banner.getLayoutParams().height);
		ViewGroup layout = (ViewGroup) banner.getParent();
		// The banner sits in its own layout, which is added straight to the activity's content
		// frame; the moveDisplayAd offsets appear as that layout's padding.
		assertSame(activity.findViewById(android.R.id.content), layout.getParent());
		assertEquals(10, layout.getPaddingLeft());
		assertEquals(20, layout.getPaddingTop());

		activity.hideDisplayAd();
		ShadowLooper.idleMainLooper();
		// Hiding detaches the banner from its layout rather than changing its visibility, so its
		// parent becomes null.
		assertEquals(0, layout.getChildCount());
		assertNull(banner.getParent());

		activity.showDisplayAd();
		ShadowLooper.idleMainLooper();
		// Showing attaches the same banner view again to a layout under the content frame.
		assertSame(activity.findViewById(android.R.id.content), banner.getParent().getParent());
	}

	@Test
	public void setUserIdAndShowOfferReachTheSdkAndInitializeTapjoyRunsOnce() {
		TapjoyConnect tapjoy = initialized();
		// A second initializeTapjoy gives back the same instance, so the SDK connection is not
		// replaced.
		assertSame(tapjoy, initialized());
		activity.setUserId("player1");
		activity.showOffer();
		ShadowLooper.idleMainLooper();
		assertEquals("player1", tapjoy.userID);
		assertEquals(1, tapjoy.offersShown);
	}
}
