/*
 * Drives the talveren asdk UI plug-ins on a UnityPlayerActivity, reusing PlatformPluginsTest's
 * receiver, guid and answer() to read each single reply. Dialog plug-ins answer OnOpened with an
 * empty object when shown and OnClosed when closed, carrying the user's result, or an empty object
 * when dismissed; assertDismissCloses checks that dismiss path. Dashboard and notification-board
 * launches are checked through the alert message or started intent they leave behind. The widget
 * is checked through the status bar it adds to the content frame.
 */
package net.talveren.asdk.unity;

import static net.talveren.asdk.unity.PlatformPluginsTest.G;
import static net.talveren.asdk.unity.PlatformPluginsTest.GO;
import static net.talveren.asdk.unity.PlatformPluginsTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import net.talveren.asdk.api.ui.ShareDialog;
import net.talveren.asdk.api.ui.StatusBar;
import net.talveren.asdk.core.notifications.ui.NotificationBoardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UiPluginsTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	private static Dialog opened() {
		// The answer is checked before the dialog is read, so the plug-in must have logged
		// OnOpened once the looper idles.
		assertEquals("{}", answer("OnOpened").toString());
		return ShadowDialog.getLatestDialog();
	}

	private static void assertDismissCloses(Runnable show, Runnable dismiss) {
		show.run();
		Dialog dialog = opened();
		dismiss.run();
		// Dismissing closes the dialog and still answers OnClosed, but with an empty object
		// instead of a result.
		assertFalse(dialog.isShowing());
		assertEquals("{}", answer("OnClosed").toString());
	}

	@Test
	public void requestDialogAnswersOpenedThenClosedWithTheSentRequestAndDismissCloses() {
		RequestDialogPlugin plugin = RequestDialogPlugin.getInstance();
		plugin.show(GO, G, "{\"title\":\"Join\",\"body\":\"Come\",\"to_user_id\":[\"7\",\"8\"],\"list_type\":\"\"}");
		Dialog dialog = opened();
		assertEquals("Join", ((TextView) dialog.findViewById(android.R.id.text1)).getText().toString());
		((TextView) dialog.findViewById(android.R.id.edit)).setText("Come now");
		// The reply carries the edited body instead of the one passed in, lists title, body and
		// to_user_id in alphabetical key order, and drops the empty list_type.
		dialog.findViewById(android.R.id.button1).performClick();
		assertEquals("{\"body\":\"Come now\",\"title\":\"Join\",\"to_user_id\":[\"7\",\"8\"]}", answer("OnClosed").getAsString());
		// Null JSON still opens the dialog.
		assertDismissCloses(() -> plugin.show(GO, G, null), plugin::dismiss);
	}

	@Test
	public void shareDialogShowsTheSetImageAndClosesWithTheSharedMessage() {
		Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ShareDialogPlugin plugin = ShareDialogPlugin.getInstance();
		plugin.setImage(picture);
		plugin.show(GO, G, "{\"message\":\"Look\",\"hasCloseButton\":false,\"imageUrl\":\"u\"}");
		Dialog dialog = opened();
		// The bitmap given to setImage is shown as that same object, and hasCloseButton false
		// hides button2.
		assertSame(picture, ((BitmapDrawable) ((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable()).getBitmap());
		assertEquals(View.GONE, dialog.findViewById(android.R.id.button2).getVisibility());
		dialog.findViewById(android.R.id.button1).performClick();
		// The single imageUrl is reported under the 640, 240 and 75 keys, as a JSON string nested
		// in the reply.
		assertEquals("{\"image_urls\":\"{\\\"640\\\":\\\"u\\\",\\\"240\\\":\\\"u\\\",\\\"75\\\":\\\"u\\\"}\",\"message\":\"Look\"}",
				answer("OnClosed").getAsString());
		assertDismissCloses(() -> plugin.show(GO, G, "{\"hasCloseButton\":true}"), plugin::dismiss);
		assertDismissCloses(() -> plugin.show(GO, G, null), plugin::dismiss);
	}

	@Test
	public void dashboardLaunchesWithAndWithoutJson() {
		DashboardPlugin.getInstance().launch(2, "{\"app_id\":\"10\",\"leaderboard_id\":\"3\",\"extra_url\":\"\"}");
		idleMainLooper();
		// The dashboard shows its parameters as map text without the empty extra_url, and the page
		// number does not appear.
		assertEquals("{app_id=10, leaderboard_id=3}", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		DashboardPlugin.getInstance().launch(0, "");
		idleMainLooper();
		// An empty JSON string gives an empty map instead of failing.
		assertEquals("{}", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void notificationBoardLaunchesEachPageWithItsParams() {
		NotificationBoardPlugin board = NotificationBoardPlugin.getInstance();
		board.launchSnsList();
		// Each launch starts NotificationBoardActivity with page code and params extras, and the
		// SNS and app lists carry no params, the app list no page code either.
		assertBoard(3, "null");
		board.launchAppList();
		assertBoard(null, "null");
		board.launchPlatformAppMessageDetail("m1");
		assertBoard(6, "{info-key=m1}");
		board.launchPlatformAppRequestDetail("r1");
		assertBoard(5, "{info-key=r1}");
		board.launchSpecifiedInternalAction("");
		// An empty internal action still passes an empty map, and an external URL goes under url.
		assertBoard(1, "{}");
		board.launchSpecifiedExternalUrl("http://localhost/news");
		assertBoard(2, "{url=http://localhost/news}");
	}

	private void assertBoard(Integer pageCode, String params) {
		// getNextStartedActivity hands out intents in order and removes each one, so every check
		// reads the intent from the call just before it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(NotificationBoardActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(pageCode, intent.getSerializableExtra(NotificationBoardActivity.EXTRA_PAGE_CODE));
		assertEquals(params, String.valueOf(intent.getSerializableExtra(NotificationBoardActivity.EXTRA_PARAMS)));
	}

	@Test
	public void widgetShowsOneBarAtItsCornerWhoseCaptureButtonSharesTheScreen() {
		WidgetPlugin widget = WidgetPlugin.getInstance();
		// First argument 4 puts the bar at bottom right, and 0 below aligns it to the top.
		widget.show(4, false, true);
		idleMainLooper();
		// The widget's layout is added as the second child of the content frame.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
		assertEquals(RelativeLayout.TRUE, rules(layout)[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(RelativeLayout.TRUE, rules(layout)[RelativeLayout.ALIGN_PARENT_RIGHT]);
		widget.show(0, true, false);
		idleMainLooper();
		// Showing again reuses the layout and replaces the bar, so only one child remains.
		assertEquals(1, layout.getChildCount());
		assertEquals(RelativeLayout.TRUE, rules(layout)[RelativeLayout.ALIGN_PARENT_TOP]);

		((StatusBar) layout.getChildAt(0)).getChildAt(0).performClick();
		// The bar's first child opens a ShareDialog whose image is a screenshot as wide as the
		// decor view.
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share instanceof ShareDialog);
		Bitmap shot = ((BitmapDrawable) ((ImageView) share.findViewById(android.R.id.icon)).getDrawable()).getBitmap();
		assertEquals(activity.getWindow().getDecorView().getWidth(), shot.getWidth());

		widget.dismiss();
		// dismiss removes the bar from its layout at once, with no looper run needed.
		assertEquals(0, layout.getChildCount());
	}

	private static int[] rules(ViewGroup layout) {
		// The rules are indexed by RelativeLayout's verb constants, and TRUE marks an alignment
		// that is in effect.
		return ((RelativeLayout.LayoutParams) layout.getChildAt(0).getLayoutParams()).getRules();
	}
}
