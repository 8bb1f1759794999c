// Stand-in for the Weibo SDK's request base: a plain in-process stand-in for the posting service, answering each call at once through the listener.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WeiboAPI {

	protected final Oauth2AccessToken accessToken;

	public WeiboAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	/** The account a token signs in as: the service knows each account by its token alone. */
	protected long uid() {
		// The real service looks the uid up; here the token's hash fixes it, from 1000000000 to
		// 5294967295.
		return (accessToken.getToken().hashCode() & 0xffffffffL) + 1000000000L;
	}

	protected static String screenName(long uid) {
		return "user" + uid;
	}

	protected JSONObject user(long uid) {
		return json("id", uid, "idstr", String.valueOf(uid), "screen_name", screenName(uid));
	}

	/** Answers the listener with the service's error and returns false when the token is not valid. */
	protected boolean checkToken(RequestListener listener, String request) {
		if (accessToken == null || !accessToken.isSessionValid()) {
			listener.onError(error(21332, "invalid_access_token", request));
			return false;
		}
		return true;
	}

	protected static WeiboException error(int code, String error, String request) {
		return new WeiboException(json("error", error, "error_code", code, "request", request).toString());
	}

	/** A JSON object from name, value pairs. */
	protected static JSONObject json(Object... pairs) {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				object.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return object;
	}
}
