package net.talveren.asdk.api.ui;

import android.content.Context;

/**
 * Stand-in for the talveren asdk's share dialog: shows the "image" bitmap and the "message" (see
 * ParamsDialog); Send closes it with the shared params as the result.
 */
public class ShareDialog extends ParamsDialog {

	public ShareDialog(Context context) {
		super(context, "message");
	}

	public void switchDismissButton(boolean hasDismissButton) {
		mHasDismissButton = hasDismissButton;
	}

	/** Sizes the dialog to these shares of the screen's width and height; 0 keeps its own size. */
	public void setProportion(double proportionX, double proportionY) {
		mProportionX = proportionX;
		mProportionY = proportionY;
	}
}
