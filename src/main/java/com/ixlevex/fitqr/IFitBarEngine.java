/*
 * Engine contract: it is configured with an Android Context, a decode listener, a decoding
 * callback and settings, then queried for license and serial strings and a Handler.
 */
package com.ixlevex.fitqr;

import android.content.Context;
import android.os.Handler;

public interface IFitBarEngine 
{
	void setParams(Context context,FitBarDecodeListener listener,int types,int width,
			String vendor,String appid,IFitBarDecoding decoding);
	
 	void setContext(Context context,FitBarDecodeListener listener);
	
	String getLicenseno();
	String getSerialno(int type);	
	Handler getHandler();
}
