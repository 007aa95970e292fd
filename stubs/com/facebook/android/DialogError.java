package com.facebook.android;

/**
 * Stand-in for the old Facebook Android SDK's DialogError: the login could not be shown or ended
 * without an answer.
 */
public class DialogError extends Exception {
}
