// Stand-in for the map SDK's control settings.
package com.amap.api.maps;

public class UiSettings {
	private boolean zoomControlsEnabled = true;

	/**
	 * Only stored here; nothing reads it, unlike the SDK, where it shows or hides the zoom
	 * buttons.
	 */
	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
