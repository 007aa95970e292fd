package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevan.BRPlugins.PackageSelector;

import java.util.UUID;

/**
 * Stand-in for the old Facebook Android SDK's session (com.facebook.android.Facebook). Facebook's
 * login servers can't be reached here, so authorize shows a plain login dialog with the Facebook
 * icon and a close button: "Log in" gives a new access token that lasts EXPIRES_IN seconds, the
 * close button or Back cancels. An activity result for the request code given to authorize ends a
 * pending login too: RESULT_OK with an "access_token" extra (and "expires_in", 0 for never) logs
 * in, anything else cancels.
 */
public class Facebook {

	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";
	public static final long EXPIRES_IN = 60L * 24 * 60 * 60;

	private volatile String mAccessToken = null;
	private volatile long mAccessExpires = 0;
	private int mAuthActivityCode;
	private DialogListener mAuthDialogListener;
	private AlertDialog mLoginDialog;

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	public Facebook(String appId) {
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		mAuthActivityCode = activityCode;
		mAuthDialogListener = listener;

		LinearLayout title = new LinearLayout(activity);
		ImageView icon = new ImageView(activity);
		icon.setImageResource(PackageSelector.instance.getFacebookIconId());
		title.addView(icon);
		TextView name = new TextView(activity);
		name.setText("Facebook");
		title.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		ImageButton close = new ImageButton(activity);
		close.setId(android.R.id.closeButton);
		close.setImageResource(PackageSelector.instance.getFacebookCloseId());
		title.addView(close);

		mLoginDialog = new AlertDialog.Builder(activity)
			.setCustomTitle(title)
			.setMessage("Log in and allow: " + TextUtils.join(", ", permissions))
			.setPositiveButton("Log in", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Bundle values = new Bundle();
					values.putString(TOKEN, UUID.randomUUID().toString());
					values.putString(EXPIRES, String.valueOf(EXPIRES_IN));
					endLogin(values);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					endLogin(null);
				}
			})
			.show();
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mLoginDialog.cancel();
			}
		});
	}

	/** Ends the pending login on the main thread: values null cancels, else they hold the token. */
	private void endLogin(Bundle values) {
		DialogListener listener = mAuthDialogListener;
		if (listener == null) {
			return;
		}
		mAuthDialogListener = null;
		mLoginDialog.dismiss();
		if (values == null) {
			listener.onCancel();
			return;
		}
		long expiresIn = Long.parseLong(values.getString(EXPIRES, "0"));
		mAccessExpires = expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000;
		mAccessToken = values.getString(TOKEN);
		listener.onComplete(values);
	}

	public void authorizeCallback(final int requestCode, final int resultCode, final Intent data) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (requestCode == mAuthActivityCode) {
					boolean loggedIn = resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(TOKEN) != null;
					endLogin(loggedIn ? data.getExtras() : null);
				}
			}
		});
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
