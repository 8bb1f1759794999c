/*
 * Shares by SMS, where shareContentWithPic is the only method that does anything. It opens the
 * system SMS composer with the text prefilled under "sms_body" and ignores the picture.
 * isInstalled returns false and isAccessTokenValid returns true, while bind, shareContent and
 * sharePic are empty.
 */
package com.cyrarex.kaka.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 短信分享
 *
 */
public class ShortMessageProcesser implements IClientAuthShareProcesser {

	public ShortMessageProcesser(Context context){
	}
	
	@Override
	public void bind(Activity activity, OnClientBindBack back) {
		
	}
	
	@Override
	public boolean isInstalled() {
		return false;
	}
	
	@Override
	public boolean isAccessTokenValid() {
		return true;
	}
	
	@Override
	public void shareContentWithPic(Context context, String content, String picUrl) {
		// "smsto:" with no number leaves the recipient empty for the user to fill in.
		Uri smsToUri = Uri.parse("smsto:");
    	Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri );
    	sendIntent.putExtra("sms_body", content);
    	context.startActivity(sendIntent);
	}
	
	@Override
	public void shareContent(Context context, String content) {
		
	}

	@Override
	public void sharePic(String picUrl) {
		
	}
	

}
