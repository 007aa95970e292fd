package com.JALNELIN;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives from the push service: a new registration id goes to GCMManager, a push message with
 * "title" and "message" opens GCMPopupDialogActivity.
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		GCMLog.i(TAG, "[onRegistered] " + registrationId);
		GCMManager.SetRegistrationId(registrationId);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		// The context here is a service, not an activity, and startActivity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		Intent popup = new Intent(context, GCMPopupDialogActivity.class);
		popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A missing "title" or "message" extra is passed on as null.
		popup.putExtra("title", intent.getStringExtra("title"));
		popup.putExtra("message", intent.getStringExtra("message"));
		context.startActivity(popup);
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		GCMLog.e(TAG, "[onError] " + errorId);
	}
}
