package com.JALNELIN;

/**
 * Holds the sender ID passed to GCMRegistrar.register when the device has no token yet.
 */
public final class GCMConsts {
	// Google Cloud Messaging sender ID used when registering for push messages.
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
}
