// Stand-in for the statistics SDK's device identity, written from its callers.
package com.taobao.statistic.core;

/** Each id is "" when the device does not give it. */
public class Device {
	private final String udid;
	private final String imei;
	private final String imsi;

	Device(String udid, String imei, String imsi) {
		this.udid = udid;
		this.imei = imei;
		this.imsi = imsi;
	}

	public String getUdid() {
		return udid;
	}

	public String getImei() {
		return imei;
	}

	public String getImsi() {
		return imsi;
	}
}
