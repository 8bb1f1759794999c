/*
 * Handles a tap by opening CMAddressSubmitActivity and passing it, as extras, the promotion id and
 * token this listener was built with.
 */
package com.cyrarex.kaka.catchme.butterflydetail.listener;

import android.content.Intent;
import android.taobao.util.TaoLog;
import android.view.View;

import com.cyrarex.kaka.catchme.butterflydetail.CMOfflineButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.delivery.CMAddressSubmitActivity;

public class CMOfflineAddressButtonOnClickListener implements View.OnClickListener {
	private CMOfflineButterflyDetailActivity context;
	private String promotionId;
	private String encryptToken;
	
	public CMOfflineAddressButtonOnClickListener(CMOfflineButterflyDetailActivity ctx, String promotionId, String encryptToken) {
		this.context = ctx;
		this.promotionId = promotionId;
		this.encryptToken = encryptToken;
	}

	@Override
	public void onClick(View v) {
		TaoLog.Logi("ONCLICK","YOU CLICKED");
		Intent i = new Intent(context, CMAddressSubmitActivity.class);
		// The receiving activity must read the keys promotionId and encryptToken, so renaming
		// either one here breaks the handoff; null values are passed through as they are.
		i.putExtra("promotionId", promotionId);
		i.putExtra("encryptToken", encryptToken);
		context.startActivity(i);
	}

}
