/*
 * Runs Wyx requests off the calling thread. Each request call starts a new thread that calls
 * wyx.request and hands the listener either the string result or the IOException unwrapped from
 * UncheckedIOException.
 */
package com.telrifen.android.sdk.util;

import android.os.Bundle;

import com.telrifen.android.sdk.Wyx;

import java.io.IOException;
import java.io.UncheckedIOException;

public class WyxAsyncRunner {

    private Wyx wyx;

    public WyxAsyncRunner(Wyx wyx) {
        this.wyx = wyx;
    }

    // 在后台线程请求，结果交给listener（在该线程上回调）
    public void request(final String url, final Bundle params,
            final String method, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    listener.onComplete(wyx.request(url, method, params));
                } catch (UncheckedIOException e) {
                    // Only UncheckedIOException is caught; any other runtime exception ends the
                    // thread with no listener call.
                    listener.onIOException(e.getCause());
                }
            }
        }.start();
    }

    public interface RequestListener {
        public void onComplete(String response);
        public void onIOException(IOException e);
    }
}
