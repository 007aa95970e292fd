/*
 * ProgressDialog whose init sets title and message and switches to indeterminate mode, a spinner
 * instead of a bar.
 */
package com.telrifen.android.sdk.util;

import android.app.ProgressDialog;
import android.content.Context;

// 页面加载时显示的等待框
public class WyxCustomProgressDialog extends ProgressDialog {

    public WyxCustomProgressDialog(Context context) {
        super(context);
    }

    public void init(String title, String message) {
        setTitle(title);
        setMessage(message);
        setIndeterminate(true);
    }
}
