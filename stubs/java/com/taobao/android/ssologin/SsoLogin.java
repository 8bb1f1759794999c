// Stand-in for the single sign-on client: keeps the device's shared sign-on token (SharedPreferences) and runs the request it is handed with it; it signs nobody in by itself.
package com.taobao.android.ssologin;

import android.accounts.AuthenticatorException;
import android.content.Context;
import android.content.SharedPreferences;

import com.taobao.android.sso.SsoManager;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SsoLogin {

	private static final String PREFERENCES_NAME = "sso_login";
	private static final String KEY_TOKEN = "ssoToken";
	private static final String KEY_USER_NAME = "userName";

	private final SsoLoginRequest request;
	private final SharedPreferences store;
	private final List<SsoStatesChangedListener> listeners = new CopyOnWriteArrayList<SsoStatesChangedListener>();

	public SsoLogin(SsoLoginRequest request, Context context) {
		this.request = request;
		this.store = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public void regSsoStateListener(SsoStatesChangedListener listener) {
		listeners.add(listener);
	}

	/** Signs on with the shared token through the request; null when no token is shared on the device. */
	public SsoLoginResult Login() throws SsoManager.UnauthorizedAccessException, AuthenticatorException,
			IOException, CertificateException {
		String token = store.getString(KEY_TOKEN, null);
		if (token == null) {
			return null;
		}
		return request.doRequest(token, store.getString(KEY_USER_NAME, null));
	}

	/** Shares the token for later sign-ons on the device and tells the listeners. */
	public void shareSsoToken(String ssoToken, String userName)
			throws SsoManager.UnauthorizedAccessException, AuthenticatorException {
		store.edit().putString(KEY_TOKEN, ssoToken).putString(KEY_USER_NAME, userName).commit();
		for (SsoStatesChangedListener listener : listeners) {
			listener.onSsoLogin(userName);
		}
	}

	/** Clears the shared token; listeners are not told (the app that signs out ends its own session). */
	public void logout(String userName) throws SsoManager.UnauthorizedAccessException, AuthenticatorException {
		store.edit().clear().commit();
	}
}
