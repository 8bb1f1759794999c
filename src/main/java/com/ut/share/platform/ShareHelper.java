package com.ut.share.platform;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Helpers for the platform clients.
 */
public class ShareHelper {

	/**
	 * The type followed by the current time in milliseconds, so each request has its own id.
	 */
	public static String buildTransaction(String type) {
		// Type "img" at time 1234 gives "img1234"; a null type gives just the time. Two calls in
		// the same millisecond get the same id.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Decodes the picture file and scales it to width by height; null when the file cannot be
	 * decoded.
	 */
	public static Bitmap createThumbnail(String picPath, int width, int height, boolean filter) {
		Bitmap pic = BitmapFactory.decodeFile(picPath);
		if (pic == null) {
			return null;
		}
		// The aspect ratio is not kept. Width and height must both be above 0.
		return Bitmap.createScaledBitmap(pic, width, height, filter);
	}
}
