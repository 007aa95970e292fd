package com.facebook.android;

/**
 * Stand-in for the old Facebook Android SDK's FacebookError: an error that Facebook answered,
 * such as a Graph error body.
 */
public class FacebookError extends Exception {

	public FacebookError(String message) {
		super(message);
	}
}
