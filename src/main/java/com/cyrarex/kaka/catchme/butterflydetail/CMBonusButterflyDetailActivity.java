/*
 * Fills the bonus version of the butterfly detail screen. onCreate inflates the bonus frame into
 * the container inherited from the base detail activity and binds its views. It then reads the
 * butterfly and activity models from the object pool entry kept under this class. The views are
 * filled only when the butterfly has the bonus type and carries a bonus lottery model; any missing
 * piece ends onCreate early and leaves the layout's defaults. The image binder created in onCreate
 * is released in onDestroy.
 */
package com.cyrarex.kaka.catchme.butterflydetail;

import android.app.Application;
import android.content.Context;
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
import com.cyrarex.kaka.catchme.model.CMBonusModel;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CMBonusButterflyDetailActivity extends
		CMBaseButterflyDetailActivity {
	private LayoutInflater inflater;
	public static final String SID = "sid";
	public static final String USERINFO = "userinfo";
	/**
	 * Loads the preview image from the butterfly's uri2. It is created in onCreate before any
	 * early return, so it is already set when onDestroy releases it.
	 */
	private ImagePoolBinder mImgPoolBinder;

	// views
	private Button activityDetailButton;
	private TextView bonusTitleView;
	private TextView bonusDescView;
	private ImageView bonusIconView;
	private TextView bonusExpireView;

	/**
	 * These are filled from the object pool in onCreate and stay null when the pool holds no
	 * matching element.
	 */
	private CMButterflyModel butterfly = null;
	private CMActivityModel activity = null;
	private CMBonusModel bonus = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(
				R.layout.cm_frame_butterfly_detail_bonus, null);
		// The frame is inflated with no parent, so addView attaches it to the inherited container.
		lotteryDetailContainer.addView(v);
		mImgPoolBinder = new ImagePoolBinder(R.anim.image_load,
				"cm_museum_slot", (Application) KakaApplication.getContext(), 1, 0);
		// Bonus does not have detail button
		lotteryDetailButton.setVisibility(View.GONE);

		// bonus amount title
		bonusTitleView = (TextView) findViewById(R.id.butterfly_detail_bonus_title);

		// bonus expired date
		bonusExpireView = (TextView) findViewById(R.id.butterfly_detail_bonus_expire);

		// bonus icon
		bonusIconView = (ImageView) findViewById(R.id.butterfly_detail_bonus_icon_imageView);

		// bonus desc
		bonusDescView = (TextView) findViewById(R.id.butterfly_detail_bonus_desc);

		activityDetailButton = (Button) findViewById(R.id.butterfly_detail_btn_activity_detail);

		// The pool entry is looked up by this activity's class; a null entry returns with only the
		// empty frame bound.
		ArrayList<Object> info = (ArrayList<Object>) CMObjectPool
				.getObject(getClass());
		if (info == null) {
			return;
		}
		// Elements are matched by exact class, so subclasses of the models are skipped; when two
		// elements share a class, the later one wins.
		for (int i = 0; i < info.size(); i++) {
			if (info.get(i).getClass().equals(CMButterflyModel.class)) {
				butterfly = (CMButterflyModel) info.get(i);
				TaoLog.Logd("cm_bonus_detail", "butterfly.name: "
						+ butterfly.name);
			}
			if (info.get(i).getClass().equals(CMActivityModel.class)) {
				activity = (CMActivityModel) info.get(i);
				TaoLog.Logd("cm_bonus_detail", "activity.name: "
						+ activity.name);
			}
		}

		// A null activity or butterfly ends onCreate here, before the type check below.
		if (activity == null || butterfly == null) {
			TaoLog.Logd("cm_bonus_detail", "activity null");
			return;
		}
		
		// refresh views; type 1 is a bonus butterfly
		if (1 == butterfly.type) {
			TaoLog.Logd("cm_bonus_detail", "butterfly.type: "
				+ String.valueOf(butterfly.type));

			// The lottery model must be exactly a CMBonusModel for the cast below; otherwise
			// onCreate returns with the views unfilled.
			if (butterfly.lotteryModel == null
					|| !butterfly.lotteryModel.getClass().equals(CMBonusModel.class)) {
				TaoLog.Logd("cm_bonus_detail", "lottery null");
				return;
			}
			
			bonus = (CMBonusModel)butterfly.lotteryModel;
			if (bonus == null) {
				bonusDescView.setText("");
				finish();
				return;
			}
			TaoLog.Logd("cm_bonus_detail", "bonusType: "
					+ String.valueOf(butterfly.type) + "; bonusAmount: "
					+ String.valueOf(bonus.amount));

			// title
			if (butterfly.name != null && butterfly.name.length() >= 1) {
				// Runs only for a non-empty name, which then becomes both the bonus title and the
				// inherited screen title.
				bonusTitleView.setText(butterfly.name);
				titleView.setText(butterfly.name);
			}

			// preview image
			if (bonus.amount != 0) {
				// The enclosing branch runs for any non-zero amount, negatives included, and fills
				// the preview, date tag, button and texts; zero only blanks the description. The
				// preview also needs a non-empty uri2.
				if ((butterfly.uri2 != null) && (butterfly.uri2.length() > 0)) {
					if (null != mImgPoolBinder) {
						mImgPoolBinder.setImageDrawable(butterfly.uri2,
								butterflyPreview);
					}
				}

				// date
				if (butterfly.expiredDate != null) {
					Date nowDate = new Date();
					// Once the current time is past the butterfly's expiredDate, the date tag
					// switches to the second tag image; otherwise the layout's image stays.
					if (nowDate.after(butterfly.expiredDate)) {
						dateTagImageView
								.setImageResource(R.drawable.cm_butterflydetaildatetag2);
					}
				}
				// activity detail button
				if ((activity.detailWapUrl != null)
						&& (activity.detailWapUrl.length() >= 1)) {
					// Without a non-empty detail URL, this code gives the activity button no click
					// listener.
					CMWebDetailButtonOnClickListener activityDetailListener = new CMWebDetailButtonOnClickListener(
							this, activity.detailWapUrl);
					activityDetailButton
							.setOnClickListener(activityDetailListener);
				}

				// bonus desc
				bonusDescView.setText(getString(
						R.string.butterfly_detail_label_bonus_desc,
						bonus.amount));
				// bonus icon
				bonusIconView.setImageResource(R.drawable.cm_bonusplaceholder);

				// confirm view
				bonusConfirmView.setText(getString(
						R.string.butterfly_detail_label_bonus_confirm,
						bonus.amount));
				// The amount fills the format argument of both the description and the confirm
				// string, so an amount of 20 puts 20 in each, and the confirm view shows only in
				// this branch.
				bonusConfirmView.setVisibility(View.VISIBLE);
			}
			else {
				bonusDescView.setText("");
			}

			// expire date
			if (bonus.expiredDate != null) {
				// The expiry shows whenever the bonus has a date, even for a zero amount, using
				// the resource pattern in the China locale.
				SimpleDateFormat sdf = new SimpleDateFormat(
						getResources()
								.getString(
										R.string.butterfly_detail_time_format_china),
						Locale.CHINA);
				bonusExpireView.setText(getResources().getString(R.string.butterfly_detail_label_expire_prefix)
						+ sdf.format(bonus.expiredDate));
			}
		}
	
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Releases the binder before the base activity is torn down.
		mImgPoolBinder.destroy();
		super.onDestroy();
	}

}
