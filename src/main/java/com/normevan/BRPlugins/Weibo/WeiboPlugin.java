/*
 * Wraps the Wyx SDK for Weibo login. The constructor sets up the SDK singleton with the app key,
 * secret and pay id. requestUserIdAndSessionKey posts the login web view to the given handler, and
 * mLoginHandler, on the main looper, sends "userId/sessionKey" to Unity's "session" object after a
 * successful login.
 */
package com.normevan.BRPlugins.Weibo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telrifen.android.sdk.Wyx;
import com.unity3d.player.UnityPlayer;

public class WeiboPlugin {

	public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	public static final String APP_SECRET = "YOUR_WEIBO_APP_SECRET";
	public static final String PAY_ID = "YOUR_WEIBO_PAY_ID";

	private Activity mActivity;
	private Handler mHandler;
	private Wyx mWyx;

	/**
	 * Receives the login result of the Wyx login web view; msg.what == 1 means logged in.
	 */
	private final Handler mLoginHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Any other value of what sends nothing to Unity.
			if (msg.what == 1) {
				UnityPlayer.UnitySendMessage("session", "SetUserIdAndSessionKey",
						mWyx.getCurrentUserId() + "/" + mWyx.getSessionKey());
			}
		}
	};

	public WeiboPlugin(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;

		mWyx = Wyx.getInstance();
		mWyx.init(mActivity, APP_KEY, APP_SECRET, PAY_ID);
	}

	public void requestUserIdAndSessionKey() {
		// The web view opens on the handler's thread, not the caller's.
		mHandler.post(new Runnable() {
			public void run() {
				mWyx.openLoginWebView(mLoginHandler);
			}
		});
	}

	public void requestLogout() {
		mWyx.clearSessionKey();
	}
}
