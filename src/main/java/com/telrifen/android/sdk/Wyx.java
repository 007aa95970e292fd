/*
 * Client for a social game platform. It holds app credentials and the login session, and builds
 * signed HTTP calls for friends, achievements, leaderboards, feeds and payment tokens. Call
 * getInstance and then init before anything else, because init creates the async runner and loads
 * the saved session key. The session key lives in WyxConfig.SESSION_KEY and is persisted in the
 * "Telrifen" preferences file. The login dialog writes it there, and every request reads it
 * through getSessionKey. Each API method starts from request(Bundle), adds its own fields, may
 * sign them with the app secret, and hands them to the async runner.
 */
package com.telrifen.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telrifen.android.sdk.util.WyxAsyncRunner;
import com.telrifen.android.sdk.util.WyxDialog;
import com.telrifen.android.sdk.util.WyxSha1Util;
import com.telrifen.android.sdk.util.WyxUtil;

import java.util.HashMap;

public class Wyx {

    private static Wyx wyx = null;
    private String appKey = null;
    private String appScrect = null;
    private Context appContext = null;
    private WyxAsyncRunner wyxRunner = null;
    private String orderId = null;
    private String payId = null;
    private String desc = null;
    private long amount;
    /**
     * 保存当前的accessToken
     */
    private String sessionKey = null;

    /**
     * Lazily created process-wide instance; later calls return the same object.
     */
    public static Wyx getInstance() {
        if (wyx == null) {
            wyx = new Wyx();
        }
        return wyx;
    }

    /**
     * Does nothing when context is null. In that case the runner stays null and every API call
     * below would fail on it.
     */
    public void init(Context context, String source, String screct,
            String payId) {
        if (context != null) {
            this.appContext = context;
            this.appKey = source;
            this.appScrect = screct;
            this.payId = payId;
            this.wyxRunner = new WyxAsyncRunner(wyx);
            SharedPreferences sdata = this.appContext.getSharedPreferences(
                    "Telrifen", Context.MODE_PRIVATE);
            WyxConfig.SESSION_KEY = sdata.getString("sessionKey", null);
        }
    }

    /**
     * The order setters are private; only getToken fills these fields, so the getters show the
     * last token request.
     */
    private void setOrderId(String id) {
        this.orderId = id;
    }

    private void setDesc(String desc) {
        this.desc = desc;
    }

    private void setAmount(long amount) {
        this.amount = amount;
    }

    public String getPayId() {

        return payId;
    }

    public Context getContext() {
        return appContext;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDesc() {
        return desc;
    }

    public long getAmount() {
        return amount;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppScrect() {
        return appScrect;
    }

    /**
     * Reads the shared static each time so a key set by the login dialog or init is seen at once;
     * the field is only a cached copy.
     */
    public String getSessionKey() {
        sessionKey = WyxConfig.SESSION_KEY;
        return sessionKey;
    }

    /**
     * Clears the entire "Telrifen" preferences file, not just the session key entry.
     */
    public void clearSessionKey() {
        if (getContext() != null) {
            WyxConfig.SESSION_KEY = null;
            sessionKey = null;
            SharedPreferences.Editor sharedata = getContext().getSharedPreferences("Telrifen",
                    Context.MODE_PRIVATE).edit();
            sharedata.clear();
            sharedata.commit();
        }
    }

    public void openPaymentWebView(String url, WyxDialog.DialogListener listener) {
        WyxDialog dlg = new WyxDialog(this.getContext(), url, listener);
        dlg.show();
    }

    //首页
    /**
     * 跳转到登陆页面或者进入游戏，需要重写handleMessage()方法。 msg.what == 1 登陆成功。
     * 
     * if(msg.what == 1){ //todo something }
     * 
     * 
     */
    public void openLoginWebView(final Handler handler) {
        // With a stored session, the handler gets what=1 at once and no dialog opens. Cancelling
        // the dialog sends no message at all.
        if(getSessionKey()==null){
        WyxDialog dlg = new WyxDialog(getContext(), WyxDomain.getLandingUrl(),
                new WyxDialog.DialogListener() {

                    @Override
                    public void onComplete(Bundle values) {
                        // The access_token returned by the dialog becomes the session key, both in
                        // memory and on disk, so later launches skip the login.
                        String sessionKey = values.getString("access_token");
                        WyxConfig.SESSION_KEY = sessionKey;

                        SharedPreferences.Editor sharedata = getContext()
                                .getSharedPreferences("Telrifen",
                                        Context.MODE_PRIVATE).edit();
                        sharedata.putString("sessionKey", sessionKey);
                        sharedata.commit();
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);

                    }

                    @Override
                    public void onCancel() {
                       

                    }

                });
        dlg.show(); 
        }else{
            
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
        }

    }

    // 公共请求参数
    public HashMap<String, Object> request() {
        // Map form of the common parameters: app key as "source" plus the current session key,
        // which may be null.
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("source", getAppKey());
        parameters.put("session_key", getSessionKey());
        return parameters;
    }

    /**
     * Adds the common parameters to the caller's bundle in place and returns that same bundle.
     */
    public Bundle request(Bundle bundle) {
        bundle.putString("source", getAppKey());
        bundle.putString("session_key", getSessionKey());
        return bundle;
    }

    // 获取当前用户Id
    public String getCurrentUserId() {
        // Takes the text after the last underscore in the session key. For example,
        // "abc_def_12345" gives "12345", and a key with no underscore gives the whole key. Without
        // a session it returns "".
        String uId = "";
        if (getSessionKey() != null) {
            String[] sessionInfo = getSessionKey().split("_");
            uId = sessionInfo[sessionInfo.length - 1];
        }
        return uId;
    }

    // API

    public void showUserInfo(String uid, WyxAsyncRunner.RequestListener listener) {
        Bundle params = request(new Bundle());
        // A null uid is left out, so only source and session_key are sent.
        if (uid != null) {
            params.putString("uid", uid);
        }
        wyxRunner.request(WyxDomain.SHOW_USER_INFO_URL, params, "GET",
                listener);
    }

    public void userFriends(int page, int count, int trim, WyxAsyncRunner.RequestListener listener) {
        Bundle params = request(new Bundle());
        params.putString("page", String.valueOf(page));
        params.putString("count", String.valueOf(count));
        params.putString("trim", String.valueOf(trim));
        wyxRunner.request(WyxDomain.CURENT_USER_FRIENDS_URL, params, "GET",
                listener);

    }

    public void userFriendIds(int page, int count,
            WyxAsyncRunner.RequestListener listener) {
        Bundle params = request(new Bundle());
        params.putString("page", String.valueOf(page));
        params.putString("count", String.valueOf(count));
        wyxRunner.request(WyxDomain.CURENT_USER_FRIENDS_ID_URL, params,
                "GET", listener);
    }

    public void userAppFriends(int trim, WyxAsyncRunner.RequestListener listener) {
        Bundle params = request(new Bundle());
        params.putString("trim", String.valueOf(trim));
        wyxRunner.request(WyxDomain.CURRENT_APP_FRIENDS_INFO_URL, params,
                "GET", listener);
    }

    public void userAppFriendIDS(WyxAsyncRunner.RequestListener listener) {
        Bundle params = request(new Bundle());
        wyxRunner.request(WyxDomain.CURRENT_APP_FRIENDS_ID_URL, params,
                "GET", listener);
    }

    public void userIsFriend(String uid1, String uid2,
            WyxAsyncRunner.RequestListener listener) {
        Bundle params = request(new Bundle());
        params.putString("uid1", uid1);
        params.putString("uid2", uid2);
        wyxRunner.request(WyxDomain.IS_FRIENDS_URL, params, "GET", listener);
    }

    public void showCurrentUserAchievement(WyxAsyncRunner.RequestListener listener) {
        Bundle params = request(new Bundle());
        wyxRunner.request(WyxDomain.GET_ACHIEVEMENTS_URL, params, "POST",
                listener);
    }

    public void postUserAchievement(int achv_id, WyxAsyncRunner.RequestListener listener) {
        Bundle params = request(new Bundle());
        params.putString("achv_id", String.valueOf(achv_id));
        // Signed call: the encoded parameters plus the app secret are SHA-1 hashed, and the
        // lowercase hex digest is added as "signature". The signature is added last, so it covers
        // every field put before it.
        params.putString("platform_id", "4");
        params.putString("timestamp",
                String.valueOf(WyxUtil.getTimestamp()));
        String signTmp = WyxUtil.encodeUrl(params) + this.getAppScrect();
        WyxSha1Util util = new WyxSha1Util();
        String signature = util.getDigestOfString(signTmp.getBytes())
                .toLowerCase(); 
        params.putString("signature", signature);
        wyxRunner.request(WyxDomain.SET_ACHIEVEMENTS_URL, params, "POST",
                listener);
    }

    public void postLeaderboards(int rank_id, int value,
            WyxAsyncRunner.RequestListener listener) {
        Bundle params = request(new Bundle());
        params.putString("rank_id", String.valueOf(rank_id));
        params.putString("value", String.valueOf(value));
        params.putString("platform_id", "4");
        params.putString("timestamp",
                String.valueOf(WyxUtil.getTimestamp()));
        String signTmp = WyxUtil.encodeUrl(params) + this.getAppScrect();
        WyxSha1Util util = new WyxSha1Util();
        String signature = util.getDigestOfString(signTmp.getBytes())
                .toLowerCase();
        params.putString("signature", signature);
        wyxRunner.request(WyxDomain.SET_LEADERBOARDS_URL, params, "POST",
                listener);
    }

    public void getFrendsLeaderboards(int rank_id, WyxAsyncRunner.RequestListener listener)

    {
        Bundle params = request(new Bundle());
        params.putString("rank_id", String.valueOf(rank_id));
        wyxRunner.request(WyxDomain.GET_FRIENDS_LEADERBORDS_URL, params,
                "GET", listener);
    }

    public void leaderboardsIncrement(int rank_id, int value,
            WyxAsyncRunner.RequestListener listener) {
        Bundle params = request(new Bundle());
        params.putString("rank_id", String.valueOf(rank_id));
        params.putString("value", String.valueOf(value));
        params.putString("platform_id", "4");
        params.putString("timestamp",
                String.valueOf(WyxUtil.getTimestamp()));
        String signTmp = WyxUtil.encodeUrl(params) + this.getAppScrect();
        WyxSha1Util util = new WyxSha1Util();
        String signature = util.getDigestOfString(signTmp.getBytes())
                .toLowerCase();
        params.putString("signature", signature);
        wyxRunner.request(WyxDomain.LEADERBORDS_COUNT_URL, params, "POST",
                listener);
    }

    public void getTotalLeaderboards(int rank_id, WyxAsyncRunner.RequestListener listener) {
        Bundle params = request(new Bundle());
        params.putString("rank_id", String.valueOf(rank_id));
        wyxRunner.request(WyxDomain.GET_TOTAL_LEADERBORDS_URL, params,
                "GET", listener);
    }

    public void sendFeed(String status, byte[] bs, int secrets,
            WyxAsyncRunner.RequestListener listener) {
        Bundle params = request(new Bundle());
        params.putString("timestamp",
                String.valueOf(WyxUtil.getTimestamp()));
        params.putString("status", status);
        params.putString("secrets", String.valueOf(secrets));
        // The uid comes from the session key through getCurrentUserId.
        params.putString("uid", getCurrentUserId());
        String signTmp = WyxUtil.encodeUrl(params) + this.getAppScrect();
        WyxSha1Util util = new WyxSha1Util();
        String signature = util.getDigestOfString(signTmp.getBytes())
                .toLowerCase();
        params.putString("signature", signature);
        // The picture bytes are added after signing, so they are not part of the signature.
        params.putByteArray("pic", bs);
        wyxRunner.request(WyxDomain.FEED_URL, params, "POST", listener);

    }

    public void getToken(long amount, String desc, WyxAsyncRunner.RequestListener listener) {
        Bundle params = request(new Bundle());
        params.putString("timestamp",
                String.valueOf(WyxUtil.getTimestamp()));
        // The order id is the pay id followed by WyxUtil.getTimeFlag(), and it is remembered for
        // getOrderId.
        String order_id = getPayId() + WyxUtil.getTimeFlag();
        params.putString("order_id", order_id);
        setOrderId(order_id);
        WyxUtil.debug("order_id "+order_id);
        params.putString("amount", String.valueOf(amount));
        setAmount(amount);
        WyxUtil.debug("amount "+String.valueOf(amount));
        params.putString("desc", desc);
        setDesc(desc);
        WyxUtil.debug("desc "+desc);
        // "sign" is the MD5 of "order_id|amount|desc|secret", for example "P1xyz|100|gem|secret".
        // It is put before the SHA-1 signature is computed, so the signature covers it too.
        params.putString("sign", WyxUtil.md5(order_id + "|"
                + String.valueOf(amount) + "|" + desc + "|" + getAppScrect()));
        WyxUtil.debug("sign  "+WyxUtil.md5(order_id + "|"
                + String.valueOf(amount) + "|" + desc + "|" + getAppScrect()));
        String signTmp = WyxUtil.encodeUrl(params) + this.getAppScrect();
        WyxSha1Util util = new WyxSha1Util();
        String signature = util.getDigestOfString(signTmp.getBytes())
                .toLowerCase();
        params.putString("signature", signature);
        wyxRunner.request(WyxDomain.REQUEST_TOKEN, params, "GET", listener);
    }

    /**
     * Synchronous dispatch: the feed endpoint goes through the photo upload path, and every other
     * URL goes through openUrl. It returns the response text.
     */
    public String request(String url, String method, Bundle params) {
        if (WyxDomain.FEED_URL.equals(url)) {
            return WyxUtil.upLoadPhoto(url, method, params);
        } else {
            return WyxUtil.openUrl(url, method, params);
        }
    }

}
