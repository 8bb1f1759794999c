// Stand-in for the library's SDK start: fills SDKConfig with the values the request layer reads.
package android.taobao.common;

import android.app.Application;

public class TaoSDK {
	/** The last argument ("http" from the app) is a scheme name that nothing reads back. */
	public static void init(Application context, String baseUrl, String appKey, String ttid, String scheme) {
		SDKConfig config = SDKConfig.getInstance();
		config.context = context;
		config.baseUrl = baseUrl;
		config.appKey = appKey;
		config.ttid = ttid;
	}
}
