/*
 * Handles a tap by opening the device's SMS compose screen with the stored text already in the
 * message body, launched from the detail activity given at construction.
 */
package com.cyrarex.kaka.catchme.butterflydetail.listener;

import android.content.Intent;
import android.net.Uri;
import android.taobao.util.TaoLog;
import android.view.View;

import com.cyrarex.kaka.catchme.butterflydetail.CMJokeButterflyDetailActivity;

public class CMJokeContentShareButtonOnClickListener implements View.OnClickListener{
	private CMJokeButterflyDetailActivity contextActivity;
	private String contentString;
	
	public CMJokeContentShareButtonOnClickListener(CMJokeButterflyDetailActivity activity, String content) {
		contextActivity = activity;
		contentString = content;
	}

	@Override
	public void onClick(View v) {
		TaoLog.Logi("ONCLICK","YOU CLICKED");
		// An smsto: URI with no number leaves the recipient to the user, and the text travels in
		// the sms_body extra.
		Uri uri = Uri.parse("smsto:");  
		Intent it = new Intent(android.content.Intent.ACTION_SENDTO, uri);  
		it.putExtra("sms_body", contentString);  
		contextActivity.startActivity(it);
	}

}
