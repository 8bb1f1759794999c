/*
 * Checks that toGrayscale returns a bitmap in which every channel holds the pixel's luminance, and
 * that the source bitmap is left unchanged.
 */
package com.cyrarex.kaka.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageToolTest {

	@Test
	public void uploadedPhotoIsTheLuminanceInEveryChannel() {
		Bitmap photo = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		photo.setPixel(0, 0, Color.RED);
		photo.setPixel(1, 0, Color.BLUE);

		Bitmap grey = ImageTool.toGrayscale(photo);

		// Red gives 76 (0.299 * 255) and blue gives 29 (0.114 * 255), in each of R, G and B.
		assertEquals(Color.rgb(76, 76, 76), grey.getPixel(0, 0));
		assertEquals(Color.rgb(29, 29, 29), grey.getPixel(1, 0));
		assertEquals(Color.RED, photo.getPixel(0, 0));
	}
}
