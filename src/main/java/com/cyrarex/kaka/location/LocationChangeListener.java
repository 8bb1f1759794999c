package com.cyrarex.kaka.location;

/**
 * Updates arrive on the main looper. A last known fix is delivered on the thread that called
 * start.
 */
public interface LocationChangeListener {

	/**
	 * Once after each start: true with the first fix, or false with null when no provider can
	 * give one.
	 */
	public void onLocationGot(boolean result, LocationInfo locationInfo);

	/**
	 * Every new fix.
	 */
	public void onLocationChanged(LocationInfo locationInfo);
}
