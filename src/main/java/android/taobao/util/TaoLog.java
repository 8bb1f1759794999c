/*
 * Every logging method checks one static flag, which starts false, and only then forwards tag and
 * message to the android.util.Log method of the same level.
 */
package android.taobao.util;

import android.util.Log;

/**
 * Log calls of the library, written to android.util.Log only while the switch is on.
 */
public class TaoLog {
	/**
	 * Static, so one setLogSwitcher call turns logging on or off for every caller in the process
	 * at once.
	 */
	private static boolean logSwitcher = false;

	public static void setLogSwitcher(boolean on) {
		logSwitcher = on;
	}

	public static boolean getLogStatus() {
		return logSwitcher;
	}

	public static void Logd(String tag, String msg) {
		if (logSwitcher) {
			// String.valueOf turns a null message into the text "null", so Log never receives a
			// null message.
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void Logi(String tag, String msg) {
		if (logSwitcher) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void Loge(String tag, String msg) {
		if (logSwitcher) {
			Log.e(tag, String.valueOf(msg));
		}
	}

	public static void Logv(String tag, String msg) {
		if (logSwitcher) {
			Log.v(tag, String.valueOf(msg));
		}
	}

	public static void Logw(String tag, String msg) {
		if (logSwitcher) {
			Log.w(tag, String.valueOf(msg));
		}
	}
}
