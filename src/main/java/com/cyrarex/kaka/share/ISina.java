/*
 * Account operations for the Weibo target: requesting and storing the user ID and screen name,
 * fetching user info, ending the session and unbinding. Network results arrive through the SDK's
 * RequestListener.
 */
package com.cyrarex.kaka.share;

import com.weibo.sdk.android.net.RequestListener;

public interface ISina {

	public void getUserInfo(long uid, RequestListener listener);

	public void unBind();

	public void requestUid(RequestListener listener);

	public long getUid();

	public void endSession(RequestListener listener);

	void saveSreenName(String screenName, long uid);

	public String getSreenName();

}
