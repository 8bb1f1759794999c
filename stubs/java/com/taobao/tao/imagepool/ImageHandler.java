// Stand-in for the image pool library's image handle (com.taobao.tao.imagepool).
package com.taobao.tao.imagepool;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.taobao.tao.imagepool.utility.TBDrawable;

/**
 * One use of a pooled image. A handler from ImagePool.getImageHandler or getImageHandlerInMemory
 * holds the decoded bitmap until ImagePool.releaseImageHandler; one from _createImageHandler holds
 * only the url for the pool to load.
 */
public class ImageHandler {
	final String mUrl;
	final int mCachePolicy;
	private volatile Bitmap mBitmap;

	ImageHandler(String url, int cachePolicy, Bitmap bitmap) {
		mUrl = url;
		mCachePolicy = cachePolicy;
		mBitmap = bitmap;
	}

	/** A new TBDrawable of the bitmap each call, or null once released or before loading. */
	public Drawable getDrawable() {
		return getDrawable(null);
	}

	public Drawable getDrawable(BitmapConvertor convertor) {
		Bitmap bitmap = mBitmap;
		if (bitmap == null)
			return null;
		if (convertor != null)
			bitmap = convertor.convert(bitmap);
		return new TBDrawable(ImagePool.instance().getResources(), bitmap, this);
	}

	void release() {
		mBitmap = null;
	}
}
