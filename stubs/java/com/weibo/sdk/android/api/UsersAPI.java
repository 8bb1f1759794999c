// Stand-in for the Weibo SDK's user calls: the service knows the token's own account only.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class UsersAPI extends WeiboAPI {

	public UsersAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	public void show(long uid, RequestListener listener) {
		String request = "/2/users/show.json";
		if (!checkToken(listener, request)) {
			return;
		}
		if (uid != uid()) {
			listener.onError(error(20003, "User does not exists!", request));
		} else {
			listener.onComplete(user(uid).toString());
		}
	}
}
