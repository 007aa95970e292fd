package net.talveren.asdk.api.auth;

import android.app.Activity;
import android.widget.EditText;

import java.util.UUID;

import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.core.PlatformClient;

/**
 * Stand-in for the talveren asdk's sign-in (see GreeUser). Sign-in is not rebuilt: a plain login
 * dialog asks for the id of one of the platform's users and opens a session for it, with a new
 * OAuth token and secret; an unknown id is an error. Logout ends the session and asks to log in
 * again. Upgrade asks in a plain dialog, then raises the signed-in user's grade.
 */
public class Authorizer {

	public interface AuthorizeListener {
		void onAuthorized();
		void onError();
		void onCancel();
	}

	public interface UpdatedLocalUserListener {
		void onUpdateLocalUser();
	}

	public interface LogoutListener {
		void onLogout();
		void onError();
		void onCancel();
	}

	public interface UpgradeListener {
		void onUpgrade();
		void onError();
		void onCancel();
	}

	private static String localUserId, appId, token, tokenSecret;

	public static boolean isAuthorized() {
		return localUserId != null;
	}

	public static String getOAuthAccessToken() {
		return token;
	}

	public static String getOAuthAccessTokenSecret() {
		return tokenSecret;
	}

	/** The signed-in user's id, or null. */
	public static String getLocalUserId() {
		return localUserId;
	}

	/** The application signed in to: its package name. */
	public static String getAppId() {
		return appId;
	}

	public static void authorize(Activity activity, AuthorizeListener listener, UpdatedLocalUserListener updatedListener) {
		EditText userId = new EditText(activity);
		userId.setId(android.R.id.edit);
		userId.setHint("User id");
		PlatformClient.dialog(activity, "Log in", "Log in", () -> {
			String id = userId.getText().toString();
			if (!GreeUser.users.containsKey(id)) {
				listener.onError();
				return;
			}
			localUserId = id;
			appId = activity.getPackageName();
			token = UUID.randomUUID().toString();
			tokenSecret = UUID.randomUUID().toString();
			listener.onAuthorized();
			updatedListener.onUpdateLocalUser();
		}, listener::onCancel).setView(userId).show();
	}

	public static void logout(Activity activity, LogoutListener listener, AuthorizeListener authorizeListener,
			UpdatedLocalUserListener updatedListener) {
		if (!isAuthorized()) {
			listener.onError();
			return;
		}
		localUserId = token = tokenSecret = null;
		listener.onLogout();
		authorize(activity, authorizeListener, updatedListener);
	}

	/** Only a higher grade than the user's is an upgrade. */
	public static void upgrade(Activity activity, int grade, UpgradeListener listener, UpdatedLocalUserListener updatedListener) {
		GreeUser user = isAuthorized() ? GreeUser.users.get(localUserId) : null;
		if (user == null || grade <= user.userGrade) {
			listener.onError();
			return;
		}
		PlatformClient.dialog(activity, "Upgrade", "Upgrade", () -> {
			user.userGrade = grade;
			listener.onUpgrade();
			updatedListener.onUpdateLocalUser();
		}, listener::onCancel).setMessage("Upgrade to user grade " + grade + "?").show();
	}
}
