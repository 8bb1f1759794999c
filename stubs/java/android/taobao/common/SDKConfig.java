// Stand-in for the library's global settings, as TaoSDK.init fills them.
package android.taobao.common;

import android.app.Application;

public class SDKConfig {
	private static final SDKConfig instance = new SDKConfig();

	Application context;
	String baseUrl;
	String appKey;
	String ttid;

	public static SDKConfig getInstance() {
		return instance;
	}

	public Application getGlobalContext() {
		return context;
	}

	public String getGlobalBaseUrl() {
		return baseUrl;
	}

	public String getGlobalAppkey() {
		return appKey;
	}

	public String getGlobalTTID() {
		return ttid;
	}

	/** No app secret is given to TaoSDK.init; requests are signed through ISign. */
	public String getGlobalAppSecret() {
		return null;
	}

	/**
	 * No ecode provider is given to TaoSDK.init, so there is none. The type parameter lets the
	 * request layer take it as its own provider type.
	 */
	public <T> T getGlobalIEcodeProvider() {
		return null;
	}
}
