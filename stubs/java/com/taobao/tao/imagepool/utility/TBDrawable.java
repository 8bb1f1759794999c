// Stand-in for the image pool library's drawable (com.taobao.tao.imagepool.utility).
package com.taobao.tao.imagepool.utility;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.taobao.tao.imagepool.ImageHandler;

/** A bitmap drawable that knows the pool handler it came from, so its user can release it. */
public class TBDrawable extends BitmapDrawable {
	private final ImageHandler mImageHandler;

	public TBDrawable(Resources res, Bitmap bitmap, ImageHandler handler) {
		super(res, bitmap);
		mImageHandler = handler;
	}

	public ImageHandler getImageHandler() {
		return mImageHandler;
	}
}
