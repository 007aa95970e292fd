package net.talveren.asdk.api.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in base of the talveren asdk's request and share dialogs (the platform's server is not
 * rebuilt): a plain dialog that shows its params' title, image and text, lets the text be edited,
 * and sends or closes. The handler gets what 1 when it opens and what 2 when it closes, with obj
 * the sent params as JSON, or null when it was closed without sending.
 */
class ParamsDialog extends Dialog {
	private final String mTextKey;
	private TreeMap<String, Object> mParams = new TreeMap<String, Object>();
	private Handler mHandler;
	private JSONObject mResult;
	boolean mHasDismissButton = true;
	double mProportionX;
	double mProportionY;

	ParamsDialog(Context context, String textKey) {
		super(context);
		mTextKey = textKey;
		setOnShowListener(new OnShowListener() {
			public void onShow(DialogInterface dialog) {
				notifyHandler(1, null);
			}
		});
		setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				notifyHandler(2, mResult);
			}
		});
	}

	public void setParams(TreeMap<String, Object> params) {
		mParams = params;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	private void notifyHandler(int what, Object obj) {
		if (mHandler != null) {
			mHandler.obtainMessage(what, obj).sendToTarget();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mResult = null;
		Context context = getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (mParams.get("title") != null) {
			TextView title = new TextView(context);
			title.setId(android.R.id.text1);
			title.setText(mParams.get("title").toString());
			layout.addView(title);
		}
		if (mParams.get("image") instanceof Bitmap) {
			ImageView image = new ImageView(context);
			image.setId(android.R.id.icon);
			image.setImageBitmap((Bitmap) mParams.get("image"));
			// A full-screen capture is scaled down to a third of the screen, so the text and buttons still show.
			image.setAdjustViewBounds(true);
			image.setMaxHeight(context.getResources().getDisplayMetrics().heightPixels / 3);
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			imageParams.gravity = Gravity.CENTER_HORIZONTAL;
			layout.addView(image, imageParams);
		}
		final EditText text = new EditText(context);
		text.setId(android.R.id.edit);
		Object value = mParams.get(mTextKey);
		text.setText(value == null ? "" : value.toString());
		layout.addView(text);
		Button send = addButton(layout, android.R.id.button1, "Send");
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					JSONObject result = new JSONObject();
					for (Map.Entry<String, Object> entry : mParams.entrySet()) {
						if (!(entry.getValue() instanceof Bitmap)) {
							result.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
						}
					}
					mResult = result.put(mTextKey, text.getText().toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				dismiss();
			}
		});
		Button close = addButton(layout, android.R.id.button2, "Close");
		close.setVisibility(mHasDismissButton ? View.VISIBLE : View.GONE);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(layout);
		if (mProportionX > 0 && mProportionY > 0) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			getWindow().setLayout((int) (metrics.widthPixels * mProportionX),
					(int) (metrics.heightPixels * mProportionY));
		}
	}

	private static Button addButton(LinearLayout layout, int id, String label) {
		Button button = new Button(layout.getContext());
		button.setId(id);
		button.setText(label);
		layout.addView(button);
		return button;
	}
}
