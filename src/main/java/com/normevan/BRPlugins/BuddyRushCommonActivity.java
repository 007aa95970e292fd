/*
 * Unity activity that links game script calls to native services and sends results back through
 * UnityPlayer.UnitySendMessage to the "session" object. onCreate must run first, because it
 * creates the main-thread Handler, the Facebook, Nate and Weibo plugins and the billing service
 * used by every other method. Most Unity-called methods post their work to that Handler, so plugin
 * and UI work runs on the main thread. Google billing results flow from BillingService through the
 * inner PurchaseObserver into Unity messages. Tapjoy banner views are built by updateResultsInUi
 * and removed by removeBannerAd, both through the Handler installed in initializeTapjoy.
 */
package com.normevan.BRPlugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.normevan.BRPlugins.FacebookPlugin.FacebookPlugin;
import com.normevan.BRPlugins.Nate.NatePlugin;
import com.normevan.BRPlugins.Weibo.WeiboPlugin;
import com.normevan.billing.BillingService;
import com.normevan.billing.Consts;
import com.normevan.billing.PurchaseObserver;
import com.normevan.billing.ResponseHandler;
import com.normevan.billing.Security;
import com.normevan.billing.util.Base64;
import com.normevan.billing.util.Base64DecoderException;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdSize;
import com.tapjoy.TapjoyLog;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.braratra.UnityWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuddyRushCommonActivity extends UnityPlayerActivity {

	private static final String TAG = "BuddyRushAndroid";
	/**
	 * Set to the current instance in onCreate so code outside this activity can reach it; it is
	 * not reset here.
	 */
	public static Activity mActivity = null;

	// Handlers
	private Handler mHandler = null;

	// For sns plugin
	private FacebookPlugin mFacebookPlugin = null;
	private NatePlugin mNatePlugin = null;
	private WeiboPlugin mWeiboPlugin = null;

	// SNS plugin use flag
	private boolean mFacebookPluginUsed = false;
	/**
	 * Raised by any Cyworld request; onActivityResult sends results to the Nate plugin only when
	 * the Facebook flag is not also set.
	 */
	private boolean mNatePluginUsed = false;

	// Tapjoy
	private boolean mTapjoyInitialized = false;
	private TapjoyConnect mTapjoyInstance = null;
	/**
	 * Makes completePPA report the action to Tapjoy at most once per activity instance.
	 */
	private boolean mTapjoyPPACompleted = false;
	private static final String BANNER_SIZE_STRING = TapjoyDisplayAdSize.TJC_AD_BANNERSIZE_640X100;
	/**
	 * Set when a banner is added or shown and cleared only by hideDisplayAd, which empties the
	 * layout only while this is true.
	 */
	private boolean mBannerIsVisible = false;
	private View mTapjoyBannerView = null;
	/**
	 * Recreated on each updateResultsInUi call; hideDisplayAd and removeBannerAd empty it but keep
	 * the object.
	 */
	private LinearLayout mTapjoyLayout = null; // tapjoy int adview container.

	// Google in-app
	private boolean mInAppBillingSupported = false;
	/**
	 * Created in onCreate and registered with ResponseHandler while the activity is started, so
	 * billing callbacks reach this activity.
	 */
	private BuddyRushPurchaseObserver mBuddyRushPurchaseObserver = null;
	private BillingService mBillingService = null;

	// =================================================================================
	// Activity override methods
	// =================================================================================

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;
		// A Handler created in onCreate is bound to the main thread, so every runnable posted by
		// the Unity-called methods runs on the UI thread.
		mHandler = new Handler();
		mFacebookPlugin = new FacebookPlugin(this, mHandler);
		mNatePlugin = new NatePlugin(this, mHandler);
		mWeiboPlugin = new WeiboPlugin(this, mHandler);

		// for google in-app billing
		mBuddyRushPurchaseObserver = new BuddyRushPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		// The observer is registered before checkBillingSupported so its onBillingSupported
		// callback can set mInAppBillingSupported; until then purchases are refused.
		ResponseHandler.register(mBuddyRushPurchaseObserver);
		mBillingService.checkBillingSupported();
	}

	@Override
	protected final void onStart() {
		super.onStart();
		// Sends an empty TapjoyCallback to Unity on every start, including returns from the
		// background.
		UnityPlayer.UnitySendMessage("session", "TapjoyCallback", "");
		// Registers again on each start because onStop unregisters; billing callbacks arrive only
		// while the activity is started.
		ResponseHandler.register(mBuddyRushPurchaseObserver);
	}

	@Override
	protected final void onStop() {
		super.onStop();
		ResponseHandler.unregister(mBuddyRushPurchaseObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the billing service connection opened through setContext and
		// checkBillingSupported.
		mBillingService.unbind();
	}

	// =================================================================================
	// Public Methods
	// =================================================================================

	// cellular device ID
	private String getCellularDeviceId() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns the telephony device id, which needs the phone-state permission; nothing in this
		// class calls this method.
		return telephonyManager.getDeviceId();
	}

	// configuration
	@SuppressWarnings("unused")
	private String getConfigurationLanguage() {
		// Returns the locale's language code, such as "en" for an English locale.
		return this.getResources().getConfiguration().locale.getLanguage();
	}

	public void callButtonPressed() {
		Log.i("Unity", "Call button is pressed.");
	}

	// for google in-app billing
	public void requestPurchase(final String productId, final String userID) {
		// Runs on the main thread; a missing billing support and a refused request both report the
		// same PurchaseFailed message, and later results come through onRequestPurchaseResponse.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mInAppBillingSupported) {
					UnityPlayer.UnitySendMessage("session", "PurchaseFailed", "");
					return;
				}

				if (!mBillingService.requestPurchase(productId, userID))
					UnityPlayer.UnitySendMessage("session", "PurchaseFailed", "");
			}
		});
	}

	/**
	 * Takes a Base64 JSON object such as {"nonce":42,"notify_ids":["a","b"]}, clears nonce 42
	 * through Security and asks BillingService to confirm notifications "a" and "b".
	 */
	public void verifyFinished(String paramBase64) {
		String paramStr;
		try {
			// Decodes the bytes with the platform default charset.
			paramStr = new String(Base64.decode(paramBase64));
		} catch (Base64DecoderException e) {
			// Bad Base64 is dropped quietly; Unity gets no failure message.
			return;
		}

		long nonce;
		String[] notifyIds;
		try {
			JSONObject param = new JSONObject(paramStr);
			// A missing or non-numeric "nonce" or "notify_ids" throws JSONException and the method
			// returns with nothing confirmed.
			nonce = param.getLong("nonce");
			JSONArray jsonNotifyIds = param.getJSONArray("notify_ids");
			int idListLength = jsonNotifyIds.length();
			// The array has exactly as many slots as the JSON list, so an empty list gives an
			// empty array of ids.
			notifyIds = new String[idListLength];
			for (int i = 0; i < idListLength; ++i) {
				notifyIds[i] = jsonNotifyIds.getString(i);
			}
		} catch (JSONException e) {
			return;
		}

		// The nonce is removed before the confirmation is started.
		Security.removeNonce(nonce);
		Intent intent = new Intent("com.example.dungeons.CONFIRM_NOTIFICATION");
		// setClass makes the intent explicit, so it reaches BillingService whatever its action
		// string is.
		intent.setClass(this, BillingService.class);
		intent.putExtra("notification_id", notifyIds);
		startService(intent);
	}

	// Tapjoy

	// Initialize Tapjoy

	public void initializeTapjoy() {
		// Runs on the main thread; a second call only logs a warning, so the connection and
		// handler are set up once per activity instance.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mTapjoyInitialized) {
					Log.w("UnityTest", "Tapjoy is already initialized.");
				} else {
					// disable Tapjoy logging.
					TapjoyLog.enableLogging(false);
					// initialize Tapjoy connection.
					TapjoyConnect.requestTapjoyConnect(
							BuddyRushCommonActivity.this,
							"YOUR_TAPJOY_APP_ID",
							"GET_SECRET_KEY_FROM_APP_DASHBOARD");

					// GET INSTANCE
					mTapjoyInstance = TapjoyConnect.getTapjoyConnectInstance();

					// Enable Paid Per Action
					mTapjoyInstance
							.enablePaidAppWithActionID("YOUR_TAPJOY_PPA_ACTION_ID");

					// Set Banner ad size
					mTapjoyInstance.setBannerAdSize(BANNER_SIZE_STRING);

					// Set earned points Notifier.
					mTapjoyInstance.setEarnedPointsNotifier();

					// Create and set handler class.
					Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// A non-null message posts removeBannerAd; otherwise mUpdateResults
							// builds and adds the banner view.
							if (msg != null) {
								post(removeBannerAd); // remove banner.
							} else {
								post(mUpdateResults);
							}
						}
					};

					// set handler class.
					TapjoyConnect.setHandler(handler);
					// Names the Unity "session" object as the target of Tapjoy's own callbacks.
					TapjoyConnect.setHandlerClass("session");

					// Set last, so the other Tapjoy methods stay no-ops until every setup call
					// above has run.
					mTapjoyInitialized = true;
				}
			}
		});
	}

	// Adds the Tapjoy banner view to the window, scaled down to the screen width if needed.
	private void updateResultsInUi() {
		try {
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// getWidth and getHeight on Display are deprecated but still give the screen size in
			// pixels.
			int screenWidth = windowManager.getDefaultDisplay().getWidth(); // device
																	// screen
																	// width
			int screenHeight = windowManager.getDefaultDisplay().getHeight(); // device
																	// screen
																	// height

			mTapjoyBannerView = TapjoyConnect.getTapjoyConnectInstance()
					.getBannerAdView();
			// With no banner view available yet, nothing in the window changes and the visibility
			// flag is left as it was.
			if (mTapjoyBannerView != null) {
				int ad_width = mTapjoyBannerView.getLayoutParams().width;
				int ad_height = mTapjoyBannerView.getLayoutParams().height;

				// The banner is scaled only when it is wider than the screen, keeping its aspect
				// ratio with integer division: a 640x100 ad on a 480-pixel screen becomes 480 x
				// (480*100/640) = 480 x 75.
				if (screenWidth < ad_width) {
					ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
							screenWidth, screenWidth * ad_height / ad_width);
					mTapjoyBannerView.setLayoutParams(layout);
				}

				// remove old instance;
				if (mTapjoyLayout != null)
					mTapjoyLayout.removeAllViews();

				// A fresh full-screen layout is made on each update; the earlier one was emptied
				// just above, so the banner view has no other parent.
				mTapjoyLayout = new LinearLayout(this); // create new instance.
				mTapjoyLayout.setLayoutParams(new ViewGroup.LayoutParams(
						screenWidth, screenHeight));
				// Top and left padding place the banner at the x and y that Tapjoy reports, inside
				// a full-screen container.
				mTapjoyLayout.setPadding(TapjoyConnect.getTapjoyConnectInstance().getBannerX(), 
						TapjoyConnect.getTapjoyConnectInstance().getBannerY(), 0, 0);
				mTapjoyLayout.addView(mTapjoyBannerView);

				// addContentView lays the container over the Unity view instead of replacing it.
				this.getWindow().addContentView(
						mTapjoyLayout,
						new ViewGroup.LayoutParams(screenWidth, screenHeight));

				mBannerIsVisible = true;
			}
		} catch (Exception e) {
			// Any failure while building the banner is only logged, so a broken ad never stops the
			// game.
			Log.e("TapjoyPluginActivity",
					"exception adding banner: " + e.toString());
		}
	}

	@SuppressWarnings("unused")
	public void setUserId(final String userId) {
		// Like the other Tapjoy methods below, this posts to the main thread and does nothing but
		// log while Tapjoy is not initialized.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mTapjoyInitialized) {
					Log.w("Unity", "Tapjoy is not initialized.");
				} else {
					mTapjoyInstance.setUserID(userId);
				}
			}
		});
	}

	@SuppressWarnings("unused")
	public void moveDisplayAd(final int x, final int y) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mTapjoyInitialized) {
					Log.w("Unity", "Tapjoy is not initialized.");
				} else {
					// Passes the new position to Tapjoy; this method does not move any view
					// itself.
					mTapjoyInstance.setBannerAdPosition(x, y);
				}
			}
		});
	}

	@SuppressWarnings("unused")
	public void loadDisplayAd() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mTapjoyInitialized) {
					Log.w("Unity", "Tapjoy is not initialized.");
				} else {
					// Asks Tapjoy for a display ad; this method adds no view by itself.
					mTapjoyInstance.getDisplayAd();
				}
			}
		});
	}

	@SuppressWarnings("unused")
	public void showDisplayAd() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mTapjoyInitialized) {
					Log.w("Unity", "Tapjoy is not initialized.");
				} else {
					mTapjoyInstance.showBannerAd();
					// The flag is set so a later hideDisplayAd will empty the layout.
					mBannerIsVisible = true;
				}
			}
		});
	}

	@SuppressWarnings("unused")
	public void hideDisplayAd() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mTapjoyInitialized) {
					Log.w("Unity", "Tapjoy is not initialized.");
				} else {
					if (mBannerIsVisible) {
						// Only the views are removed; the empty container stays in the window and
						// is replaced on the next update.
						if (mTapjoyLayout != null)
							mTapjoyLayout.removeAllViews();
						
						mBannerIsVisible = false;
					}
				}
			}
		});
	}

	@SuppressWarnings("unused")
	public void showOffer() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mTapjoyInitialized) {
					Log.w("Unity", "Tapjoy is not initialized.");
				} else {
					mTapjoyInstance.showOffers();
				}
			}
		});
	}

	@SuppressWarnings("unused")
	public void completePPA() {
		// The outer check avoids posting once the action is done; the inner one below stops a
		// second report when several calls were queued before the first one ran.
		if (!mTapjoyPPACompleted) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!mTapjoyInitialized) {
						Log.w("Unity", "Tapjoy is not initialized.");
					} else {
						if(mTapjoyPPACompleted) return;

						mTapjoyPPACompleted = true;
						mTapjoyInstance
								.actionComplete("YOUR_TAPJOY_PPA_ACTION_ID");
					}
				}
			});
		}
	}

	// =================================================================================
	// Facebook Plugin Methods
	// =================================================================================

	// Request friend list
	public void requestFriendList() {
		// The plugin is created in onCreate, so this null branch only runs when called before
		// onCreate.
		if (mFacebookPlugin == null) {
			Log.w("Unity", "Facebook Plugin isn't initialized yet.");
		} else {
			// Raising the flag routes later activity results to the Facebook plugin in
			// onActivityResult.
			mFacebookPluginUsed = true;
			mFacebookPlugin.requestFriendList();
		}
	}

	// Request user profile
	public void requestUserProfile(String userId) {
		if (mFacebookPlugin == null) {
			Log.w("Unity", "Facebook Plugin isn't initialized yet.");
		} else {
			mFacebookPluginUsed = true;
			mFacebookPlugin.requestUserProfile(userId);
		}
	}

	// Request account sync
	public void requestAccountSync() {
		if (mFacebookPlugin == null) {
			Log.w("Unity", "Facebook Plugin isn't initialized yet.");
		} else {
			mFacebookPluginUsed = true;
			mFacebookPlugin.requestAccountSync();
		}
	}

	// Request publish
	public void requestPublish(String caption, String description,
			String message, String imageUrl) {
		if (mFacebookPlugin == null) {
			Log.w("Unity", "Facebook Plugin isn't initialized yet.");
		} else {
			mFacebookPluginUsed = true;
			mFacebookPlugin.requestPublish(caption, description, message,
					imageUrl);
		}
	}

	// Request logout
	public void requestLogout() {
		if (mFacebookPlugin == null) {
			Log.w("Unity", "Facebook Plugin isn't initialized yet.");
		} else {
			mFacebookPluginUsed = true;
			mFacebookPlugin.requestLogout();
		}
	}

	// =================================================================================
	// Cyworld Plugin Methods
	// =================================================================================

	// Request friend list
	public void requestFriendListCyworld() {
		if (mNatePlugin == null) {
			Log.w("Unity", "Cyworld Plugin isn't initialized yet.");
		} else {
			// Raising this flag sends later activity results to the Nate plugin, but only while no
			// Facebook call has been made.
			mNatePluginUsed = true;
			mNatePlugin.requestFriendList();
		}
	}

	// Request user profile
	public void requestUserProfileCyworld(String userId) {
		if (mNatePlugin == null) {
			Log.w("Unity", "Cyworld Plugin isn't initialized yet.");
		} else {
			mNatePluginUsed = true;
			mNatePlugin.requestUserProfile(userId);
		}
	}

	// Request logout
	public void requestLogoutCyworld() {
		if (mNatePlugin == null) {
			Log.w("Unity", "Cyworld Plugin isn't initialized yet.");
		} else {
			mNatePluginUsed = true;
			mNatePlugin.requestLogout();
		}
	}

	// Request payment
	public void requestPaymentCyworld(String type, String itemId, String itemName,
			String itemPrice, String itemThumbnail, String passthrough,
			String settlingCallback) {
		if (mNatePlugin == null) {
			Log.w("Unity", "Cyworld Plugin isn't initialized yet.");
		} else {
			mNatePluginUsed = true;
			mNatePlugin.requestPayment(type, itemId, itemName, itemPrice,
					itemThumbnail, passthrough, settlingCallback);
		}
	}

	// =================================================================================
	// Weibo Plugin Methods
	// =================================================================================

	// Request friend list
	public void requestFriendListWeibo() {
		if (mWeiboPlugin == null) {
			Log.w("Unity", "Weibo Plugin isn't initialized yet.");
		} else {
			// A Weibo friend list request only asks for the user id and session key; no flag is
			// set, so onActivityResult never routes to the Weibo plugin.
			mWeiboPlugin.requestUserIdAndSessionKey();
		}
	}

	// Request logout
	public void requestLogoutWeibo() {
		if (mWeiboPlugin == null) {
			Log.w("Unity", "Weibo Plugin isn't initialized yet.");
		} else {
			mWeiboPlugin.requestLogout();
		}
	}

	// =====================================================
	public void loadUrl(String url) {
		// Delegates to the Unity web view plugin; the URL is passed as given.
		UnityWebView.loadURL(url);
	}

	// GCM token registration hook; currently does nothing.
	public void registToken() {
	}

	public final String getSystemInfo() {
		// Returns the build fingerprint string, which identifies the device's system build.
		return Build.FINGERPRINT;
	}

	// =================================================================================
	// Authorize critical operations
	// =================================================================================

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Facebook takes precedence: once any Facebook call has run, every result goes there,
		// since neither flag is cleared.
		if (mFacebookPluginUsed) {
			// authorizeCallback runs on an AsyncTask background thread, not on the main thread.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					mFacebookPlugin.authorizeCallback(requestCode, resultCode,
							data);
					return null;
				}
			}.execute();
		} else if (mNatePluginUsed) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					mNatePlugin.authorizeCallback(requestCode, resultCode, data);
					return null;
				}
			}.execute();
		}
	}

	// =================================================================================
	// Runnables
	// =================================================================================

	final Runnable mUpdateResults = new Runnable() {
		// Posted by the Tapjoy handler to add the banner on the main thread.
		public void run() {
			updateResultsInUi();
		}
	};

	/**
	 * Posted by the Tapjoy handler; it empties the layout but leaves mBannerIsVisible unchanged.
	 */
	final Runnable removeBannerAd = new Runnable() {
		public void run() {
			if (mTapjoyLayout != null)
				mTapjoyLayout.removeAllViews();
		}
	};

	// =================================================================================
	// Inner classes
	// =================================================================================

	/**
	 * A {@link PurchaseObserver} is used to get callbacks when Android Market
	 * sends messages to this application so that results can be passed to Unity.
	 */
	private class BuddyRushPurchaseObserver extends PurchaseObserver {
		public BuddyRushPurchaseObserver(Handler handler) {
			// Passing the activity's main-thread Handler to the superclass ties the observer to
			// this activity and thread.
			super(BuddyRushCommonActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			Log.i(TAG, "supported: " + supported);
			// Set from the result of checkBillingSupported in onCreate; requestPurchase and
			// onVerifyPurchase both depend on it.
			mInAppBillingSupported = supported;
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
				long purchaseTime, String developerPayload) {
			// Purchase state changes are only logged; Unity is told nothing here.
			if (developerPayload == null) {
				Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
			} else {
				Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState
						+ ", " + developerPayload);
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			Log.d(TAG, request.mProductId + ": " + responseCode);
			// RESULT_OK sends nothing to Unity; only a cancel or any other failure code produces a
			// Unity message.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.i(TAG, "purchase was successfully sent to server");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Log.i(TAG, "user canceled purchase");
				UnityPlayer.UnitySendMessage("session", "PurchaseCancelled", "");
			} else {
				Log.i(TAG, "purchase failed");
				UnityPlayer.UnitySendMessage("session", "PurchaseFailed", "");
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.d(TAG, "completed RestoreTransactions request");
			} else {
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}

		@Override
		public void onVerifyPurchase(final String signedData, final String signature) {
			// Posted to the main thread; when billing is supported, sends
			// {"signed_data":...,"signature":...} to Unity as GoogleCheckoutVerifyPurchase, and
			// the reply returns through verifyFinished.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!mInAppBillingSupported)
						return;

					JSONObject paramObj = new JSONObject();
					try {
						paramObj.put("signed_data", signedData);
						paramObj.put("signature", signature);
					} catch (JSONException e) {
						return;
					}

					UnityPlayer.UnitySendMessage("session", "GoogleCheckoutVerifyPurchase",
							paramObj.toString());
				}
			});
		}
	}
}
