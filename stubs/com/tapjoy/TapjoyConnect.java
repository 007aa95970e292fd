package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Tapjoy ad SDK's connection. No ad server is reached: the banner is a plain
 * solid-colour view of the set size, at the set position, announced to the handler with a null
 * message; the user id, offer walls shown and actions completed are only recorded, so that a run
 * can see the calls arrive.
 */
public class TapjoyConnect {

	private static TapjoyConnect instance = null;
	private static Handler handler = null;

	private final Context context;
	private int bannerWidth = 0;
	private int bannerHeight = 0;
	private int bannerX = 0;
	private int bannerY = 0;
	private View bannerAdView = null;

	/** What reached the SDK. */
	public String userID = null;
	public int offersShown = 0;
	public final List<String> actionsCompleted = new ArrayList<String>();

	private TapjoyConnect(Context context) {
		this.context = context;
	}

	public static void requestTapjoyConnect(Context context, String appID, String secretKey) {
		instance = new TapjoyConnect(context);
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	/** The handler hears of a new or shown banner through a null message. */
	public static void setHandler(Handler bannerHandler) {
		handler = bannerHandler;
	}

	/** No points or callbacks are sent to Unity, so the object's name is not used. */
	public static void setHandlerClass(String className) {
	}

	/** Paid installs are not tracked here; actionComplete records each completed action. */
	public void enablePaidAppWithActionID(String actionID) {
	}

	public void setEarnedPointsNotifier() {
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void showOffers() {
		offersShown++;
	}

	public void actionComplete(String actionID) {
		actionsCompleted.add(actionID);
	}

	/** size is "width x height", e.g. TapjoyDisplayAdSize.TJC_AD_BANNERSIZE_640X100. */
	public void setBannerAdSize(String size) {
		String[] parts = size.split("x");
		bannerWidth = Integer.parseInt(parts[0]);
		bannerHeight = Integer.parseInt(parts[1]);
	}

	public void setBannerAdPosition(int x, int y) {
		bannerX = x;
		bannerY = y;
	}

	public int getBannerX() {
		return bannerX;
	}

	public int getBannerY() {
		return bannerY;
	}

	/** Makes a placeholder banner of the set size and shows it. */
	public void getDisplayAd() {
		bannerAdView = new View(context);
		bannerAdView.setBackgroundColor(0xFFFFA000);
		bannerAdView.setLayoutParams(new ViewGroup.LayoutParams(bannerWidth, bannerHeight));
		showBannerAd();
	}

	public View getBannerAdView() {
		return bannerAdView;
	}

	public void showBannerAd() {
		if (handler != null && bannerAdView != null)
			handler.handleMessage(null);
	}
}
