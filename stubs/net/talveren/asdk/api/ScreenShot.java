package net.talveren.asdk.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Stand-in for the talveren asdk's screenshot helper: draws the view into a new bitmap.
 */
public class ScreenShot {

	public static Bitmap capture(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
