// Stand-in for the Weibo SDK's account calls.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class AccountAPI extends WeiboAPI {

	public AccountAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/**
	 * The stub answers at once on the caller's thread with no network request, while the Weibo SDK
	 * sends the call over HTTP on a worker thread and calls the listener later.
	 */
	public void getUid(RequestListener listener) {
		if (checkToken(listener, "/2/account/get_uid.json")) {
			listener.onComplete(json("uid", uid()).toString());
		}
	}

	public void endSession(RequestListener listener) {
		if (checkToken(listener, "/2/account/end_session.json")) {
			listener.onComplete(user(uid()).toString());
		}
	}
}
