// Stand-in for the Weibo SDK's sign-in: authorising opens the page the caller names (the app's AuthWebActivity) on the OAuth2 authorize URL.
package com.weibo.sdk.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieSyncManager;

public class Weibo {

	public static final String AUTHORIZE_URL = "https://open.weibo.cn/oauth2/authorize";

	private static Weibo instance;

	public Oauth2AccessToken accessToken;

	private String appKey;
	private String redirectUrl;

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo();
		}
		instance.appKey = appKey;
		instance.redirectUrl = redirectUrl;
		return instance;
	}

	/**
	 * Starts cls for requestCode with the authorize URL in the "URL" extra; the page answers by
	 * loading the redirect URL with access_token and expires_in (or error) in its fragment.
	 */
	public void authroize(Activity activity, Class<?> cls, int requestCode) {
		CookieSyncManager.createInstance(activity);
		String url = Uri.parse(AUTHORIZE_URL).buildUpon()
				.appendQueryParameter("client_id", appKey)
				.appendQueryParameter("response_type", "token")
				.appendQueryParameter("redirect_uri", redirectUrl)
				.appendQueryParameter("display", "mobile")
				.build().toString();
		Intent intent = new Intent(activity, cls);
		intent.putExtra("URL", url);
		activity.startActivityForResult(intent, requestCode);
	}
}
