package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer). The engine is not
 * rebuilt: messages meant for the game's C# objects are only logged under TAG, one line each as
 * "object.method(message)", so that a run can read what reached Unity.
 */
public class UnityPlayer {

	public static final String TAG = "UnitySendMessage";

	/** The activity that hosts the game, set by UnityPlayerActivity when it is created. */
	public static Activity currentActivity = null;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
