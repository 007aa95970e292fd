package com.normevan.BRPlugins.Nate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.normevan.BRPlugins.PackageSelector;
import com.telrifen.android.sdk.util.WyxUtil;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Cyworld counterpart of FacebookPlugin: logs in through the Cyworld login page in a web
 * dialog, asks the Cyworld API for the user, the friends and profiles, and opens the payment page.
 * Answers go to Unity's "session" object under FacebookPlugin's names.
 */
public class NatePlugin {

	public static final String APP_ID = "YOUR_CYWORLD_APP_ID";
	/**
	 * The login page redirects here; showWebDialog stops at any URL that starts with it.
	 */
	public static final String CALLBACK_URL = "nateconnect://success";

	/**
	 * The system property that points the plugin at another Cyworld API server (login page,
	 * payment page and API share that base address); the real one is the default.
	 */
	public static final String API_URL_PROPERTY = "nate.api.url";
	public static final String API_URL = "https://openapi.nate.com";

	private static final String PREFS_NAME = "nate-session";
	private static final String TOKEN_KEY = "access_token";

	private Activity mActivity;
	private Handler mHandler;

	public NatePlugin(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
		// Every success, failure and login-error path of requestFriendList resets this flag to
		// false.
		mRequestFriendListStarted = false;
	}

	/**
	 * Guards requestFriendList against overlapping runs; every success, failure and login-error
	 * path resets it to false.
	 */
	boolean mRequestFriendListStarted;

	public void requestFriendList() {
		// A second call while a run is still in progress is dropped, not queued.
		if (!mRequestFriendListStarted) {
			mRequestFriendListStarted = true;
			mHandler.post(new Runnable() {
				public void run() {
					new AfterLoginRequestListener() {
						@Override
						protected void onLoginError(String msg) {
							loginError();
						}
						protected void onAfterLogin() {
							// ReadyToLoad is sent before the id request starts, not after it
							// answers.
							UnityPlayer.UnitySendMessage("session", "ReadyToLoad", "");
							// start runs the request on a new thread, so the listener's callbacks
							// and their UnitySendMessage calls run off the UI thread.
							new CheckIdRequestListener().start();
						}
					}.startRequest();
				}
			});
		}
	}

	public void requestUserProfile(final String userId) {
		mHandler.post(new Runnable() {
			public void run() {
				new AfterLoginRequestListener() {
					@Override
					protected void onLoginError(String msg) {
						UnityPlayer.UnitySendMessage("session", "ErrorCheckId", msg);
					}
					protected void onAfterLogin() {
						new GetUserProfile(userId).start();
					}
				}.startRequest();
			}
		});
	}

	/**
	 * Shows the dialog on mActivity, so it must run on the UI thread.
	 */
	private void loginError() {
		new AlertDialog.Builder(mActivity)
		.setTitle("Login Failed. Please try to login later.")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
		}})
		.show();
		// Reset only after the dialog is shown, so a call made meanwhile is still dropped.
		mRequestFriendListStarted = false;
	}

	/**
	 * Fetches the current user's id and name, reports the name, then chains into the friend list
	 * request.
	 */
	private class CheckIdRequestListener extends ApiRequestListener {

		public CheckIdRequestListener() {
			super("/v1/me");
		}

		@Override
		protected void onRequestSucceed(String response) throws JSONException {
			JSONObject json = new JSONObject(response);
			// SetMyName goes out before "id" is read. If "id" is missing, Unity gets SetMyName and
			// then ErrorCheckId.
			UnityPlayer.UnitySendMessage("session", "SetMyName", json.getString("name"));
			// run, not start: the friends request follows on this same thread.
			new GetFriendsRequestListener(json.getString("id")).run();
		}

		@Override
		protected void onRequestFailed(String msg) {
			mRequestFriendListStarted = false;
			UnityPlayer.UnitySendMessage("session", "ErrorCheckId", msg);
		}
	}

	/**
	 * Asks for friends who also use the app; the result goes to Unity as
	 * "myId,uid/name,uid/name...".
	 */
	private class GetFriendsRequestListener extends ApiRequestListener {

		private String mUserID;

		public GetFriendsRequestListener(String userID) {
			super("/v1/me/friends?app_users=1");
			mUserID = userID;
		}

		@Override
		protected void onRequestSucceed(String response) throws JSONException {
			JSONArray json = new JSONArray(response);
			// Example: id "42" and friends [{id "7", name "Ann"}] give "42,7/Ann". With no friends
			// the result is just "42". Ids and names are appended as they are, without escaping.
			StringBuilder friendsBuilder = new StringBuilder(mUserID);
			for (int i = 0; i < json.length(); i++) {
				JSONObject obj = json.getJSONObject(i);
				friendsBuilder.append("," + obj.getString("id") + "/" + obj.getString("name"));
			}
			mRequestFriendListStarted = false;
			UnityPlayer.UnitySendMessage("session", "SetFriends", friendsBuilder.toString());
		}

		@Override
		protected void onRequestFailed(String msg) {
			mRequestFriendListStarted = false;
			UnityPlayer.UnitySendMessage("session", "ErrorGetAppUsers", msg);
		}
	}

	/**
	 * Sends "id/name/pictureUrl" for the given user id.
	 */
	private class GetUserProfile extends ApiRequestListener {

		public GetUserProfile(String userId) {
			// Encoded so that an id containing "/" or "?" stays one path segment.
			super("/v1/users/" + Uri.encode(userId));
		}

		@Override
		protected void onRequestSucceed(String response) throws JSONException {
			JSONObject json = new JSONObject(response);
			UnityPlayer.UnitySendMessage("session", "SetSnsUserProfile", json.getString("id") + "/"
					+ json.getString("name") + "/" + json.getString("picture"));
		}

		@Override
		protected void onRequestFailed(String msg) {
			UnityPlayer.UnitySendMessage("session", "ErrorCheckId", msg);
		}
	}

	/**
	 * Clears the stored access token, so the next request shows the login page again.
	 */
	public void requestLogout() {
		// Only the token is removed. The next AfterLoginRequestListener sees no token and shows
		// the login page.
		mActivity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).edit().remove(TOKEN_KEY).commit();
	}

	/**
	 * Opens the payment page in the web dialog; its end redirect to settlingCallback sends
	 * didPayment, a cancel or an error sends ErrorPayment.
	 */
	public void requestPayment(final String type, final String itemId, final String itemName,
			final String itemPrice, final String itemThumbnail, final String passthrough,
			final String settlingCallback) {
		mHandler.post(new Runnable() {
			public void run() {
				new AfterLoginRequestListener() {
					@Override
					protected void onLoginError(String msg) {
						UnityPlayer.UnitySendMessage("session", "ErrorPayment", msg);
					}
					protected void onAfterLogin() {
						// Each value is encoded separately, so "&" or "=" inside a value cannot
						// start another parameter.
						String url = getApiUrl() + "/v1/payment?type=" + Uri.encode(type)
								+ "&item_id=" + Uri.encode(itemId) + "&item_name=" + Uri.encode(itemName)
								+ "&item_price=" + Uri.encode(itemPrice) + "&item_thumbnail=" + Uri.encode(itemThumbnail)
								+ "&passthrough=" + Uri.encode(passthrough) + "&settling_callback=" + Uri.encode(settlingCallback)
								+ "&access_token=" + Uri.encode(getAccessToken());
						// settlingCallback is both a query parameter and the URL at which the
						// dialog stops.
						showWebDialog(url, settlingCallback, new WebDialogListener() {
							public void onComplete(Bundle values) {
								UnityPlayer.UnitySendMessage("session", "didPayment", "");
							}
							public void onError(String msg) {
								UnityPlayer.UnitySendMessage("session", "ErrorPayment", msg);
							}
						});
					}
				}.startRequest();
			}
		});
	}

	/**
	 * The login runs in a web dialog, not in another activity, so it needs no activity results.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	private static String getApiUrl() {
		// Read on every call, so a change to the property applies to the next request.
		return System.getProperty(API_URL_PROPERTY, API_URL);
	}

	private String getAccessToken() {
		return mActivity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).getString(TOKEN_KEY, null);
	}

	private interface WebDialogListener {
		public void onComplete(Bundle values);
		public void onError(String msg);
	}

	/**
	 * Shows url in the nate_webview dialog until the page redirects to callbackUrl; a redirect
	 * carrying "error", a page error or a cancel ends in onError. Runs on the UI thread.
	 */
	private void showWebDialog(String url, final String callbackUrl, final WebDialogListener listener) {
		final Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(PackageSelector.instance.getNateWebviewLayoutId());
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				listener.onError("Action Canceled");
			}
		});
		WebView webView = dialog.findViewById(PackageSelector.instance.getOauthWebviewId());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A prefix match, so a callback URL followed by a query or fragment still counts.
				// Returning false lets the view load any other URL itself.
				if (!url.startsWith(callbackUrl)) {
					return false;
				}
				// Both shouldOverrideUrlLoading and onPageStarted can see the same redirect. This
				// check makes the listener hear the result only once.
				if (dialog.isShowing()) {
					dialog.dismiss();
					Bundle values = WyxUtil.getBrowseUrl(url);
					// An "error" key means failure even when other values are present.
					if (values.containsKey("error")) {
						listener.onError(values.getString("error"));
					} else {
						listener.onComplete(values);
					}
				}
				return true;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A redirect that the view follows by itself arrives here instead.
				if (shouldOverrideUrlLoading(view, url)) {
					// Keeps the view from loading the callback URL itself.
					view.stopLoading();
				}
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// An error that arrives after the dialog has closed is not reported.
				if (dialog.isShowing()) {
					dialog.dismiss();
					listener.onError(description);
				}
			}
		});
		dialog.show();
		webView.loadUrl(url);
	}

	/**
	 * Runs onAfterLogin at once when an access token is stored, otherwise shows the login page and
	 * runs it after a successful login; every failure and cancel ends in onLoginError.
	 */
	private abstract class AfterLoginRequestListener implements WebDialogListener {

		public void startRequest() {
			// Any stored token counts as logged in. An expired one is noticed only when the API
			// answers 401.
			if (getAccessToken() != null) {
				onAfterLogin();
			} else {
				showWebDialog(getApiUrl() + "/oauth/authorize?response_type=token&client_id=" + APP_ID
						+ "&redirect_uri=" + Uri.encode(CALLBACK_URL), CALLBACK_URL, this);
			}
		}

		public final void onComplete(Bundle values) {
			String token = values.getString(TOKEN_KEY);
			// A redirect without access_token ends in onLoginError, and nothing is stored.
			if (token == null) {
				onLoginError("No access token");
				return;
			}
			// Kept until requestLogout, so the next start needs no new login.
			mActivity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).edit().putString(TOKEN_KEY, token).commit();
			// Runs on the UI thread, from the WebViewClient.
			onAfterLogin();
		}

		public final void onError(String msg) {
			onLoginError(msg);
		}

		protected abstract void onLoginError(String msg);
		protected abstract void onAfterLogin();
	}

	/**
	 * Asks the Cyworld API for path with the stored access token on its own thread. A failed
	 * connection, an error status (with the answer's "error" as the message) or an answer that
	 * isn't the expected JSON ends in onRequestFailed. A 401 (expired or revoked token) also drops
	 * the stored token, so the next request shows the login page again.
	 */
	private abstract class ApiRequestListener extends Thread {

		private String mPath;

		public ApiRequestListener(String path) {
			mPath = path;
		}

		protected abstract void onRequestSucceed(String response) throws JSONException;
		protected abstract void onRequestFailed(String msg);

		@Override
		public void run() {
			try {
				// Example: "/v1/me/friends?app_users=1" gets "&access_token=…" appended, while
				// "/v1/me" gets "?access_token=…".
				String url = getApiUrl() + mPath + (mPath.contains("?") ? "&" : "?")
						+ "access_token=" + Uri.encode(getAccessToken());
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				int code = conn.getResponseCode();
				// For a status of 400 or more the body comes from getErrorStream, which can be
				// null; the response then stays "".
				InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
				String response = "";
				if (in != null) {
					// The "\A" delimiter makes the whole stream one token; an empty stream gives
					// "".
					Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
					response = scanner.hasNext() ? scanner.next() : "";
				}
				conn.disconnect();
				if (code >= 400) {
					// Drops the stored token before reporting, so the next request shows the login
					// page.
					if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
						requestLogout();
					}
					String msg = "HTTP " + code;
					try {
						// When the body is not JSON with an "error" string, the message stays like
						// "HTTP 500".
						msg = new JSONObject(response).getString("error");
					} catch (JSONException e) { }
					onRequestFailed(msg);
				} else {
					onRequestSucceed(response);
				}
			} catch (IOException e) {
				onRequestFailed(e.toString());
			} catch (JSONException e) {
				onRequestFailed(e.toString());
			}
		}
	}
}
