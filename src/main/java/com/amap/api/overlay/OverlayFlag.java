/*
 * Pairs an integer code with an enabled switch; setEnabled returns the flag so calls can be
 * chained.
 */
package com.amap.api.overlay;

class OverlayFlag {

	int code;
	boolean enabled;
	
	public OverlayFlag(int code) {
		this.code = code;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public OverlayFlag setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}
}
