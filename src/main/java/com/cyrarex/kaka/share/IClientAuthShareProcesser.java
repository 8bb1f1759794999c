/*
 * Contract for share targets that bind through a client. bind reports a code and a token through
 * OnClientBindBack. Text, text with a picture, or a picture alone can be shared, and callers can
 * check whether the target is installed and its token is valid.
 */
package com.cyrarex.kaka.share;

import android.app.Activity;
import android.content.Context;

public interface IClientAuthShareProcesser {

	public void bind(Activity context, OnClientBindBack back);

	public void shareContentWithPic(Context context, String content,
			String picPath);

	public void shareContent(Context context, String content);

	public boolean isInstalled();

	public boolean isAccessTokenValid();

	void sharePic(String path);
}
