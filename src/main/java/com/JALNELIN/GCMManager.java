/*
 * Wraps GCMRegistrar to check device support, start or drop push registration, and remember the
 * registration id. registerToken only starts registration when no id is stored and does not return
 * the new id. SetRegistrationId stores an id and forwards it to Unity's "session" object.
 */
package com.JALNELIN;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

// for google GCM
public final class GCMManager {
	
	private static final String TAG = "GCMManager";
	private static String regId;
	
	public static void SetRegistrationId(String szRegId) {
		regId = szRegId;
		// Every id stored here is passed straight to Unity as RegistDeviceToken, with no check for
		// empty or unchanged values.
		UnityPlayer.UnitySendMessage("session", "RegistDeviceToken", regId);
	}
	
	public static String GetRegistrationId() {
		return regId;
	}
	
	public static void prepareGCMService(Context context) {
		try {
			// checkDevice throws when the device cannot use GCM; the error is only logged, so
			// later register calls are still attempted.
			GCMRegistrar.checkDevice(context);
		} catch (Exception e) {
			GCMLog.e(TAG, "This device is not support GCM.");
		}	
	}
	
	public static void registerToken(Context context) {
		regId = GCMRegistrar.getRegistrationId(context);
		// An empty id means no registration is stored, so registration starts; a stored id is kept
		// as it is.
		if ("".equals(regId)) {
			GCMRegistrar.register(context, GCMConsts.SENDER_ID);
			GCMLog.i(TAG, "[registerToken] Token is regitered.");
		} else {
			GCMLog.i(TAG, "[registerToken] Token is already regsitered");
		}
	}
	
	public static void unregisterToken(Context context) {
		if (GCMRegistrar.isRegistered(context)) {
			GCMRegistrar.unregister(context);
			GCMLog.i(TAG, "[unregisterToken] Token is unregistered.");
		}
	}
}
