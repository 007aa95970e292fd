package net.talveren.asdk.api.ui;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the talveren asdk's status bar: a plain dark bar that holds a ScreenShotButton when
 * asked. The type (0 fixed, 1 and 2 expanding) is not rebuilt.
 */
public class StatusBar extends LinearLayout {

	public StatusBar(Context context) {
		this(context, 0, false);
	}

	public StatusBar(Context context, int type, boolean usesCaptureButton) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		setBackgroundColor(0xFF303040);
		setMinimumWidth((int) (160 * density));
		setMinimumHeight((int) (48 * density));
		if (usesCaptureButton) {
			ScreenShotButton button = new ScreenShotButton(context);
			button.setImageResource(android.R.drawable.ic_menu_camera);
			addView(button);
		}
	}
}
