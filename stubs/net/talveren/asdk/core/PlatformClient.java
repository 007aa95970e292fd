package net.talveren.asdk.core;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HeaderIterator;

/**
 * Part of the stand-in for the talveren asdk: how its client answers. Every listener is answered
 * on the main thread, as the platform's client does once its server has replied; a page of a list
 * counts from 1; a placeholder image is a square of one colour; a dialog is a plain one.
 */
public class PlatformClient {

	/** The failure answer that the platform's listeners share. */
	public interface FailureListener {
		void onFailure(int statusCode, HeaderIterator headers, String response);
	}

	public static void answer(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}

	public static void fail(FailureListener listener, int statusCode, String response) {
		answer(() -> listener.onFailure(statusCode, null, response));
	}

	public static <T> List<T> page(List<T> list, int startIndex, int count) {
		int from = Math.min(list.size(), startIndex - 1);
		return new ArrayList<T>(list.subList(from, (int) Math.min(list.size(), (long) from + count)));
	}

	public static Bitmap placeholder(int size, int color) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/** A dialog whose button yes runs onYes; its Cancel button and the Back key run onNo. */
	public static AlertDialog.Builder dialog(Context context, String title, String yes, Runnable onYes, Runnable onNo) {
		return new AlertDialog.Builder(context).setTitle(title)
				.setPositiveButton(yes, (dialog, which) -> onYes.run())
				.setNegativeButton("Cancel", (dialog, which) -> onNo.run())
				.setOnCancelListener(dialog -> onNo.run());
	}
}
