/*
 * Fills the shop coupon version of the butterfly detail screen and turns the base detail button
 * into a link to the seller's shop. onCreate inflates the coupon frame into the inherited
 * container, binds its views, and reads the butterfly and activity models from the object pool
 * entry stored under this class. Only a butterfly of the shop coupon type whose lottery model is
 * exactly a CMShopCouponModel fills the views. The shop button is wired last and needs a session
 * id from Login; without one, the login screen is started instead. The image binder made in
 * onCreate is released in onDestroy.
 */
package com.cyrarex.kaka.catchme.butterflydetail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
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
import com.cyrarex.kaka.catchme.butterflydetail.listener.CMWebDetailButtonOnClickListener;
import com.cyrarex.kaka.catchme.model.CMActivityModel;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.model.CMShopCouponModel;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.login.LoginActivity;
import com.cyrarex.kaka.mtop.KakaApiProcesser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CMCouponButterflyDetailActivity extends
		CMBaseButterflyDetailActivity {

	/**
	 * The inflater is static, so each new instance overwrites the one field shared by all
	 * instances.
	 */
	private static LayoutInflater inflater = null;
	public static final String SID = "sid";
	public static final String USERINFO = "userinfo";
	/**
	 * Loads the coupon preview from the butterfly's uri2.
	 */
	private ImagePoolBinder mImgPoolBinder;

	// views
	private Button activityDetailButton;
	private TextView couponTitleView;
	private TextView couponDiscountView;
	private TextView couponDescView;
	private ImageView couponIconView;
	private TextView couponExpireDateView;

	private CMButterflyModel butterfly = null;
	private CMActivityModel activity = null;
	private CMShopCouponModel shopCoupon = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.cm_frame_butterfly_detail_shop_coupon,
				null);
		// The frame is attached to the inherited container; unlike the other variants, the base
		// detail button stays visible and is reused for the shop link below.
		lotteryDetailContainer.addView(v);

		// coupon title
		couponTitleView = (TextView) findViewById(R.id.butterfly_detail_coupon_title);

		// coupon discount
		couponDiscountView = (TextView) findViewById(R.id.butterfly_detail_coupon_discount);

		// coupon desc
		couponDescView = (TextView) findViewById(R.id.butterfly_detail_coupon_desc);

		// coupon icon
		couponIconView = (ImageView) findViewById(R.id.butterfly_detail_coupon_icon_imageView);

		// coupon expire date
		couponExpireDateView = (TextView) findViewById(R.id.butterfly_detail_lottery_expire);

		activityDetailButton = (Button) findViewById(R.id.butterfly_detail_btn_activity_detail);
		
		// The binder is created before any early return below, so onDestroy finds it set.
		mImgPoolBinder = new ImagePoolBinder(R.anim.image_load,
				"cm_coupon_detail", (Application) KakaApplication.getContext(), 1, 0);

		// read info from object pool
		ArrayList<Object> info = (ArrayList<Object>) CMObjectPool
				.getObject(getClass());
		// A missing pool entry leaves the coupon frame bound but empty.
		if (info == null) {
			return;
		}

		// Matching is by exact class; subclasses are skipped and a later element of the same class
		// wins.
		for (int i = 0; i < info.size(); i++) {
			if (info.get(i).getClass().equals(CMButterflyModel.class)) {
				butterfly = (CMButterflyModel) info.get(i);
				TaoLog.Logd("cm_coupon_detail", "butterfly.name: "
						+ butterfly.name);
			}
			if (info.get(i).getClass().equals(CMActivityModel.class)) {
				activity = (CMActivityModel) info.get(i);
				TaoLog.Logd("cm_coupon_detail", "activity.name: "
						+ activity.name);
			}
		}

		// A null activity or butterfly ends onCreate here, before the type check below.
		if (activity == null || butterfly == null) {
			TaoLog.Logd("cm_coupon_detail", "activity null");
			return;
		}
		
		// refresh views; type 3 is a shop coupon butterfly
		if (3 == butterfly.type) {
			TaoLog.Logd("cm_coupon_detail", "butterfly.type: "
				+ String.valueOf(butterfly.type));

			// The lottery model must be exactly a CMShopCouponModel for the cast below; otherwise
			// onCreate returns before any view is filled.
			if (butterfly.lotteryModel == null
					|| !butterfly.lotteryModel.getClass().equals(CMShopCouponModel.class)) {
				TaoLog.Logd("cm_coupon_detail", "lottery null");
				return;
			}
			
			shopCoupon = (CMShopCouponModel)butterfly.lotteryModel;
			if (shopCoupon == null) {
				finish();
				return;
			}
			TaoLog.Logd("cm_coupon_detail", "couponType: "
					+ String.valueOf(butterfly.type) + "; couponAmount: "
					+ shopCoupon.account);
			
			// title
			if (butterfly.name != null && butterfly.name.length() >= 1) {
				// Only a non-empty name is used, and it becomes both the coupon title and the
				// screen title.
				TaoLog.Logd("cm_coupon_detail",
						"coupon name: " + butterfly.name);
				couponTitleView.setText(butterfly.name);
				titleView.setText(butterfly.name);
			}

			// coupon image
			if (shopCoupon.discount > 0) {
				// The enclosing branch runs only for a positive discount. Only null is checked for
				// uri2 here, so an empty string still reaches the binder.
				if ((butterfly.uri2 != null)
						&& mImgPoolBinder != null) {
					mImgPoolBinder.setImageDrawable(butterfly.uri2, butterflyPreview);
				}

				// date
				if (butterfly.expiredDate != null) {
					Date nowDate = new Date();
					// Once the current time is past the butterfly's expiredDate, the date tag
					// switches to the second tag image.
					if (nowDate.after(butterfly.expiredDate)) {
						dateTagImageView
								.setImageResource(R.drawable.cm_butterflydetaildatetag2);
					}
				}
				
				// activity detail button
				if (activity.detailWapUrl != null) {
					// Any non-null URL, including an empty one, gets a listener here.
					CMWebDetailButtonOnClickListener activityDetailListener = new CMWebDetailButtonOnClickListener(
							this, activity.detailWapUrl);
					activityDetailButton.setOnClickListener(activityDetailListener);
				}

				// coupon price
				String couponDiscount = getResources().getString(
						R.string.butterfly_detail_label_coupon_price_format);
				// The discount fills the price format resource.
				couponDiscountView.setText(String.format(couponDiscount,
						shopCoupon.discount));

				// price; a condition of discount + 0.01 means no minimum spend
				TaoLog.Logd("cm_coupon",
						"condition: " + shopCoupon.discountCondition
								+ "; discount: " + shopCoupon.discount);
				// The comparison uses a 0.001 tolerance because the values are floating point.
				// With a discount of 5 and a condition of 5.01, the difference is 0, so the
				// no-condition text shows. With a condition of 10, it is 4.99, so the constraint
				// text shows with 10 as its argument.
				if (Math.abs(shopCoupon.discountCondition - shopCoupon.discount - 0.01) < 0.001) {
					couponDescView
							.setText(R.string.butterfly_detail_label_coupon_no_constrain);
				} else {
					couponDescView
							.setText(getString(
									R.string.butterfly_detail_label_coupon_constrain,
									shopCoupon.discountCondition));
				}

				// coupon icon
				couponIconView
						.setImageResource(R.drawable.cm_saleplaceholder);
			}

			// coupon expire date
			if (shopCoupon.expiredDate != null) {
				// The expiry is shown for any date, even when the discount branch was skipped,
				// formatted with the resource pattern in the China locale.
				SimpleDateFormat sdf = new SimpleDateFormat(
						getResources()
								.getString(
										R.string.butterfly_detail_time_format_china),
						Locale.CHINA);
				couponExpireDateView.setText(getResources().getString(R.string.butterfly_detail_label_expire_prefix)
						+ sdf.format(shopCoupon.expiredDate));
			}

			// lottery detail button
			// button title
			lotteryDetailButton.setText(getString(R.string.butterfly_detail_btn_go_to_shop_detail));
		
			// lottery detail button click listener
			String url = "https://shop.m.taobao.com/shop/shop_index.htm?user_id=%s&sid=%s&ttid=%s";
			// The shop link is wired last, so a missing session leaves every view above already
			// filled.
			String sid = Login.getInstance(this).getSid();
			String ttid = KakaApiProcesser.MTOP_TTID;
			// Without a session id, the login screen is started and onCreate returns, so the shop
			// button keeps its new label but gets no listener from this instance.
			if (sid == null) {
				// not logged in: open the login screen
				TaoLog.Logd("cm_coupon_detail", "sid null");
				Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(loginIntent);
				return;
			}
			if ((shopCoupon.sellerId != null) && (shopCoupon.sellerId.length() >= 1)) {	
				// The seller id, session id and ttid fill the URL template's three %s slots in
				// that order; an empty seller id leaves the button without a listener.
				String shopURL = String.format(url, shopCoupon.sellerId, sid, ttid);
				TaoLog.Logd("cm_coupon_detail", "shop sellerId: " + shopCoupon.sellerId);
				CMWebDetailButtonOnClickListener lotteryDetailListener = new CMWebDetailButtonOnClickListener(
						this, shopURL);
				lotteryDetailButton.setOnClickListener(lotteryDetailListener);
			}
		}

	}

	/**
	 * These lifecycle overrides only pass through to the base activity.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void backButtonOnClick(View v) {
		// The back button closes this screen.
		finish();
	}

	@Override
	protected void onDestroy() {
		// Releases the binder before the base activity is destroyed.
		mImgPoolBinder.destroy();
		super.onDestroy();
	}
}
