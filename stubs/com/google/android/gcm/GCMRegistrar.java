/*
 * Stand-in for Google's push client (GCM) and its push service. The registration id is kept in
 * the app's preferences once the app's intent service has received it.
 */
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {
	
	static final String PROPERTY_REG_ID = "regId";
	
	/** The stand-in push service is on every device. */
	public static void checkDevice(Context context) {
	}
	
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}
	
	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}
	
	/**
	 * The push service makes a new registration id for the sender and delivers it to the app's
	 * intent service.
	 */
	public static void register(Context context, String senderId) {
		Intent intent = new Intent(GCMBaseIntentService.INTENT_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.startService(intent);
	}
	
	public static void unregister(Context context) {
		getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
	}
	
	static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
