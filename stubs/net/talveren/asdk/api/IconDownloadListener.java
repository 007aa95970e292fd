package net.talveren.asdk.api;

import android.graphics.Bitmap;

import net.talveren.asdk.core.PlatformClient;

/**
 * Stand-in for the talveren asdk's answer to an image download (see GreeUser).
 */
public interface IconDownloadListener extends PlatformClient.FailureListener {
	void onSuccess(Bitmap image);
}
