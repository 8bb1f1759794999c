package com.ut.share.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers for the share pictures.
 */
public class ShareUtils {

	public interface QRCodeCallback {
		void onGenerated(boolean success);
	}

	/**
	 * Writes the QR code picture to savePath on a worker thread, then tells the callback on that
	 * thread whether it was written.
	 */
	public static void generateQRCode(final String savePath, final QrCodeGenerator generator,
			final QRCodeCallback callback) {
		// The callback runs on this worker thread, so a caller that touches views must post back
		// to the main thread.
		new Thread(new Runnable() {
			public void run() {
				// Creates the folder first; if it already exists, mkdirs returns false and that is
				// ignored.
				new File(savePath).getParentFile().mkdirs();
				generator.setImagePath(savePath);
				callback.onGenerated(generator.execute());
			}
		}).start();
	}

	/**
	 * Saves the bitmap to path in the given format, making the folder when missing; false when it
	 * could not be written.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 100; PNG ignores the quality value.
			return bitmap.compress(format, 100, out);
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					// A failed close is swallowed, and the result of compress stands.
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
