/*
 * Fixed endpoint addresses for the platform's game API on two hosts, plus a builder for the login
 * page address. Wyx passes each constant to the async runner, and the login dialog opens the
 * address from getLandingUrl.
 */
package com.telrifen.android.sdk;

import android.os.Bundle;

import com.telrifen.android.sdk.util.WyxUtil;

public class WyxDomain {

    //获取游戏排行版
    public final static String GAME_RANK_URL = "https://sae-cname-2.game.weibo.com/api/1/leaderboards/user_rank_summary";
    //获取游戏基本信息
    public final static String GAME_INFO_URL = "https://game.weibo.com/api/1/application/show";
    //发布动态
    public final static String FEED_URL = "https://game.weibo.com/api/1/statuses/upload.json";
    //获取当前游戏好友的信息
    public final static String CURRENT_APP_FRIENDS_INFO_URL = "https://api.weibo.com/game/1/user/app_friends.json";
    //获取当前游戏好友的ID
    public final static String CURRENT_APP_FRIENDS_ID_URL = "https://api.weibo.com/game/1/user/app_friend_ids.json";
    //获取当前玩家的所有好友信息
    public final static String CURENT_USER_FRIENDS_URL = "https://api.weibo.com/game/1/user/friends.json";
    //获取当前玩家的所有好友的ID
    public final static String CURENT_USER_FRIENDS_ID_URL = "https://api.weibo.com/game/1/user/friend_ids.json";
    //获取批量指定用户信息
    public final static String UID_USER_INFO_URL = "https://api.weibo.com/game/1/user/show_batch.json";
    //获取当前指定单个用户信息
    public final static String SHOW_USER_INFO_URL = "https://api.weibo.com/game/1/user/show.json";
    //获取当前用户是否是指定用户的好友
    public final static String IS_FRIENDS_URL = "https://api.weibo.com/game/1/user/are_friends.json";
    //获取当前用户在当前游戏中的成就
    public final static String GET_ACHIEVEMENTS_URL = "https://game.weibo.com/api/1/user_achievements/show_batch.json";
    //设置当前用户在当前游戏中的成就
    public final static String SET_ACHIEVEMENTS_URL = "https://api.weibo.com/game/1/achievements/set.json";
    //设置当前用户在当前游戏中的指定榜单值
    public final static String SET_LEADERBOARDS_URL = "https://api.weibo.com/game/1/leaderboards/set.json";
    //获取当前用户在当前游戏中的好友指定榜单值
    public final static String GET_FRIENDS_LEADERBORDS_URL = "https://api.weibo.com/game/1/leaderboards/get_friends.json";
    //递增当前用户在当前游戏中的指定榜单值
    public final static String LEADERBORDS_COUNT_URL = "https://api.weibo.com/game/1/leaderboards/increment.json";
    //获取当前游戏中指定榜单的总榜值
    public final static String GET_TOTAL_LEADERBORDS_URL = "https://api.weibo.com/game/1/leaderboards/get_total.json";
    //申请交易请求票据
    public final static String REQUEST_TOKEN = "https://api.weibo.com/game/1/pay/get_token.json";

    /**
     * Base of the login page; getLandingUrl appends the query string to it.
     */
    public final static String AUTHORIZE_URL = "https://game.weibo.com/oauth/auth/";

    /**
     * Builds AUTHORIZE_URL + "?" + the encoded source and response_type. It reads the app key from
     * the Wyx singleton, so source is null until init has run.
     */
    public static String getLandingUrl() {
        Bundle params = new Bundle();
        params.putString("source", Wyx.getInstance().getAppKey());
        params.putString("response_type", "android");
        return AUTHORIZE_URL+"?"+WyxUtil.encodeUrl(params);
    }
}
