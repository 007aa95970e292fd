package net.talveren.asdk.core.notifications.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.TreeMap;

/**
 * Stand-in for the talveren asdk's notification board, whose pages come from the platform's
 * server (not rebuilt): an activity that shows the page code it was started with and its params.
 */
public class NotificationBoardActivity extends Activity {
	public static final String EXTRA_PAGE_CODE = "page_code";
	public static final String EXTRA_PARAMS = "params";

	/** Opens the board on its default page. */
	public static void launch(Activity activity) {
		launch(activity, null, null);
	}

	public static void launch(Activity activity, Integer pageCode, TreeMap<String, Object> params) {
		Intent intent = new Intent(activity, NotificationBoardActivity.class);
		intent.putExtra(EXTRA_PAGE_CODE, pageCode);
		intent.putExtra(EXTRA_PARAMS, params);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Object pageCode = getIntent().getSerializableExtra(EXTRA_PAGE_CODE);
		TextView text = new TextView(this);
		text.setText("Notification board, page " + (pageCode == null ? "default" : pageCode)
				+ "\n" + getIntent().getSerializableExtra(EXTRA_PARAMS));
		setContentView(text);
	}
}
