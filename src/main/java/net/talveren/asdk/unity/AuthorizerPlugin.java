/*
 * Exposes authorization to Unity. The state and token getters pass straight through to Authorizer,
 * while login, logout and upgrade post their Authorizer call onto the UI thread of
 * UnityPlayer.currentActivity and report outcomes with the inherited send*Message methods. In each
 * flow, success is sent only from UpdatedLocalUserListener.onUpdateLocalUser, not from
 * onAuthorized or onUpgrade. Errors and cancels reply with a null payload.
 */
package net.talveren.asdk.unity;

import com.unity3d.player.UnityPlayer;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.GLog;

public class AuthorizerPlugin extends UnityMessageSender {
	private static final String TAG = "AuthorizerPlugin";
	private static AuthorizerPlugin plugin = new AuthorizerPlugin();

	private AuthorizerPlugin() {
	}

	public static AuthorizerPlugin getInstance() {
		return plugin;
	}

	public boolean isAuthorized() {
		return Authorizer.isAuthorized();
	}

	/**
	 * An alias for login that uses the same listeners and replies.
	 */
	public void authorize(final String gameObjectName, final String guid) {
		login(gameObjectName, guid);
	}

	public String getOAuthAccessToken() {
		return Authorizer.getOAuthAccessToken();
	}

	public String getOAuthAccessTokenSecret() {
		return Authorizer.getOAuthAccessTokenSecret();
	}

	public void login(final String gameObjectName, final String guid) {
		GLog.v(TAG, "login");

		// Authorizer.authorize runs inside runOnUiThread, so the Unity caller returns before any
		// reply is sent.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Authorizer.authorize(UnityPlayer.currentActivity,
						new Authorizer.AuthorizeListener() {

							@Override
							public void onError() {
								GLog.v(TAG, "errro");
								sendFailureMessage(gameObjectName, guid, null);
							}

							@Override
							public void onCancel() {
								GLog.v(TAG, "cancel");
								sendCancelMessage(gameObjectName, guid, null);
							}

							// This only logs; the success message waits for onUpdateLocalUser
							// below.
							@Override
							public void onAuthorized() {
								GLog.v(TAG, "authorized");
							}
						}, new Authorizer.UpdatedLocalUserListener() {

							@Override
							public void onUpdateLocalUser() {
								GLog.v(TAG, "authorized and updated");
								sendSuccessMessage(gameObjectName, guid, null);
							}
						});
			}
		});
	}

	/**
	 * Replies go to two targets. The logout listener answers logoutReceiver with logoutGuid, and
	 * the authorize and local-user listeners passed to the same Authorizer.logout call answer
	 * loginReceiver with loginGuid.
	 */
	public void logout(final String logoutReceiver, final String loginReceiver, final String logoutGuid, final String loginGuid) {
		GLog.v(TAG, "relogin");

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Authorizer.logout(UnityPlayer.currentActivity,
						new Authorizer.LogoutListener() {

							@Override
							public void onLogout() {
								sendSuccessMessage(logoutReceiver, logoutGuid, null);
							}

							@Override
							public void onError() {
								sendFailureMessage(logoutReceiver, logoutGuid, null);								
							}

							@Override
							public void onCancel() {
								sendCancelMessage(logoutReceiver, logoutGuid, null);
							}
						},
						new Authorizer.AuthorizeListener() {
							
							@Override
							public void onError() {
								sendFailureMessage(loginReceiver, loginGuid, null);
							}

							@Override
							public void onCancel() {
								sendCancelMessage(loginReceiver, loginGuid, null);
							}

							@Override
							public void onAuthorized() {
							}							
						},
						new Authorizer.UpdatedLocalUserListener() {

							@Override
							public void onUpdateLocalUser() {
								sendSuccessMessage(loginReceiver, loginGuid, null);
							}
						});
			}
		});
	}

	/**
	 * The grade check runs on the calling thread, so an invalid grade such as 1 fails at once with
	 * "Invalid user grade: 1" and nothing is posted to the UI thread.
	 */
	public void upgrade(final String gameObjectName, final String guid, final int grade) {
		GLog.v(TAG, "upgrade = " + grade);
		// only grades 2 and 3 can be upgraded to
		if (grade != 2 &&
				grade != 3) {
			sendFailureMessage(gameObjectName, guid, "Invalid user grade: " + grade);
			return;
		}
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Authorizer.upgrade(UnityPlayer.currentActivity, grade,
						new Authorizer.UpgradeListener() {

							// Left empty because success is sent from onUpdateLocalUser.
							@Override
							public void onUpgrade() {
							}

							@Override
							public void onError() {
								sendFailureMessage(gameObjectName, guid, null);
							}

							@Override
							public void onCancel() {
								sendCancelMessage(gameObjectName, guid, null);
							}
						}, new Authorizer.UpdatedLocalUserListener() {

							@Override
							public void onUpdateLocalUser() {
								sendSuccessMessage(gameObjectName, guid, null);
							}

						});
			}
		});
	}
}
