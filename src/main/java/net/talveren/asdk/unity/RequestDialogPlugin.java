/*
 * Shows a request dialog built from JSON parameters sent by Unity and reports when it opens and
 * closes. show parses the JSON with Gson into RequestDialogParam, whose field names are the JSON
 * keys, and posts a ShowRequestDialogThread to the UI thread. Its run builds the dialog and fills
 * a TreeMap with only the non-empty values. It then installs a Handler that turns dialog messages
 * into OnOpened and OnClosed callbacks. The dialog is kept in mRequestDialog so dismiss can close
 * it later.
 */
package net.talveren.asdk.unity;

import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

import java.util.TreeMap;

import net.talveren.asdk.api.ui.RequestDialog;
import net.talveren.asdk.core.GLog;
import net.talveren.vendor.com.google.gson.Gson;

/**
 * Plugin to launch Request Dialog from Unity.
 */
public class RequestDialogPlugin extends UnityDialogMessageSender {
    private static final String TAG = "RequestDialogPlugin";
    
    private static RequestDialogPlugin plugin = new RequestDialogPlugin();
    
    /**
     * Assigned only inside ShowRequestDialogThread.run on the UI thread, and null until the first
     * posted run executes, so an earlier dismiss does nothing. Each show replaces it, so dismiss
     * closes only the latest dialog.
     */
    private RequestDialog mRequestDialog = null;

    public static RequestDialogPlugin getInstance() {
        return plugin;
    }
    
    private RequestDialogPlugin() {
    }

    /**
     * リクエストダイアログ表示
     * @param gameObjectName コールバック先
     * @param guid 呼び出しID
     * @param json リクエストダイアログのパラメータ(JSON)
     */
    public void show(String gameObjectName, String guid, String json) {
        GLog.v(TAG, "show");
        GLog.v(TAG, "json = " + json);
        
        Gson gson = new Gson();
        // A null or empty json gives a null param; the thread constructor then leaves every field
        // null, and the dialog gets an empty params map.
        RequestDialogParam param = gson.fromJson(json, RequestDialogParam.class);

        // The Thread serves only as a Runnable here: runOnUiThread calls its run on the UI thread
        // and no separate thread is started, which is why the dialog and Handler can be created
        // inside run.
        UnityPlayer.currentActivity.runOnUiThread(new ShowRequestDialogThread(gameObjectName, guid, param));
    }

    /**
     * リクエストダイアログを閉じる
     */
    public void dismiss() {
        if (mRequestDialog != null) {
            mRequestDialog.dismiss();
        }
    }
    
    /**
     * Copies gameObjectName, guid and the parsed fields at construction so run can use them later
     * on the UI thread.
     */
    class ShowRequestDialogThread extends Thread {
        private String mGameObjectName;
        private String mGuid;
        private String mTitle;
        private String mMessage;
        private String mListType;
        private String mRedirectUrl;
        private String mImageUrl;
        private String[] mUserIds;
        private String mExpireTime;
        private String mCustomIosUrl;
        private String mCustomAndroidUrl;
        private String mCallbackUrl;
        
        public ShowRequestDialogThread(String gameObjectName, String guid, RequestDialogParam param) {
            mGameObjectName = gameObjectName;
            mGuid = guid;
            if (param != null) {
                mListType = param.list_type;
                mTitle = param.title;
                // The JSON key "body" is stored in mMessage and is put back under "body" in run.
                mMessage = param.body;
                mRedirectUrl = param.redirect_url;
                mImageUrl = param.image_url;
                mUserIds = param.to_user_id;
                mExpireTime = param.expire_time;
                mCustomIosUrl = param.custom_ios_url;
                mCustomAndroidUrl = param.custom_android_url;
                mCallbackUrl = param.callback_url;
            }
        }
        
        @Override
        public void run() {
            GLog.v(TAG, "run");
            mRequestDialog = new RequestDialog(UnityPlayer.currentActivity);
            
            TreeMap<String, Object> params = new TreeMap<String, Object>();
            // A value goes into params only when it is non-null and non-empty, so absent or blank
            // JSON keys are left out rather than sent as null or "". For example,
            // {"title":"Hi","body":""} gives a map holding only title.
            if (mTitle != null && mTitle.length() > 0) {
                params.put("title", mTitle);
            }
            if (mMessage != null && mMessage.length() > 0) {
                params.put("body", mMessage);
            }
            if (mListType != null && mListType.length() > 0) {
                params.put("list_type", mListType);
            }
            if (mRedirectUrl != null && mRedirectUrl.length() > 0) {
                params.put("redirect_url", mRedirectUrl);
            }
            if (mImageUrl != null && mImageUrl.length() > 0) {
                params.put("image_url", mImageUrl);
            }
            if (mUserIds != null && mUserIds.length > 0) {
                // The user ID array is stored as a String[] object, not joined into one string.
                params.put("to_user_id", mUserIds);
            }
            if (mExpireTime != null && mExpireTime.length() > 0) {
                params.put("expire_time", mExpireTime);
            }
            if (mCustomIosUrl != null && mCustomIosUrl.length() > 0) {
                params.put("custom_ios_url", mCustomIosUrl);
            }
            if (mCustomAndroidUrl != null && mCustomAndroidUrl.length() > 0) {
                params.put("custom_android_url", mCustomAndroidUrl);
            }
            if (mCallbackUrl != null && mCallbackUrl.length() > 0) {
                params.put("callback_url", mCallbackUrl);
            }
            mRequestDialog.setParams(params);

            // Created inside run on the UI thread, so the no-argument Handler binds to that
            // thread's looper and handleMessage runs there.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // what 1 sends OnOpened with an empty payload, what 2 sends OnClosed, and any
                    // other code is ignored.
                    switch (msg.what) {
                    case 1: // opened
                        GLog.v(TAG, "opened");
                        sendOpenedMessage(mGameObjectName, mGuid, null);
                        break;
                    case 2: // closed
                        String url = null;
                        // When msg.obj is present, its toString is the closed payload. Gson
                        // encodes it as a JSON string, so a value u arrives as "\"u\"" inside the
                        // message field; without obj the payload is "{}".
                        if (msg.obj != null) {
                            GLog.v(TAG, "closed: " + msg.obj.toString());
                            url = msg.obj.toString();
                            sendClosedMessage(mGameObjectName, mGuid, url);
                        } else {
                            GLog.v(TAG, "closed...");
                            sendClosedMessage(mGameObjectName, mGuid, null);
                        }
                        break;
                    }
                }

            };

            mRequestDialog.setHandler(handler);
            mRequestDialog.show();
        }
    }
    
    /**
     * Gson target whose private field names must match the JSON keys exactly, underscores
     * included; only the enclosing class reads them.
     */
    class RequestDialogParam {
        private String title;
        private String body;
        private String list_type;
        private String redirect_url;
        private String image_url;
        private String[] to_user_id;
        private String expire_time;
        private String custom_ios_url;
        private String custom_android_url;
        private String callback_url;
    }
}
