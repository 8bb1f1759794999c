package com.cyrarex.kaka.widget;

/**
 * Time-driven radius of RoundScanView's clear circle: opens from 0 to the radius (zoom out) or
 * shuts from the radius to 0 (zoom in), linearly over the duration from start(). The view polls
 * it with getTransformation on each frame.
 */
public class RadiusZoomAnimation {

	public static class Transformation {
		public float radius;
	}

	public interface AnimatonListener {
		void onAnimationStart();

		void onAnimationRepeat();

		void onAnimationEnd();
	}

	private final int mRadius;
	private final boolean mZoomOut;
	private boolean mFillAfter;
	private long mDuration;
	/**
	 * -1 means not started. start() sets it; reset() puts it back.
	 */
	private long mStartTime = -1;
	private boolean mStarted;
	private boolean mEnded;
	private AnimatonListener mListener;

	/**
	 * @param radius full radius of the circle
	 * @param zoomOut true opens the circle, false shuts it
	 * @param fillAfter whether the animation keeps its end state (see isFillAfter)
	 */
	public RadiusZoomAnimation(int radius, boolean zoomOut, boolean fillAfter) {
		mRadius = radius;
		mZoomOut = zoomOut;
		mFillAfter = fillAfter;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public void setfillAfter(boolean fillAfter) {
		mFillAfter = fillAfter;
	}

	public boolean isFillAfter() {
		return mFillAfter;
	}

	public int getRadius() {
		return mRadius;
	}

	public void setAnimationListener(AnimatonListener listener) {
		mListener = listener;
	}

	public void start() {
		// Wall-clock time. The currentTime passed to getTransformation must come from
		// System.currentTimeMillis too.
		mStartTime = System.currentTimeMillis();
	}

	public void reset() {
		// Clears the once-only flags, so the listener hears start and end again after the next
		// start().
		mStartTime = -1;
		mStarted = false;
		mEnded = false;
	}

	/**
	 * Sets outTransformation.radius to the radius at currentTime and returns true while the
	 * animation runs; after its end (listener told once) the radius is the end value and it returns
	 * false. Before start() it returns false and leaves the radius as given.
	 */
	public boolean getTransformation(long currentTime, Transformation outTransformation) {
		if (mStartTime < 0) {
			return false;
		}
		// onAnimationStart fires on the first frame after start(), not inside start().
		if (!mStarted) {
			mStarted = true;
			if (mListener != null)
				mListener.onAnimationStart();
		}
		// A duration of 0 or less jumps straight to the end; times before the start count as 0.
		// E.g. radius 100, duration 400, 100 ms in: fraction 0.25, so radius 25 when opening and
		// 75 when shutting.
		float fraction = mDuration <= 0 ? 1f
				: Math.max(0f, Math.min(1f, (currentTime - mStartTime) / (float) mDuration));
		outTransformation.radius = mRadius * (mZoomOut ? fraction : 1f - fraction);
		// Reaching exactly the duration counts as ended.
		if (fraction < 1f) {
			return true;
		}
		if (!mEnded) {
			mEnded = true;
			if (mListener != null)
				mListener.onAnimationEnd();
		}
		return false;
	}
}
