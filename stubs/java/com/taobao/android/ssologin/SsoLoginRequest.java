// Stand-in for the single sign-on client's request: the app's implementation calls its server.
package com.taobao.android.ssologin;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;

public interface SsoLoginRequest {

	SsoLoginResult doRequest(String ssoToken, String username)
			throws IOException, SocketTimeoutException, CertificateException;
}
