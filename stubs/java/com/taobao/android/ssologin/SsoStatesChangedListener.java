// Stand-in for the single sign-on client's listener: hears a token shared or cleared on the device.
package com.taobao.android.ssologin;

public interface SsoStatesChangedListener {

	void onSsoLogin(String userName);

	void onSsoLogout();
}
