/*
 * Handles a tap by opening WebviewActivity on the URL given at construction, which it carries in
 * the url extra.
 */
package com.cyrarex.kaka.catchme.butterflydetail.listener;

import android.content.Context;
import android.content.Intent;
import android.taobao.util.TaoLog;
import android.view.View;

import com.cyrarex.kaka.WebviewActivity;

public class CMWebDetailButtonOnClickListener implements View.OnClickListener {
	private Context context;
	private String URLString;
	
	public CMWebDetailButtonOnClickListener(Context ctx, String urlString) {
		this.context = ctx;
		this.URLString = urlString;
	}

	@Override
	public void onClick(View v) {
		TaoLog.Logi("ONCLICK","YOU CLICKED");
		// With a null context the tap is only logged and nothing is launched.
		if (context != null) {
			Intent i = new Intent(context, WebviewActivity.class);
			i.putExtra("url", URLString);
			context.startActivity(i);
		}
	}

}
