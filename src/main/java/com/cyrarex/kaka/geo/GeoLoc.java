package com.cyrarex.kaka.geo;

import android.location.Location;

import com.cyrarex.kaka.location.LocationInfo;
import com.cyrarex.kaka.location.LocationService;

/**
 * The location in the forms the requests send, read from LocationService's last fix.
 */
public class GeoLoc {

	/** The store category that the store searches send (as the store list request does). */
	private static final String STORE_CATEGORY = "1000119";

	private static GeoLoc instance;

	/**
	 * Synchronized so concurrent first calls share one instance.
	 */
	public static synchronized GeoLoc getInstance() {
		if (instance == null) {
			instance = new GeoLoc();
		}
		return instance;
	}

	/**
	 * Starts the location updates if they are not running (LocationService must have been
	 * initialised, as the main screen does).
	 */
	public void requestrLocation() {
		LocationService.getInstance().start();
	}

	public void removeAllLocactionUpdates() {
		// Also drops every LocationService listener, and they must be added again after a restart.
		LocationService.getInstance().destroy();
	}

	/**
	 * The last fix, or null.
	 */
	public Location getLocation() {
		LocationInfo info = LocationService.getInstance().getLocationInfo();
		return info == null ? null : info.getLocation();
	}

	/**
	 * Latitude and longitude in integer microdegrees, "latE6,lngE6"; "0,0" without a fix.
	 */
	public String getE6LocationInfo() {
		String gps = getLocationInfo();
		return gps == null ? "0,0" : gps;
	}

	/**
	 * The same "latE6,lngE6" text, or null without a fix (the request then leaves gps out).
	 */
	public String getLocationInfo() {
		LocationInfo info = LocationService.getInstance().getLocationInfo();
		if (info == null) {
			return null;
		}
		// The casts truncate. Example: 31.5 and 121.25 give "31500000,121250000".
		return (int) (info.getLatitude() * 1E6) + "," + (int) (info.getLongitude() * 1E6);
	}

	/**
	 * Every city gets the same category.
	 */
	public String getCategory(String cityId) {
		return STORE_CATEGORY;
	}
}
