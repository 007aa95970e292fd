/*
 * Shows a cancelable, title-less dialog holding a WebView over a white backdrop and reports how
 * the web flow ended to a DialogListener. The inner WebViewClient checks each navigation. A
 * success callback URL or a payment-success marker leads to onComplete and closes the dialog. A
 * cancel callback URL or any load error leads to onCancel and closes it. A cleanCookie marker
 * wipes cache and cookies and reloads the landing page. A separate progress dialog is shown at
 * every page start and dismissed at every page finish.
 */
package com.telrifen.android.sdk.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telrifen.android.sdk.Wyx;
import com.telrifen.android.sdk.WyxDomain;

public class WyxDialog extends Dialog {
    private String mUrl;
    private DialogListener mListener;
    private WyxCustomProgressDialog mSpinner;
    private WebView mWebView;
    private FrameLayout mContent;
    private WyxWebViewClient wyxWebViewClient;
    /**
     * Only stores the URL and listener; nothing loads until onCreate runs, when the dialog is
     * first shown. The listener is called on every outcome path, so it must not be null.
     */
    public WyxDialog(Context context , String url ,DialogListener listener) {
        super(context);
        this.mUrl = url;
        mListener = listener;
    }
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title removal must happen before setContentView on the last line of this method, because
        // Android rejects window feature requests after content is set.
        this.setCancelable(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner = new WyxCustomProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.init(null, null);
        mContent = new FrameLayout(getContext());
        Display display = this.getWindow().getWindowManager().getDefaultDisplay();
        ImageView backImageView = new ImageView(this.getContext());
        // The backdrop is sized to the full display in pixels and painted white, so the area
        // behind the WebView stays white while pages load.
        backImageView.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth(), display.getHeight()));
        backImageView.setBackgroundColor(Color.WHITE);
        mContent.addView(backImageView);
        setUpWebView();
        setContentView(mContent);
    }
    private void setUpWebView() {
        mWebView = new WebView(getContext());
        // Added after the backdrop so the WebView is drawn above it in the FrameLayout.
        mContent.addView(mWebView , new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        wyxWebViewClient = new WyxWebViewClient();
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(true);
        mWebView.setWebViewClient(wyxWebViewClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.loadUrl(mUrl);
    }
    private class WyxWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // callback URLs use the "wyx<appKey>://" scheme
            if (url.contains("wyx"+Wyx.getInstance().getAppKey() + "://success")) {
                Bundle values = WyxUtil.getBrowseUrl(url);
                mListener.onComplete(values);
                WyxDialog.this.dismiss();
                // Returning true keeps the WebView from trying to load the custom-scheme callback
                // itself.
                return true;
            } else if (url.contains("wyx"+Wyx.getInstance().getAppKey() + "://cancle")) {
                mListener.onCancel();
                WyxDialog.this.dismiss();
                return true;
            }else if (url.contains("cleanCookie")){
                view.clearCache(true);
                CookieManager.getInstance().removeAllCookie();
                // Cache and cookies are wiped before the reload, so the landing page starts
                // without the earlier session.
                view.loadUrl(WyxDomain.getLandingUrl());
                return true;
            }else if(url.contains("paymentsuccess=1")){
                Bundle values = new Bundle();
                values.putInt("paymentStatus", 1);
                mListener.onComplete(values);
                WyxDialog.this.dismiss();
                return true;
            }
            // False lets the WebView load every other URL normally.
            return false;
        }
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Every load error is reported as a cancel, so the listener cannot tell a failure from
            // a user cancel.
            mListener.onCancel();
            WyxDialog.this.dismiss();
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mSpinner.show();
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mSpinner.dismiss();
            // Repeats the payment marker check for pages that reach the finish stage, such as a
            // page loaded by loadUrl, which does not pass through shouldOverrideUrlLoading.
            if(url.contains("paymentsuccess=1")){
                Bundle values = new Bundle();
                values.putInt("paymentStatus", 1);
                mListener.onComplete(values);
                WyxDialog.this.dismiss();
            }


        }
    }
    /**
     * Centers the window at 90% of display width and 80% of height. For a 1080x1920 display:
     * padding 108, x offset 108/16 = 6, width 1080*9/10 = 972, height 1920*8/10 = 1536.
     */
    protected void setDialogSize() {
        int dialogPadding = this.getWindow().getWindowManager().getDefaultDisplay().getWidth()/10;
        int xDimension = dialogPadding/16;
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.x = xDimension;
        layoutParams.width = this.getWindow().getWindowManager().getDefaultDisplay().getWidth() * 9/10;
        layoutParams.height = this.getWindow().getWindowManager().getDefaultDisplay().getHeight() * 8/10;
        getWindow().setAttributes(layoutParams);
        addContentView(mContent, layoutParams);
    }
    /**
     * onComplete receives either the values WyxUtil.getBrowseUrl returns for the success URL or a
     * Bundle whose "paymentStatus" is 1.
     */
    public interface DialogListener {
        public void onComplete(Bundle values);
        public void onCancel();
    }
}
