/*
 * Opens a detail URL in the web view screen when a list row is clicked, passing the URL as the
 * "url" extra. If the network check fails, it shows a no-network dialog and starts nothing.
 */
package com.cyrarex.kaka.catchme.activity.listener;

import android.content.Context;
import android.content.Intent;
import android.taobao.util.NetWork;
import android.taobao.util.TaoLog;
import android.view.View;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.WebviewActivity;
import com.cyrarex.kaka.catchme.CMSimpleDialog;

public class CMActivityListItemOnClickListener implements View.OnClickListener {
	private Context context;
	private String activityDetailURLString;
	
	public CMActivityListItemOnClickListener (Context context, String activityDetailURLString) {
		this.context = context;
		this.activityDetailURLString = activityDetailURLString;
	}
	
	@Override
	public void onClick(View v) {
		TaoLog.Logi("cm_activity_list_item_onclick", "YOU CLICKED: " + activityDetailURLString);
		
		if(!NetWork.isNetworkAvailable(context))
        {
        	TaoLog.Logd("cm_activity","network broken");
        	CMSimpleDialog.showDialogWithTitleInContext(context,context.getResources().getString(R.string.cm_label_no_network));
            return;
        }
		
		if (context != null) {
			Intent i = new Intent(context, WebviewActivity.class);
			// The URL is put into the extra as given; a null URL is not checked here.
			i.putExtra("url", activityDetailURLString);
			context.startActivity(i);
		}
	}
}
