package com.JALNELIN;

import android.util.Log;

// Log lines of the push message part, over android.util.Log
public final class GCMLog {
	
	/**
	 * Passes tag and message unchanged to android.util.Log.
	 */
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
	
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
