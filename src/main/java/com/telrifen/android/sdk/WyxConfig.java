/*
 * Holds the session key as a mutable static, null until set.
 */
package com.telrifen.android.sdk;

public class WyxConfig {

    /**
     * 当前的session key（登录返回的access_token），init时从SharedPreferences读出
     */
    public static String SESSION_KEY = null;
}
