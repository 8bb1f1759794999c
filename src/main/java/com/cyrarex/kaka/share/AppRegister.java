/*
 * Creates an IWXAPI for the context of any broadcast it receives and registers the app ID string
 * with it. Nothing is kept between broadcasts.
 */
package com.cyrarex.kaka.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		final IWXAPI wx = WXAPIFactory.createWXAPI(context, null);
		wx.registerApp("YOUR_WX_APP_ID");
		
	}

}
