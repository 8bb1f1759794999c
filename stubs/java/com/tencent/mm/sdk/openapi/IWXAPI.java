// Stand-in for the WeChat SDK's client handle: the other app answers from the device's package manager.
package com.tencent.mm.sdk.openapi;

/**
 * Part of the real interface only; handleIntent and openWXApp are left out.
 */
public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	int getWXAppSupportAPI();

	boolean sendReq(SendMessageToWX.Req req);
}
