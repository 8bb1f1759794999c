package android.taobao.util;

import java.util.Random;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Device identifiers. getImei and getImsi never return null: when the phone does not give the
 * value (no SIM, no permission), a random 15-digit value is made once and kept, so that request
 * parameters and the keys made from them stay the same across calls and starts.
 */
public class PhoneInfo {
	/**
	 * Generated identifiers live in this private preferences file, so clearing app data makes new
	 * ones.
	 */
	private static final String PREFS = "phone_info";

	/**
	 * The IMEI that the phone reports, or null.
	 */
	public static String getOriginalImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A missing permission throws here and gives null.
			return tm.getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The IMSI that the phone reports, or null.
	 */
	public static String getOriginalImsi(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getSubscriberId();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getImei(Context context) {
		String imei = getOriginalImei(context);
		// An empty value also counts as missing; a reported value is trimmed.
		return TextUtils.isEmpty(imei) ? kept(context, "imei") : imei.trim();
	}

	public static String getImsi(Context context) {
		String imsi = getOriginalImsi(context);
		return TextUtils.isEmpty(imsi) ? kept(context, "imsi") : imsi.trim();
	}

	/**
	 * Synchronized so that two threads asking at once do not make and store two different values.
	 */
	private static synchronized String kept(Context context, String name) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String value = prefs.getString(name, null);
		if (value == null) {
			Random random = new Random();
			StringBuilder sb = new StringBuilder();
			// Leading zeros are kept, because the value is stored as text.
			for (int i = 0; i < 15; i++) {
				sb.append(random.nextInt(10));
			}
			value = sb.toString();
			// commit writes to disk before returning, so the same value comes back on the next
			// start.
			prefs.edit().putString(name, value).commit();
		}
		return value;
	}

	/**
	 * The Wi-Fi MAC address, or null.
	 */
	public static String getLocalMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Any failure, including no Wi-Fi service, gives null.
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getSerialNum() {
		return android.os.Build.SERIAL;
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
