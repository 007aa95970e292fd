import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import com.android.vending.billing.MarketBillingService;
import com.normevan.BuddyRushR.BuddyRushActivity;
import com.normevan.billing.BillingService;
import com.normevan.billing.Consts;
import com.unity3d.player.UnityPlayer;

/**
 * The start (mvn -q -Pstart test): Android, here Robolectric, has the market's billing service
 * (the stand-in) and launches the game activity, then Unity's part calls a few of its public
 * methods by name. Prints what reached UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void start() throws Exception {
		// Makes BillingService's bind, which uses this same action and package, reach
		// MarketBillingService's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
				new ComponentName(Consts.MARKET_PACKAGE, MarketBillingService.class.getName()),
				Robolectric.setupService(MarketBillingService.class).onBind(null));
		BuddyRushActivity activity = Robolectric.buildActivity(BuddyRushActivity.class).setup().get();
		System.out.println("getSystemInfo: " + call(activity, "getSystemInfo"));
		call(activity, "callButtonPressed");
		call(activity, "initializeTapjoy");
		call(activity, "loadDisplayAd");
		call(activity, "requestPurchase", "gem_pack", "player1");
		call(activity, "loadUrl", "about:blank");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			System.out.println("UnitySendMessage: " + item.msg);
		}
	}

	/** Calls a public method by name as Unity does, then lets the main thread and started services run. */
	private Object call(Object target, String name, String... args) throws Exception {
		// Unity passes only Strings, so the method is looked up by that many String parameters;
		// with any other parameter types getMethod throws NoSuchMethodException.
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method method = target.getClass().getMethod(name, types);
		Object result = method.invoke(target, (Object[]) args);
		ShadowLooper.idleMainLooper();
		// Services started during the call, such as the ones BillingReceiver starts, run one at a
		// time with an idle after each. The loop ends only when none is left, so their answers are
		// logged before the next call.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			Robolectric.buildService(BillingService.class, intent).create().startCommand(0, 1);
			ShadowLooper.idleMainLooper();
		}
		return result;
	}
}
