package net.talveren.asdk.api.ui;

import android.content.Context;

/**
 * Stand-in for the talveren asdk's request dialog: shows the request's title and body (see
 * ParamsDialog); Send closes it with the request's params as the result.
 */
public class RequestDialog extends ParamsDialog {

	public RequestDialog(Context context) {
		super(context, "body");
	}
}
