package com.tapjoy;

/**
 * Stand-in for the Tapjoy ad SDK's logger. The stand-in writes no log of its own, so the setting
 * is only taken.
 */
public class TapjoyLog {

	public static void enableLogging(boolean enable) {
	}
}
