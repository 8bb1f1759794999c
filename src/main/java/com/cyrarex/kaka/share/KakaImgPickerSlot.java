/*
 * Image button that keeps its own pixel size, taken from exact measure specs, and lets code set a
 * new height. Its public fields carry a status from the IMGSLOTSTATUS constants, three image URI
 * strings, an output format (JPEG by default) and an extension for callers to read and set.
 */
package com.cyrarex.kaka.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.taobao.util.TaoLog;
import android.util.AttributeSet;
import android.widget.ImageButton;

public final class KakaImgPickerSlot extends ImageButton {

	// slot height px
	public int mHeightPx = 0;

	// slot width px
	public int mWidthPx = 0;

	// slot status
	public int mStatus;

	// img file uris
	public String[] mUriStrList = new String[3];

	// img format
	public Bitmap.CompressFormat mFmt = Bitmap.CompressFormat.JPEG;

	// img file extension
	public String mImgExt;

	// slot status
	public static final int IMGSLOTSTATUS_IDLE = 10000;
	public static final int IMGSLOTSTATUS_UPLOADING = 10001;
	public static final int IMGSLOTSTATUS_READY = 10010;
	public static final int IMGSLOTSTATUS_DONE = 10086;

	public KakaImgPickerSlot(Context context, AttributeSet attrs) {
		super(context, attrs);

		return;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The mode sits in a spec's top bits, so an AT_MOST spec is negative and an UNSPECIFIED
		// spec of size 0 is 0; both fail this test. Height is read only when the width spec
		// passes. An EXACTLY spec of 200 px is positive, so mWidthPx becomes 200.
		if (widthMeasureSpec > 0) {
			if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
				this.mWidthPx = MeasureSpec.getSize(widthMeasureSpec);
			}

			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
				this.mHeightPx = MeasureSpec.getSize(heightMeasureSpec);
			}
		}
		// Sizes that were not exact keep their earlier values, which start at 0.
		TaoLog.Logd("_share", String.format("img slot size: %1$d x %2$d", this.mWidthPx, this.mHeightPx));

		return;
	}

	/**
	 * The width from the last exact measure is kept and only the height changes; the next measure
	 * pass can replace it. The method always returns true.
	 */
	public boolean resizeBounds(int height) {

		// set height by code
		setMeasuredDimension(this.mWidthPx, height);
		this.mHeightPx = height;

		return true;
	}
}
