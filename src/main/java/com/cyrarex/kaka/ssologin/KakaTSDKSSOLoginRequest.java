/*
 * Sends the SSO login API call built from a token, a username and the TSDKParam values. A
 * successful response is parsed into a TaoSsoLoginResult. Each failure result code is turned into
 * a certificate, timeout, network or generic IO exception, which are the kinds KakaSSOLoginTask
 * catches.
 */
package com.cyrarex.kaka.ssologin;

import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.TaoApiRequest;

import com.taobao.android.ssologin.SsoLoginRequest;
import com.taobao.android.ssologin.SsoLoginResult;
import com.taobao.android.ssologin.TaoSsoLoginResult;
import com.taobao.android.ssologin.net.ApiResultNetworkErrorException;
import com.taobao.android.ssologin.net.TSDKParam;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;

/**
 * 远程调用登录API
 *
 */
public class KakaTSDKSSOLoginRequest implements SsoLoginRequest {
	private String mSsoUrl;	
	private TSDKParam mParam;
	private String mAppKey;
	
	public KakaTSDKSSOLoginRequest(String appkey, String ssoUrl, TSDKParam param) {
		mAppKey = appkey;
		mSsoUrl = ssoUrl;
		mParam = param;
	}
	
	@Override
	public SsoLoginResult doRequest(String ssoToken, String username)
	throws IOException, SocketTimeoutException, CertificateException {
		/* construct the API request parameters */
		TaoApiRequest ssoRequest = new TaoApiRequest();
		ssoRequest.addParams("api", "com.taobao.wireless.sys.ssoLogin");
		// The server time is sent as t; getTopToken below fetches the time again on its own.
		ssoRequest.addParams("t", mParam.getServiceTime());
		ssoRequest.addParams("v", "3.0");
		String deviceId = mParam.getDeviceId();
		// deviceId is added only when one is available.
		if (deviceId != null) {
			ssoRequest.addParams("deviceId", deviceId);
		}
		/* set parameters for the request form data */
		ssoRequest.addDataParam("ssoToken", ssoToken);
		ssoRequest.addDataParam("needCookie", "true");
		ssoRequest.addDataParam("appkey", mAppKey);
		// The TOP token is fetched per request by another blocking call and may be null.
		ssoRequest.addDataParam("topToken", mParam.getTopToken(username, mAppKey));

		String url1 = ssoRequest.generalRequestUrl("https://api.m.taobao.com/rest/api3.do?");

		final ApiResult ret = ApiRequestMgr.getInstance().syncConnect(
				url1);
		if (ret.isSuccess()) {
			return TaoSsoLoginResult.parser(ret.bytedata);
		} else {
			// Codes -2006 and -2007 become a CertificateException whose message is the code.
			if (ret.resultCode == -2006 || ret.resultCode == -2007) {
				throw new CertificateException(ret.resultCode + "");
			} else if (ret.resultCode == -4) {
				// For code -4, a positive timeoutTime marks a timeout; otherwise it is reported as
				// a plain network error.
				if (ret.timeoutTime > 0) {
					throw new SocketTimeoutException(ret.timeoutTime + "");
				} else {
					throw new ApiResultNetworkErrorException(ret.description);
				}
			} else {
				// Any other failure code becomes an IOException carrying the response description.
				throw new IOException(ret.description);
			}
		}
	}

}
