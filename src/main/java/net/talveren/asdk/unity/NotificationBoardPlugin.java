/*
 * Opens the notification board activity over Unity's current activity in one of several starting
 * states. Each method logs and may put one string into a TreeMap under a fixed key. It then passes
 * the map, with a fixed integer, to NotificationBoardActivity.launch. Nothing is returned and no
 * message is sent back to Unity.
 */
package net.talveren.asdk.unity;

import com.unity3d.player.UnityPlayer;

import java.util.TreeMap;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.notifications.ui.NotificationBoardActivity;

/**
 * Plugin to launch Notification Board UI from Unity.
 */
public class NotificationBoardPlugin {
    private static final String TAG = "NotificationBoardPlugin";
    
    /**
     * Single instance created when the class loads; the private constructor keeps callers on
     * getInstance.
     */
    private static NotificationBoardPlugin plugin = new NotificationBoardPlugin();
    
    public static NotificationBoardPlugin getInstance() {
        return plugin;
    }
    
    private NotificationBoardPlugin() {
    }

    /**
     * 直接MessageBoardへ遷移する
     */
    public void launchSnsList() {
        GLog.v(TAG, "launchSnsList");
        // Passes 3 with null params, unlike the detail, action and URL methods below, which always
        // pass a map, even an empty one.
        NotificationBoardActivity.launch(UnityPlayer.currentActivity, Integer.valueOf(3), null);
    }
    
    /**
     * AppListへの遷移 
     */
    public void launchAppList() {
        GLog.v(TAG, "launchAppList");
        // Uses the one-argument launch overload, which takes neither an integer nor params.
        NotificationBoardActivity.launch(UnityPlayer.currentActivity);
    }
    
    /**
     * お知らせボード -> MessageDetailに直接遷移
     * @param msgId MessageDetailのinfo-keyの値
     */
    public void launchPlatformAppMessageDetail(String msgId) {
        GLog.v(TAG, "launchPFAppMesDetail");
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        // A null or empty msgId still launches with 6, but with an empty map that has no
        // "info-key" entry.
        if (msgId != null && msgId.length() > 0) {
            params.put("info-key", msgId);
        }
        NotificationBoardActivity.launch(UnityPlayer.currentActivity, Integer.valueOf(6), params);
    }
    
    /**
     * お知らせボード -> RequestDetailに直接遷移
     * @param requestId RequestDetailのinfo-keyの値
     */
    public void launchPlatformAppRequestDetail(String requestId) {
        GLog.v(TAG, "launchPFAppReqDetail");
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        if (requestId != null && requestId.length() > 0) {
            // Same pattern as the message detail: requestId goes under the same "info-key" key,
            // and only the integer differs, 5 instead of 6.
            params.put("info-key", requestId);
        }
        NotificationBoardActivity.launch(UnityPlayer.currentActivity, Integer.valueOf(5), params);        
    }

    /**
     * 指定されたアプリ内アクションへ遷移する
     * @param action アプリ内でのアクション
     */
    public void launchSpecifiedInternalAction(String action) {
        GLog.v(TAG, "launchSpecifiedInternalAction");
        GLog.v(TAG, "action = " + action);
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        // An empty action leaves the map empty but still launches with 1; a non-empty one is
        // stored under "action".
        if (action != null && action.length() > 0) {
            params.put("action", action);
        }
        NotificationBoardActivity.launch(UnityPlayer.currentActivity, Integer.valueOf(1), params);
    }

    /**
     * 指定された外部URLへ遷移する
     * @param url 外部のURL
     */
    public void launchSpecifiedExternalUrl(String url) {
        GLog.v(TAG, "launchSpecifiedExternalUrl");
        GLog.v(TAG, "url = " + url);
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        // Same pattern with the key "url" and the integer 2; a null or empty url still launches,
        // with an empty map.
        if (url != null && url.length() > 0) {
            params.put("url", url);
        }
        NotificationBoardActivity.launch(UnityPlayer.currentActivity, Integer.valueOf(2), params);
    }
    
}
