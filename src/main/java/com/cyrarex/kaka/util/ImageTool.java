package com.cyrarex.kaka.util;

import android.graphics.Bitmap;

public class ImageTool {

	/**
	 * A new grey copy of the bitmap: each pixel's luminance (0.299 R + 0.587 G + 0.114 B) in all
	 * three channels, alpha kept. The source is left as it is.
	 */
	public static Bitmap toGrayscale(Bitmap bmpOriginal) {
		int width = bmpOriginal.getWidth();
		int height = bmpOriginal.getHeight();
		// Holds every pixel at once. A 1000x1000 bitmap needs a million ints here, about 4 MB.
		int[] pixels = new int[width * height];
		bmpOriginal.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// Integer weights in thousandths keep the sum in int range. White gives
			// (299+587+114)*255/1000 = 255, and black gives 0.
			int grey = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
			pixels[i] = (p & 0xff000000) | (grey << 16) | (grey << 8) | grey;
		}
		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmpGrayscale.setPixels(pixels, 0, width, 0, 0, width, height);
		return bmpGrayscale;
	}
}
