/*
 * Builds and sends the SDK's HTTP requests. encodeUrl turns a Bundle's string values into a sorted
 * query; openUrl puts it after the URL for GET or in a form body otherwise. upLoadPhoto builds a
 * multipart body instead. Both end in send, which can reroute the host through a system property
 * and returns the reply as UTF-8 text. getBrowseUrl parses a redirect URL back into a Bundle.
 */
package com.telrifen.android.sdk.util;

import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

public class WyxUtil {

    private static final String TAG = "Wyx";
    // 设置后（如 http://127.0.0.1:8080）替换WyxDomain地址的协议和主机；不设置时用原地址
    public static final String API_URL_PROPERTY = "wyx.api.url";
    private static final String BOUNDARY = "----WyxFormBoundary7d4a6d158c9";

    // 参数按键名排序拼接，签名可以重新算出；非字符串的值（如图片）不在其中
    public static String encodeUrl(Bundle params) {
        StringBuilder sb = new StringBuilder();
        // TreeSet orders the keys, so {b=2, a=1} yields "a=1&b=2" whatever order the Bundle holds
        // them in.
        for (String key : new TreeSet<String>(params.keySet())) {
            Object value = params.get(key);
            if (value instanceof String) {
                // The ampersand goes before every pair but the first; a Bundle with no string
                // values gives an empty string.
                sb.append(sb.length() > 0 ? "&" : "").append(key).append('=')
                        .append(urlCode((String) value, false));
            }
        }
        return sb.toString();
    }

    // 解析回调地址 wyx<appKey>://success?access_token=...&... 的参数
    public static Bundle getBrowseUrl(String url) {
        Bundle values = new Bundle();
        for (String pair : url.substring(url.indexOf('?') + 1).split("[&#]")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pieces with no '=' or with an empty key; a later duplicate key
            // overwrites the earlier one.
            if (eq > 0) {
                values.putString(urlCode(pair.substring(0, eq), true),
                        urlCode(pair.substring(eq + 1), true));
            }
        }
        return values;
    }

    // 秒
    public static long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    // 订单号的时间部分
    public static String getTimeFlag() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    public static String md5(String text) {
        // Reuses the hex helper and lowercases it; getBytes uses the platform default charset.
        return WyxSha1Util.digest("MD5", text.getBytes()).toLowerCase();
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    // GET参数放在地址后，POST以表单提交；网络错误抛出UncheckedIOException
    public static String openUrl(String url, String method, Bundle params) {
        String query = encodeUrl(params);
        if ("GET".equals(method)) {
            return send(url + "?" + query, method, null, null);
        }
        return send(url, method, "application/x-www-form-urlencoded", query.getBytes());
    }

    // multipart/form-data，"pic"等字节数组作为文件提交
    public static String upLoadPhoto(String url, String method, Bundle params) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value == null) {
                continue;
            }
            // byte[] values become file parts named <key>.jpg with an image/jpeg type; any other
            // value is sent as its toString text. Unlike encodeUrl, part order follows the
            // Bundle's own key order.
            boolean file = value instanceof byte[];
            write(body, ("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key
                    + (file ? "\"; filename=\"" + key + ".jpg\"\r\nContent-Type: image/jpeg" : "\"")
                    + "\r\n\r\n").getBytes());
            write(body, file ? (byte[]) value : value.toString().getBytes());
            write(body, "\r\n".getBytes());
        }
        write(body, ("--" + BOUNDARY + "--\r\n").getBytes());
        return send(url, method, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    private static String send(String url, String method, String contentType, byte[] body) {
        try {
            String base = System.getProperty(API_URL_PROPERTY);
            if (base != null) {
                url = base + url.substring(url.indexOf('/', url.indexOf("//") + 2));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // For HTTP error statuses getInputStream throws IOException, so those replies surface
            // as UncheckedIOException rather than as a body.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                response.write(buffer, 0, n);
            }
            in.close();
            conn.disconnect();
            return response.toString("UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String urlCode(String text, boolean decode) {
        try {
            return decode ? URLDecoder.decode(text, "UTF-8") : URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
