/*
 * An image button that, when tapped, captures its root view with ScreenShot.capture and shows a
 * ShareDialog given that capture under the "image" key. Every constructor calls init, so the click
 * handler is set however the button is created. The dialog is built on first click unless one was
 * supplied through setShareDialog, and is reused on later clicks.
 */
package net.talveren.asdk.api.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.util.TreeMap;

import net.talveren.asdk.api.ScreenShot;

public class ScreenShotButton extends ImageButton {
    private ShareDialog mShareDialog;
    public ScreenShotButton(Context context) {
        super(context);
        init();
    }
    public ScreenShotButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public ScreenShotButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private void init() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh map on each click keeps params from an earlier tap from carrying over.
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                if(mShareDialog == null) {
                    mShareDialog = new ShareDialog(ScreenShotButton.this.getContext());
                }
                // The capture is taken on each click, so the dialog shows the screen as it is at
                // that moment.
                params.put("image", ScreenShot.capture(ScreenShotButton.this.getRootView()));
                mShareDialog.setParams(params);
                mShareDialog.show();
            }
        });
    }

    /**
     * set a specific ShareDialog.
     * @param shareDialog if shareDialog is null, a default ShareDialog is created on click.
     */
    public void setShareDialog(ShareDialog shareDialog){
        mShareDialog = shareDialog;
    }

    /**
     * get the ShareDialog
     * @return ShareDialog
     */
    public ShareDialog getShareDialog(){
        return mShareDialog;
    }
}
