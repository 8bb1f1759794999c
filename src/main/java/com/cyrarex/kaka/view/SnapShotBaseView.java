/*
 * Renders its children into a bitmap and delivers it to a callback, once at least one global
 * layout has run. init registers the view as a global layout listener. requestSnapShot either
 * snapshots at once or sets needRequest, and onGlobalLayout then serves that request on the first
 * layout only.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class SnapShotBaseView extends FrameLayout implements
		ViewTreeObserver.OnGlobalLayoutListener {

	public SnapShotBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SnapShotBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SnapShotBaseView(Context context) {
		super(context);
		init();
	}
	
	void init(){
		ViewTreeObserver oberver = getViewTreeObserver();
		if (oberver.isAlive()) {
			oberver.addOnGlobalLayoutListener(this);
		}
	}

	@Override
	public void onGlobalLayout() {
		// Only the first global layout can serve a deferred request; once the flag is set, later
		// layouts do nothing.
		if (!onGlobalLayout) {
			if (needRequest) {
				Bitmap bitmap = createSnapshot(Bitmap.Config.ARGB_8888);
				if(response != null){
					response.onResponse(bitmap);
				}
			}
		}
		onGlobalLayout = true;
	}

	boolean onGlobalLayout = false;
	boolean needRequest ;
	onSnapShotResponse response;

	/***
	 * 生成快照
	 */
	public Bitmap createSnapshot(Bitmap.Config bitmapConfig) {
		// Uses the measured size, clamped to at least 1 by 1 because a bitmap cannot have a zero
		// or negative side; before layout this gives a 1-by-1 bitmap.
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		Log.v("Menu", "w:" + w + "-h:" + h);
		if (w <= 0) {
			w = 1;
		}
		if (h <= 0) {
			h = 1;
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, bitmapConfig);
		if (bitmap == null) {
			return null;
		}
		Resources resources = getResources();
		if (resources != null) {
			bitmap.setDensity(resources.getDisplayMetrics().densityDpi);
		}
		Canvas canvas = new Canvas(bitmap);

		this.computeScroll();
		final int restoreCount = canvas.save();

		// dispatchDraw draws only the children, so this view's own background is not in the
		// snapshot.
		this.dispatchDraw(canvas);

		canvas.restoreToCount(restoreCount);

		return bitmap;
	}

	public interface onSnapShotResponse {
		public void onResponse(Bitmap bitmap);
	}

	/**
	 * Keeps the callback so a deferred request can still reach it; a later call replaces an
	 * earlier callback that is still waiting.
	 */
	public void requestSnapShot(onSnapShotResponse response) {
		this.response = response;
		if (onGlobalLayout) {
			Bitmap bitmap = createSnapshot(Bitmap.Config.ARGB_8888);
			if(response != null){
				response.onResponse(bitmap);
			}
		} else {
			needRequest = true;
		}
	}

}
