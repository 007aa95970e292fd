package net.talveren.asdk.api.ui;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.TreeMap;

/**
 * Stand-in for the talveren asdk's dashboard, whose pages come from the platform's server (not
 * rebuilt): a plain dialog naming the dashboard type and its params. Callable from any thread.
 */
public class Dashboard {

	public static void launch(final Activity activity, final int type, final TreeMap<String, Object> params) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setTitle("Dashboard " + type)
						.setMessage(String.valueOf(params)).setPositiveButton("Close", null).show();
			}
		});
	}
}
