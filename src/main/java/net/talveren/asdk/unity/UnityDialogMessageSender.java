/*
 * Sends dialog lifecycle events to a Unity GameObject. sendOpenedMessage and sendClosedMessage
 * pick the Unity method OnOpened or OnClosed. Both use one sendMessage that checks the target,
 * wraps the payload's JSON with the guid and calls UnityPlayer.UnitySendMessage. The message
 * format matches UnityMessageSender.
 */
package net.talveren.asdk.unity;

import com.unity3d.player.UnityPlayer;

import net.talveren.asdk.core.GLog;
import net.talveren.vendor.com.google.gson.Gson;

/**
 * Helper class to send messages to Unity.
 */
public abstract class UnityDialogMessageSender {
    private static final String TAG = "UnityDialogMessageSender";
    
    public static void sendOpenedMessage(String gameObjectName, String guid, Object msgObj) {
        sendMessage(gameObjectName, guid, "OnOpened", msgObj);
    }
    
    public static void sendClosedMessage(String gameObjectName, String guid, String msgObj) {
        sendMessage(gameObjectName, guid, "OnClosed", msgObj);
    }
    
    private static void sendMessage(String gameObjectName, String guid, String eventType, Object msgObj) {
        // A missing target name or guid drops the message with only a verbose log, so Unity gets
        // no callback.
        if (gameObjectName == null || gameObjectName.length() == 0) {
            GLog.v(TAG, "sendMessage failed. Invalid gameObjectName.");
            return;
        }
        if (guid == null || guid.length() == 0) {
            GLog.v(TAG, "sendMessage failed. Invalid guid.");
            return;
        }
        
        if (msgObj == null) {
            msgObj = new Object();
        }
        Gson gson = new Gson();
        UnityMessageParam msg = new UnityMessageParam(guid, gson.toJson(msgObj));
        String message = gson.toJson(msg);
        
        UnityPlayer.UnitySendMessage(gameObjectName, eventType, message);
    }
}
