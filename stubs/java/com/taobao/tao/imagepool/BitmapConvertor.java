// Stand-in for the image pool library's bitmap converter (com.taobao.tao.imagepool).
package com.taobao.tao.imagepool;

import android.graphics.Bitmap;

/**
 * Turns a pooled bitmap into the bitmap a binder shows; ImageHandler.getDrawable(BitmapConvertor)
 * applies it.
 */
public interface BitmapConvertor {
	Bitmap convert(Bitmap bitmap);
}
