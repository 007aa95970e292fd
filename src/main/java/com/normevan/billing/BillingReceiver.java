package com.normevan.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the market's billing broadcasts (IN_APP_NOTIFY, RESPONSE_CODE, PURCHASE_STATE_CHANGED)
 * and hands each on to BillingService, which binds to the market where an answer needs it.
 */
public class BillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The copy keeps the market's action and extras and changes only the target class, so
		// onStartCommand can branch on the action.
		Intent command = new Intent(intent);
		command.setClass(context, BillingService.class);
		context.startService(command);
	}
}
