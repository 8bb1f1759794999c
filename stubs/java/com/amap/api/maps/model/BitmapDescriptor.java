// Stand-in for the map SDK's marker icon: the resource it names (0 for the default icon).
package com.amap.api.maps.model;

public class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
