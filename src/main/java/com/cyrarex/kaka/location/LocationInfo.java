package com.cyrarex.kaka.location;

import android.location.Location;

/**
 * One fix of the device: degrees, and the city name when the reverse lookup gave one (else null).
 */
public class LocationInfo {

	private final Location location;
	private final String city;

	/**
	 * Only LocationService creates these. The city is fixed here, and a later lookup brings a new
	 * LocationInfo.
	 */
	LocationInfo(Location location, String city) {
		this.location = location;
		this.city = city;
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	public String getCity() {
		return city;
	}

	/**
	 * The Location handed in by the provider.
	 */
	public Location getLocation() {
		return location;
	}
}
