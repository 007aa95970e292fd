package com.normevan.BRPlugins.FacebookPlugin;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session (access token and its expiry) in SharedPreferences, so that a new
 * start of the activity restores it without a new login.
 */
public class SessionStore {

	private static final String PREFERENCES = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires";

	public static void save(Facebook session, Context context) {
		// commit writes before it returns, so a restore right after sees these values.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
			.putString(TOKEN, session.getAccessToken())
			.putLong(EXPIRES, session.getAccessExpires())
			.commit();
	}

	public static void restore(Facebook session, Context context) {
		SharedPreferences stored = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// With nothing stored, the token is null and the expiry 0.
		session.setAccessToken(stored.getString(TOKEN, null));
		session.setAccessExpires(stored.getLong(EXPIRES, 0));
	}

	public static void clear(Context context) {
		// Removes every key of this preferences file, so both the token and the expiry go.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
