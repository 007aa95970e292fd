/*
 * Stand-in for Google's push client (GCM): the base of the app's intent service, which receives
 * registration ids, errors and push messages from the push service.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	
	public static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_ERROR = "error";
	
	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}
	
	@Override
	protected final void onHandleIntent(Intent intent) {
		if (INTENT_REGISTRATION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			if (registrationId == null) {
				onError(this, intent.getStringExtra(EXTRA_ERROR));
			} else {
				GCMRegistrar.getPreferences(this).edit()
						.putString(GCMRegistrar.PROPERTY_REG_ID, registrationId).commit();
				onRegistered(this, registrationId);
			}
		} else if (INTENT_MESSAGE.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
	
	protected abstract void onRegistered(Context context, String registrationId);
	
	protected abstract void onMessage(Context context, Intent intent);
	
	protected abstract void onError(Context context, String errorId);
}
