// Stand-in for the statistics SDK's device information reader, written from its callers.
package com.taobao.statistic.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * The udid is a random id made on first use and kept in the app's preferences; imei and imsi come
 * from the telephony service, "" when it refuses or has none.
 */
public class DeviceInfo {
	private static Device device;

	public static synchronized Device getDevice(Context context) {
		if (device == null) {
			SharedPreferences prefs = context.getSharedPreferences("usertrack_device", Context.MODE_PRIVATE);
			String udid = prefs.getString("udid", null);
			if (udid == null) {
				udid = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString("udid", udid).commit();
			}
			String imei = null;
			String imsi = null;
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				imei = tm.getDeviceId();
				imsi = tm.getSubscriberId();
			} catch (Exception e) {
				// no telephony or no permission: the ids stay empty
			}
			device = new Device(udid, imei == null ? "" : imei, imsi == null ? "" : imsi);
		}
		return device;
	}
}
