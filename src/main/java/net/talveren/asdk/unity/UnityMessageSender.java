/*
 * Delivers results to a Unity GameObject as OnSuccess, OnFailure or OnCancel calls, each wrapping
 * the payload with the caller's guid in one JSON string. makeImageInfo turns a bitmap into a map
 * of its dimensions and PNG data. Subclasses such as ModeratedTextPlugin call the static senders
 * from their asynchronous listeners.
 */
package net.talveren.asdk.unity;

import android.graphics.Bitmap;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import net.talveren.asdk.core.GLog;
import net.talveren.vendor.com.google.gson.Gson;

/**
 * Helper class to send messages to Unity.
 */
public abstract class UnityMessageSender {
    private static final String TAG = "UnityMessageSender";

    public static void sendSuccessMessage(String gameObjectName, String guid, Object msgObj) {
        sendMessage(gameObjectName, guid, "OnSuccess", msgObj);
    }
    
    public static void sendFailureMessage(String gameObjectName, String guid, String msgObj) {
        sendMessage(gameObjectName, guid, "OnFailure", msgObj);
    }
    
    public static void sendCancelMessage(String gameObjectName, String guid, String msgObj) {
        sendMessage(gameObjectName, guid, "OnCancel", msgObj);
    }
    
    private static void sendMessage(String gameObjectName, String guid, String eventType, Object msgObj) {
        // Without a target name or guid, Unity could not route or match the reply, so the message
        // is dropped after an error log and the caller gets no callback.
        if (gameObjectName == null || gameObjectName.length() == 0) {
            GLog.e(TAG, "sendMessage failed. Invalid gameObjectName.");
            return;
        }
        if (guid == null || guid.length() == 0) {
            GLog.e(TAG, "sendMessage failed. Invalid guid.");
            return;
        }
        
        if (msgObj == null) {
            msgObj = new Object();
        }
        // The payload is encoded twice: first msgObj alone, then the wrapper, whose message field
        // holds that JSON as a string. For sendFailureMessage(name, "g1", "oops"), Unity receives
        // {"guid":"g1","message":"\"oops\""}. A null payload becomes new Object() and gives
        // "message":"{}".
        Gson gson = new Gson();
        UnityMessageParam msg = new UnityMessageParam(guid, gson.toJson(msgObj));
        String message = gson.toJson(msg);
        
        UnityPlayer.UnitySendMessage(gameObjectName, eventType, message);
    }
    
    /**
     * 配列Imagesのデータを作る（使いまわせるようにヘルパーとして）
     */
    protected HashMap<String, Object> makeImageInfo(String id, Bitmap bitmap) {
        HashMap<String, Object> output = new HashMap<String, Object>();
        output.put("id", id);
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality 100 does not change the output; image_size is the
            // PNG byte count, not width times height.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            output.put("image_width", bitmap.getWidth());
            output.put("image_height", bitmap.getHeight());
            output.put("image_size", stream.toByteArray().length);
            // NO_PADDING drops the trailing "=" and NO_WRAP drops line breaks, so 5 bytes encode
            // to 7 characters instead of 8.
            String image_data = Base64.encodeToString(stream.toByteArray(), Base64.NO_PADDING|Base64.NO_WRAP);
            output.put("image_data", image_data);
        } else {
            // A null bitmap still yields all four image keys, filled with zeros and an empty
            // string, so the map keeps the same shape.
            output.put("image_width", 0);
            output.put("image_height", 0);
            output.put("image_size", 0);
            output.put("image_data", "");
        }
        return output;
    }

}
