package com.taobao.securityjni;

import android.content.Context;
import android.taobao.common.SDKConfig;

/**
 * The data the security module's requests share with the rest of the app.
 */
public class StaticDataStore {

	/**
	 * The context is not kept; the ttid comes from the SDK's global config.
	 */
	public StaticDataStore(Context context) {
	}

	/**
	 * The ttid the app gave the SDK at its start (TaoSDK.init), or null before that.
	 */
	public String getTtid() {
		return SDKConfig.getInstance().getGlobalTTID();
	}
}
