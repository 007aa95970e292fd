package net.talveren.asdk.core;

import android.util.Log;

/**
 * Stand-in for the talveren asdk's logger: hands each line to android.util.Log.
 */
public class GLog {

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
