/*
 * Shows the detail screen for a butterfly whose prize is an offline gift, adding an offline panel
 * inside the base detail layout. onCreate takes the butterfly and activity models from
 * CMObjectPool, keyed by this class, and checks that the prize is a CMOfflineModel. It then fills
 * in the title, image, expiry text and buttons. If no address has been submitted yet, the lottery
 * button opens CMAddressSubmitActivity. A result code of 1 marks the offline model as submitted
 * and asks the helper to store that, repeating the request whenever the callback reports failure.
 */
package com.cyrarex.kaka.catchme.butterflydetail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.taobao.imagebinder.ImagePoolBinder;
import android.taobao.util.TaoLog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.CMObjectPool;
import com.cyrarex.kaka.catchme.CMSimpleDialog;
import com.cyrarex.kaka.catchme.butterflydetail.delivery.CMAddressSubmitActivity;
import com.cyrarex.kaka.catchme.butterflydetail.listener.CMOfflineAddressButtonOnClickListener;
import com.cyrarex.kaka.catchme.butterflydetail.listener.CMWebDetailButtonOnClickListener;
import com.cyrarex.kaka.catchme.model.CMActivityModel;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.model.CMOfflineModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CMOfflineButterflyDetailActivity extends CMBaseButterflyDetailActivity implements CMButterflyDetailDALHelper.ButterflyDetailOfflineSubmitStatusUpdateRequestListener
{
	private ImageView offlineIconView;
	private TextView offlineDescView;
	private TextView offlineTitleView;
	private TextView offlineExpireView;
	private Button activityDetailButton;
	private CMOfflineAddressButtonOnClickListener lotteryDetailButtonOnClickListener;
	
	/**
	 * Filled in by onCreate and read later by the click listener, onActivityResult and the update
	 * callback.
	 */
	private CMActivityModel activity = null;
	private CMButterflyModel butterfly = null;
	private CMOfflineModel offline = null;
	
	/**
	 * Created in onCreate; its SQL provider is closed in onPause and after a successful status
	 * update.
	 */
	private CMButterflyDetailDALHelper helper;
	
	private LayoutInflater inflater;
	/**
	 * Loads butterfly.uri2 into the preview image; released in onDestroy.
	 */
	private ImagePoolBinder mImgPoolBinder;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The offline panel must be inflated into lotteryDetailContainer before the findViewById
		// calls below, because those ids belong to this layout.
		inflater = (LayoutInflater)this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View child = inflater.inflate(R.layout.cm_frame_butterfly_detail_offline, null);
		lotteryDetailContainer.addView(child);
		
		offlineTitleView = (TextView)this.findViewById(R.id.butterfly_detail_offline_title);
		offlineIconView = (ImageView)this.findViewById(R.id.butterfly_detail_offline_icon_imageView);
		offlineDescView = (TextView)this.findViewById(R.id.butterfly_detail_offline_desc);
		offlineExpireView = (TextView)this.findViewById(R.id.butterfly_detail_offline_expire);
		activityDetailButton = (Button)this.findViewById(R.id.butterfly_detail_btn_offline_activity_detail);
		
		mImgPoolBinder = new ImagePoolBinder(R.anim.image_load, "cm_offline_detail", (Application)KakaApplication.getContext(), 1, 0);
		helper = new CMButterflyDetailDALHelper(this);
		
		// Hidden by default; only the not-yet-submitted branch with a non-empty luckyDrawId and
		// token makes it visible again.
		lotteryDetailButton.setVisibility(View.GONE);
		
		// The pooled list may hold several kinds of object. Matching uses exact class equality, so
		// subclasses are skipped, and if two objects share a class the later one wins.
		ArrayList<Object> objs = (ArrayList<Object>)CMObjectPool.getObject(this.getClass());
		if (objs == null) {return;}
		for (int i = 0; i < objs.size(); i ++)
		{		
			if (objs.get(i).getClass().equals(CMButterflyModel.class))
			{
				butterfly = (CMButterflyModel) objs.get(i);
				TaoLog.Logd("cm_offline_detail", "butterfly.name: " + butterfly.name);
			}
			if (objs.get(i).getClass().equals(CMActivityModel.class))
			{
				activity = (CMActivityModel) objs.get(i);
				TaoLog.Logd("cm_offline_detail", "activity.name: " + activity.name);
			}
		}
		// Each early return leaves the offline views with their layout defaults.
		if (null == activity)
		{
			TaoLog.Logd("cm_offline_detail", "activity null");
			return;
		}
		if (null == butterfly)
		{
			TaoLog.Logd("cm_offline_detail", "butterfly null");
			return;
		}
		if (2 == butterfly.type)
		{
			TaoLog.Logd("cm_offline_detail", "butterfly.type: " + String.valueOf(butterfly.type));
		}
		// Exact class check, so a subclass of CMOfflineModel is treated the same as a missing
		// prize.
		if (butterfly.lotteryModel == null || !butterfly.lotteryModel.getClass().equals(CMOfflineModel.class))
		{
			TaoLog.Logd("cm_offline_detail", "lottery null");
			return;
		}
		offline = (CMOfflineModel) butterfly.lotteryModel;
		if (null == offline)
		{
			offlineDescView.setText(new String());
			this.finish();
			return;
		}
		
		if (butterfly.name != null && butterfly.name.length() >= 1)
		{
			offlineTitleView.setText(butterfly.name);
			titleView.setText(butterfly.name);
		}
		
		// The image, the expired date tag, the web detail button and the description are set only
		// when both the draw id and the token are non-empty.
		if (butterfly.luckyDrawId != null && butterfly.luckyDrawId.length() >= 1
			&& offline.encryptoToken != null && offline.encryptoToken.length() >= 1)
		{
			if (butterfly.uri2 != null && mImgPoolBinder != null)
			{
				mImgPoolBinder.setImageDrawable(butterfly.uri2, butterflyPreview);
			}
			if (butterfly.expiredDate != null)
			{
				Date currentDate = new Date();
				// A butterfly whose expiry date is already in the past gets the alternate date tag
				// image.
				if (currentDate.after(butterfly.expiredDate))
				{
					dateTagImageView.setImageResource(R.drawable.cm_butterflydetaildatetag2);
				}
			}
			
			if (activity.detailWapUrl != null && activity.detailWapUrl.length() >= 1)
			{
				CMWebDetailButtonOnClickListener listener = new CMWebDetailButtonOnClickListener(this, activity.detailWapUrl);
				activityDetailButton.setOnClickListener(listener);
			}
			offlineDescView.setText(getString(R.string.butterfly_detail_label_offline_desc));
			offlineIconView.setImageResource(R.drawable.cm_giftplaceholder);
		}else{
			offlineDescView.setText(new String());
		}
		
		if (offline.expiredDate != null)
		{
			// The pattern comes from resources and is applied with Locale.CHINA; the text shown is
			// the expire prefix followed by the formatted offline expiry date.
			SimpleDateFormat formatter = new SimpleDateFormat(getResources().getString(R.string.butterfly_detail_time_format_china), Locale.CHINA);
			offlineExpireView.setText(new StringBuilder( getResources().getString(R.string.butterfly_detail_label_expire_prefix) )
																						.append( formatter.format(offline.expiredDate) ) .toString() );
		}
		
		// In this branch the button keeps the GONE visibility set earlier; only its enabled state
		// and background change, and the confirmation view is shown.
		if (offline.addressHasBeenSubmitted == true)//已提交过地址，禁用按钮
		{
			TaoLog.Logd("cm_offline_detail", "submitted");
			lotteryDetailButton.setEnabled(false);
			submitConfirmView.setVisibility(View.VISIBLE);
			lotteryDetailButton.setBackgroundResource(R.drawable.cm_btnlotterydetailbgwhiteclick);
		}else{
			if (butterfly.luckyDrawId != null && butterfly.luckyDrawId.length() >= 1
					&& offline.encryptoToken != null && offline.encryptoToken.length() >= 1)
			{
				lotteryDetailButton.setVisibility(View.VISIBLE);
				lotteryDetailButton.setBackgroundResource(R.drawable.cm_btnlotterydetailbgwhite);
				lotteryDetailButton.setText(R.string.butterfly_detail_btn_enter_ship_address);
				lotteryDetailButton.setTextColor(Color.BLACK);
				
				// The listener reads butterfly and offline at click time and passes the draw id as
				// "promotionId" and the token as "encryptToken".
				lotteryDetailButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent addressSubIntent = new Intent(CMOfflineButterflyDetailActivity.this, CMAddressSubmitActivity.class);
						addressSubIntent.putExtra("promotionId", butterfly.luckyDrawId);
						addressSubIntent.putExtra("encryptToken", offline.encryptoToken);
						// Request code 1; onActivityResult checks only the result code, not this
						// request code.
						CMOfflineButterflyDetailActivity.this.startActivityForResult(addressSubIntent, 1);
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		TaoLog.Logd("cm_offline_detail", "onActivityResult - requestCode: " + String.valueOf(requestCode) + "; resultCode: " + String.valueOf(resultCode));
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 from any launched activity counts as a successful address submission.
		if (1 == resultCode)
		{
			CMSimpleDialog.showDialogWithTitleInContext(this, getResources().getString(R.string.cm_deliver_address_request_successfully));
			lotteryDetailButton.setEnabled(false);
			lotteryDetailButton.setVisibility(View.GONE);
			submitConfirmView.setVisibility(View.VISIBLE);
			TaoLog.Logd("cm_offline", "uid: " + String.valueOf(offline.uid) + ", bid: " + String.valueOf(offline.bid));
			// The flag is set in memory before the persistence request, so the model already reads
			// as submitted while the request is pending.
			offline.addressHasBeenSubmitted = true;
			helper.requestUpdateOfflineSubmitStatus(offline, this);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pausing closes the provider, so each update request made later depends on the helper
		// reopening it.
		helper.closeSqlProvider();
	}

	@Override
	protected void onDestroy()
	{
		// The image binder is released before the base class tears down the activity.
		mImgPoolBinder.destroy();
		super.onDestroy();
	}

	@Override
	public void onButterflyDetailOfflineSubmitStatusUpdateResponse(boolean succeeded)
	{
		// On success the provider is closed. On failure the flag is set again and the same request
		// is sent with this listener, so it repeats until a success response arrives.
		if (succeeded)
		{
			TaoLog.Logd("cm_offline_detail", "upate submit status success");
			
			helper.closeSqlProvider();
		}else{
			TaoLog.Logd("cm_offline_detail", "upate submit status failed");
			offline.addressHasBeenSubmitted = true;
			helper.requestUpdateOfflineSubmitStatus(offline, this);
		}
	}
}
