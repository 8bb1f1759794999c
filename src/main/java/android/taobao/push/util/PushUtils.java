/*
 * Stores a push key and a user token as strings in one private SharedPreferences file, reads them
 * back with "" as the default, and clears either the whole file or only the token. The setters,
 * getters and clear methods share the same file name and key constants, so they only see each
 * other's values through those constants. It also sorts server error code strings into internal
 * errors and maps a device id to a stable bucket in [0, total).
 */
package android.taobao.push.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

public class PushUtils {
	private static final String TAG = "PushUtils";
	private static final String PUSH_KEY_STORAGE = "push_key_storage";
	private static final String PUSH_KEY = "push_Key";
	private static final String PUSH_USER_TOKEN = "push_user_token";

	public static void setPushKey(Context context, String pushKey) {
		// Only whether the value is empty is logged, never the value itself.
		TaoLog.Logd(TAG, "savePushKey, empty:" + TextUtils.isEmpty(pushKey));
		SharedPreferences prefs = context.getSharedPreferences(PUSH_KEY_STORAGE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PUSH_KEY, pushKey);
		// commit writes synchronously before returning; its boolean result is not checked.
		editor.commit();
	}

	public static void setPushUserToken(Context context, String userToken) {
		TaoLog.Logd(TAG, "setPushUserToken, empty:" + TextUtils.isEmpty(userToken));
		SharedPreferences prefs = context.getSharedPreferences(PUSH_KEY_STORAGE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PUSH_USER_TOKEN, userToken);
		editor.commit();
	}

	public static void clearPushInfo(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PUSH_KEY_STORAGE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// clear removes both the push key and the user token from this file.
		editor.clear();
		editor.commit();
	}

	public static void clearUserInfo(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PUSH_KEY_STORAGE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The token is overwritten with "" rather than removed, so getPushUserToken returns "" in
		// both cases.
		editor.putString(PUSH_USER_TOKEN, "");
		editor.commit();
	}

	public static String getPushKey(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PUSH_KEY_STORAGE, Context.MODE_PRIVATE);
		String pushKey = prefs.getString(PUSH_KEY, "");
		TaoLog.Logd(TAG, "get pushKey, empty:" + TextUtils.isEmpty(pushKey));
		return pushKey;
	}

	public static String getPushUserToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PUSH_KEY_STORAGE, Context.MODE_PRIVATE);
		String userToken = prefs.getString(PUSH_USER_TOKEN, "");
		TaoLog.Logd(TAG, "get user token, empty:" + TextUtils.isEmpty(userToken));
		return userToken;
	}

	private static boolean isDeviceIDError(String sErrorCode) {
		if (TextUtils.equals(sErrorCode, "ER_DEVICE_NOT_FOUND")) {
			return true;
		} else if (TextUtils.equals(sErrorCode, "ER_PARAM_DEVICE_ID")) {
			return true;
		} else if (TextUtils.equals(sErrorCode, "ER_DEVICE_DEV_ID_NOT_MATCH")) {
			return true;
		} else if (TextUtils.equals(sErrorCode, "ER_DEVICE_APP_NOT_MATCH")) {
			return true;
		}
		return false;
	}

	private static boolean isTokenError(String sErrorCode) {
		if (TextUtils.equals(sErrorCode, "ER_PUSHKEY_INVALID")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true for the four device-id codes, the push-key-invalid code and the
	 * bind-user-not-registered code; TextUtils.equals is null-tolerant, so a null code gives
	 * false.
	 */
	public static boolean isInternalError(String sErrorCode) {
		if (isDeviceIDError(sErrorCode)) {
			return true;
		} else if (isTokenError(sErrorCode)) {
			return true;
		} else if (TextUtils.equals(sErrorCode, "ER_BIZ_BIND_USER_FAIL_NOT_REGISTER")) {
			return true;
		}
		return false;
	}

	/**
	 * Picks a value in [0, total) from the hash of the device id,
	 * or at random when no device id is given.
	 */
	public static int getRandom(int total, String deviceId) {
		// The same non-empty device id always lands in the same bucket; total must be non-zero on
		// this path, since the modulo would throw ArithmeticException on zero.
		if (!TextUtils.isEmpty(deviceId)) {
			byte[] data = deviceId.getBytes();
			int hash = MurmurHash.hash(data, 0, data.length, Integer.MAX_VALUE);
			hash = Math.abs(hash);
			int hashPos = hash % total;
			return hashPos;
		} else {
			// Math.random is in [0, 1), so the cast gives 0 to total-1 for a positive total.
			return (int) (Math.random() * total);
		}
	}
}
