/*
 * Contract for share targets that bind through a web login. bind starts the given activity class
 * with a request code, and onBindResultBack takes the returned Bundle and gives back a boolean.
 * Content shares report through a ShareListener, and ERRORCODE_REPEAT_CONTENT is a shared error
 * code for callers to compare against.
 */
package com.cyrarex.kaka.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public interface IWebAuthShareProcesser {
	
	public static final int ERRORCODE_REPEAT_CONTENT = 20019;

	public void bind(Activity context, Class<?> cls, int RequestCode);

	public void share(String filePath, String type, Activity context);

	public void shareContentWithPic(Context context, String content, String fileName, ShareListener listener);

	public void shareContent(Context context, String content, ShareListener listener);

	public boolean onBindResultBack(Bundle bundle);

	public boolean isAccessTokenValid();

}
