package android.taobao.apirequest;

import android.content.Context;
import android.taobao.util.StringHelper;

import java.util.AbstractMap;

/**
 * Signs API requests. The sign is the MD5 (hex, over GBK bytes) of the values of ecode, api, v,
 * imei, imsi, data and t, in that order, then the app key, joined with '&'; a missing value counts
 * as empty, and no other parameter takes part.
 */
public class SecurityManager {

	/**
	 * The order is part of the sign: changing it changes every sign.
	 */
	private static final String[] SIGN_KEYS = new String[] {"ecode", "api", "v", "imei", "imsi", "data", "t"};

	private static SecurityManager sInstance;

	public static synchronized SecurityManager getInstance() {
		if (sInstance == null) {
			sInstance = new SecurityManager();
		}
		return sInstance;
	}

	/**
	 * The sign is computed in Java from the parameters alone, so there is nothing to load or set up.
	 */
	public void init(Context context) {
	}

	/**
	 * type 0 is the only sign type.
	 */
	public String getSign(int type, AbstractMap<String, String> params, String appKey) {
		StringBuilder sb = new StringBuilder();
		for (String key : SIGN_KEYS) {
			String value = params.get(key);
			// Every key adds its '&', so with only api=a and v=1 set the text is "&a&1&&&&&", then
			// the app key.
			sb.append(value == null ? "" : value).append('&');
		}
		sb.append(appKey == null ? "" : appKey);
		return StringHelper.signgbk(sb.toString());
	}
}
