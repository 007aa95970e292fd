/*
 * Hashes bytes and renders the digest as uppercase hex; digest is shared with WyxUtil.md5.
 */
package com.telrifen.android.sdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WyxSha1Util {

    // SHA-1摘要，十六进制（大写）
    public String getDigestOfString(byte[] bytes) {
        return digest("SHA-1", bytes);
    }

    static String digest(String algorithm, byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) {
                // %02X keeps two digits per byte, so 0x0A becomes "0A" and a SHA-1 result is 40
                // characters.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
