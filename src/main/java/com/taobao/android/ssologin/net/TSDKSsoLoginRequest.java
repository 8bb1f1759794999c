/*
 * Performs the SSO login call through the shared ApiRequestMgr instead of a raw connection, taking
 * timestamp, device id and topToken from a TSDKParam. doRequest adds version "3.0" API parameters
 * and ssoToken, needCookie, appkey and topToken data parameters to a TaoApiRequest. It then builds
 * the URL against mSsoUrl and connects synchronously. A successful result is parsed by
 * TaoSsoLoginResult; a failed one is mapped to a specific exception type by its result code.
 */
package com.taobao.android.ssologin.net;

import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.TaoApiRequest;

import com.taobao.android.ssologin.SsoLoginRequest;
import com.taobao.android.ssologin.SsoLoginResult;
import com.taobao.android.ssologin.TaoSsoLoginResult;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;

public class TSDKSsoLoginRequest implements SsoLoginRequest {

	private String mAppKey;
	private String mSsoUrl;
	private TSDKParam mParam;

	public TSDKSsoLoginRequest(String appKey, String apiUrl, TSDKParam param) {
		mAppKey = appKey;
		mSsoUrl = apiUrl;
		mParam = param;
	}
	

	
	/**
	 * Replaces the base URL used by later doRequest calls.
	 */
	public void setApiUrl(String url) {
		this.mSsoUrl = url;
	}



	/* (non-Javadoc)
	 * @see com.taobao.android.ssologin.SsoLoginRequest#doRequest(java.lang.String, java.lang.String)
	 */
	@Override
	public SsoLoginResult doRequest(String ssotoken, String username)
			throws IOException, SocketTimeoutException, CertificateException {
		TaoApiRequest urlMarker = new TaoApiRequest(); //urlMarker for TaoApiRequest generate url
		urlMarker.addParams("api", "com.taobao.wireless.sys.ssoLogin");
		urlMarker.addParams("t", mParam.getServiceTime());
		urlMarker.addParams("v", "3.0");
		String deviceId = mParam.getDeviceId();
		// deviceId is sent only when the TSDKParam supplies one.
		if( deviceId != null ){
			urlMarker.addParams("deviceId", deviceId);
		}
		urlMarker.addDataParam("ssoToken", ssotoken);
		urlMarker.addDataParam("needCookie", "true");
		urlMarker.addDataParam("appkey", mAppKey);
		urlMarker.addDataParam("topToken", mParam.getTopToken(username, mAppKey));
		ApiResult ret = ApiRequestMgr.getInstance().syncConnect(urlMarker.generalRequestUrl(mSsoUrl));
		if (ret.isSuccess()) {
			return TaoSsoLoginResult.parser(ret.bytedata);
		} else {
			// Result codes -2006 and -2007 are raised as CertificateException with the code as its
			// message.
			if( ret.resultCode == -2006 || ret.resultCode == -2007 ){
				throw new java.security.cert.CertificateException(ret.resultCode+"");
			}else if( ret.resultCode == -4 ){
				// For result code -4, a positive timeoutTime yields SocketTimeoutException;
				// otherwise the description is wrapped in ApiResultNetworkErrorException. Every
				// other failure code becomes IOException.
				if( ret.timeoutTime > 0 ){
					throw new SocketTimeoutException(ret.timeoutTime+"");
				}else{
					throw new ApiResultNetworkErrorException(ret.description);
				}
			}else{
				throw new IOException(ret.description);
			}
		}
	}

}
