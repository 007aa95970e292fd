import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import com.normevan.BuddyRushR.BuddyRushActivity;
import com.unity3d.player.UnityPlayer;

/**
 * The start (mvn -q -Pstart test): Android, here Robolectric, launches the game activity, then
 * Unity's part calls a few of its public methods by name. Prints what reached UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		BuddyRushActivity activity = Robolectric.buildActivity(BuddyRushActivity.class).setup().get();
		System.out.println("getSystemInfo: " + call(activity, "getSystemInfo"));
		call(activity, "callButtonPressed");
		call(activity, "initializeTapjoy");
		call(activity, "loadDisplayAd");
		call(activity, "requestPurchase", "gem_pack", "player1");
		call(activity, "loadUrl", "about:blank");
		ShadowLooper.idleMainLooper();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			System.out.println("UnitySendMessage: " + item.msg);
		}
	}

	private static Object call(Object target, String name, String... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method method = target.getClass().getMethod(name, types);
		Object result = method.invoke(target, (Object[]) args);
		ShadowLooper.idleMainLooper();
		return result;
	}
}
