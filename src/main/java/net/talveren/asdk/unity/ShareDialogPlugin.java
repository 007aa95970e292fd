/*
 * Shows a share dialog configured from Unity and reports when it opens and closes. The dialog
 * takes a message, an optional image URL, an optional preset screenshot, a close-button switch and
 * two proportion values. setImage stores the bitmap beforehand. show parses the JSON, falls back
 * to an empty param and posts a ShareDialogThread to the UI thread with the bitmap held at that
 * moment. run builds the dialog and its params, installs a Handler that maps dialog messages to
 * OnOpened and OnClosed, and keeps the dialog in mShareDialog for dismiss.
 */
package net.talveren.asdk.unity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

import java.util.TreeMap;

import net.talveren.asdk.api.ui.ShareDialog;
import net.talveren.asdk.core.GLog;
import net.talveren.vendor.com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Plugin to launch Share Dialog from Unity.
 */
public class ShareDialogPlugin extends UnityDialogMessageSender {
    private static final String TAG = "ShareDialogPlugin";

    private static ShareDialogPlugin plugin = new ShareDialogPlugin();

    /**
     * Assigned in run on the UI thread; it stays null until the first show has run there, and
     * until then dismiss does nothing.
     */
    private ShareDialog mShareDialog = null;
    /**
     * Kept across calls and never cleared here, so a screenshot set once is attached to every
     * later show until setImage replaces it, null included.
     */
    private Bitmap mScreenShot = null;

    /**
     * Get ShareDialogPlugin instance.
     */
    public static ShareDialogPlugin getInstance() {
        return plugin;
    }
    
    private ShareDialogPlugin() {
    }

    /**
     * Show the share dialog.
     * @param gameObjectName callback object
     * @param guid json call id
     * @param json dialog parameters as JSON
     */
    public void show(String gameObjectName, String guid, String json) {
        GLog.v(TAG, "show");
        GLog.v(TAG, "json = " + json);

        Gson gson = new Gson();
        // A null or empty json yields a null param; the dialog then shows with the defaults.
        ShareDialogParam param = gson.fromJson(json, ShareDialogParam.class);
        if (param == null) {
            // A fresh param has a null message, hasCloseButton false and both proportions 0.0, and
            // these pass unchanged to the dialog.
            param = new ShareDialogParam();
        }
        
        GLog.v(TAG, "*** ShareDialogParam ***");
        GLog.v(TAG, "" + param.message);
        GLog.v(TAG, "" + param.hasCloseButton);
        GLog.v(TAG, "" + param.imageUrl);
        GLog.v(TAG, "" + param.propotionX);
        GLog.v(TAG, "" + param.propotionY);
        
        // mScreenShot is read at this point, so setImage must come before show for the bitmap to
        // reach this dialog; a later setImage does not affect one already posted. runOnUiThread
        // runs the object's run on the UI thread as a plain Runnable.
        UnityPlayer.currentActivity.runOnUiThread(
                new ShareDialogThread(gameObjectName, guid, param, mScreenShot));
    }

    /**
     * ダイアログを閉じる
     */
    public void dismiss() {
        GLog.v(TAG, "dismiss");
        if (mShareDialog != null) {
            mShareDialog.dismiss();
        }
    }
    
    /**
     * 予めスクリーンショットをセットする
     * @param bmp スクリーンショット
     */
    public void setImage(Bitmap bmp) {
        mScreenShot = bmp;
    }

    /**
     * Copies the parsed values and the captured bitmap at construction so run uses the state from
     * the moment show was called.
     */
    class ShareDialogThread extends Thread {
        private String mGameObjectName;
        private String mGuid;
        private String mMessage;
        private boolean mHasCloseButton;
        private String mImageUrl;
        private double mPropotionX;
        private double mPropotionY;
        private Bitmap mImage;
        
        public ShareDialogThread(String gameObjectName, String guid, 
                ShareDialogParam param, Bitmap image) {
            mGameObjectName = gameObjectName;
            mGuid = guid;
            mMessage = param.message;
            mHasCloseButton = param.hasCloseButton;
            mImageUrl = param.imageUrl;
            mPropotionX = param.propotionX;
            mPropotionY = param.propotionY;
            mImage = image;
        }
        
        @Override
        public void run() {
            GLog.v(TAG, "run");
            mShareDialog = new ShareDialog(UnityPlayer.currentActivity);
            
            TreeMap<String, Object> params = new TreeMap<String, Object>();
            // message is put even when null, while the image is added only when a bitmap was
            // captured.
            params.put("message", mMessage);
            if (mImage != null) {
                params.put("image", mImage);
            }

            // Built inside run on the UI thread, so handleMessage runs there. what 1 sends
            // OnOpened with an empty payload, and what 2 sends OnClosed with msg.obj's text or an
            // empty object. Other codes are ignored.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case 1: // opened
                        GLog.v(TAG, "opened");
                        sendOpenedMessage(mGameObjectName, mGuid, null);
                        break;
                    case 2: // closed
                        String json = null;
                        if (msg.obj != null) {
                            GLog.v(TAG, "closed: " + msg.obj.toString());
                            json = msg.obj.toString();
                            sendClosedMessage(mGameObjectName, mGuid, json);
                        } else {
                            GLog.v(TAG, "closed...");
                            sendClosedMessage(mGameObjectName, mGuid, null);
                        }
                        break;
                    }
                }

            };

            mShareDialog.switchDismissButton(mHasCloseButton);
            mShareDialog.setProportion(mPropotionX, mPropotionY);
            // The one URL is stored under each of three keys in a JSON object, and the object's
            // string form goes into params under "image_urls". If building it throws, the stack
            // trace is printed and params lacks that entry.
            if (mImageUrl != null && mImageUrl.length() > 0) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("640", mImageUrl);
                    obj.put("240", mImageUrl);
                    obj.put("75", mImageUrl);
                    params.put("image_urls", obj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mShareDialog.setParams(params);
            mShareDialog.setHandler(handler);
            mShareDialog.show();
        }
    }
    
    /**
     * Gson target whose field names are the JSON keys, including the spelling propotionX and
     * propotionY.
     */
    class ShareDialogParam {
        private String message;
        private boolean hasCloseButton;
        private String imageUrl;
        private double propotionX;
        private double propotionY;
    }
}
