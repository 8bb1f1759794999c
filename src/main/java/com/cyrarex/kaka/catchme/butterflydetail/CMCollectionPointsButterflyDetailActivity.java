/*
 * Fills the collection points version of the butterfly detail screen. onCreate inflates the
 * collection points frame into the inherited container, hides the base detail button and binds the
 * frame's views. It then pulls the butterfly and activity models from the object pool entry stored
 * under this class. Only a butterfly of the collection points type whose lottery model is exactly
 * a CMCollectionPointsModel fills the views; any other case returns early and leaves the layout as
 * inflated. The image binder made in onCreate is released in onDestroy.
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
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.model.CMCollectionPointsModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CMCollectionPointsButterflyDetailActivity extends
		CMBaseButterflyDetailActivity {

	private LayoutInflater inflater;
	public static final String SID = "sid";
	public static final String USERINFO = "userinfo";

	// Views
	private Button activityDetailButton;
	private TextView collectionPointsTitleView;
	private TextView collectionPointsDescView;
	private ImageView collectionPointsIconView;
	private TextView collectionPointsExpireView;
	
	/**
	 * Loads the preview from the butterfly's uri2. It is created right after the frame is
	 * attached, ahead of every early return, so onDestroy finds it set.
	 */
	private ImagePoolBinder mImgPoolBinder;
	
	private CMButterflyModel butterfly = null;
	private CMActivityModel activity = null;
	private CMCollectionPointsModel collectionPoints = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(
				R.layout.cm_frame_butterfly_detail_collection_points,
				null);
		// The frame is inflated without a parent and then attached to the container supplied by
		// the base activity.
		lotteryDetailContainer.addView(v);

		mImgPoolBinder = new ImagePoolBinder(R.anim.image_load,
				"cm_collection_points_detail", (Application) KakaApplication.getContext(), 1, 0);

		// Collection points does not have detail button
		lotteryDetailButton.setVisibility(View.GONE);

		// collection points title
		collectionPointsTitleView = (TextView) findViewById(R.id.butterfly_detail_collection_points_title);

		// collection points expired date
		collectionPointsExpireView = (TextView) findViewById(R.id.butterfly_detail_collection_points_expire);

		// collection points icon
		collectionPointsIconView = (ImageView) findViewById(R.id.butterfly_detail_collection_points_icon_imageView);

		// collection points desc
		collectionPointsDescView = (TextView) findViewById(R.id.butterfly_detail_collection_points_desc);

		activityDetailButton = (Button) findViewById(R.id.butterfly_detail_btn_activity_detail);

		// read info from object pool
		ArrayList<Object> info = (ArrayList<Object>) CMObjectPool
				.getObject(getClass());
		// With no pool entry for this class, the frame stays bound but empty.
		if (info == null) {
			return;
		}
		// Each element is compared by exact class, so model subclasses are ignored, and a later
		// element of the same class replaces an earlier one.
		for (int i = 0; i < info.size(); i++) {
			if (info.get(i).getClass().equals(CMButterflyModel.class)) {
				butterfly = (CMButterflyModel) info.get(i);
				TaoLog.Logd("cm_collection_points_detail", "butterfly.name: "
						+ butterfly.name);
			}
			if (info.get(i).getClass().equals(CMActivityModel.class)) {
				activity = (CMActivityModel) info.get(i);
				TaoLog.Logd("cm_collection_points_detail", "activity.name: "
						+ activity.name);
			}
		}

		// A null butterfly or activity stops the refresh here.
		if (activity == null || butterfly == null) {
			TaoLog.Logd("cm_collection_points_detail", "activity null");
			return;
		}
		
		// refresh views; type 9 is a collection points butterfly
		if (9 == butterfly.type) {
			TaoLog.Logd("cm_collection_points_detail", "butterfly.type: "
				+ String.valueOf(butterfly.type));

			// The cast below needs the lottery model to be exactly a CMCollectionPointsModel; a
			// null or different model returns with nothing filled.
			if (butterfly.lotteryModel == null
					|| !butterfly.lotteryModel.getClass().equals(CMCollectionPointsModel.class)) {
				TaoLog.Logd("cm_collection_points_detail", "lottery null");
				return;
			}
			
			collectionPoints = (CMCollectionPointsModel)butterfly.lotteryModel;
			if (collectionPoints == null) {
				collectionPointsDescView.setText("");
				finish();
				return;
			}
			TaoLog.Logd("cm_collection_points_detail", "butterflyType: "
					+ String.valueOf(butterfly.type) + "; collectionPointsAmount: "
					+ String.valueOf(collectionPoints.collection_points_amount));
			
			// preview image
			if (collectionPoints.collection_points_amount > 0) {
				// The enclosing branch needs a strictly positive amount, so zero or negative
				// amounts leave the preview, date tag, button, titles, icon and confirm text as
				// laid out. The preview also needs a non-empty uri2.
				if ((butterfly.uri2 != null) && (butterfly.uri2.length() > 0)) {
					if (null != mImgPoolBinder) {
						mImgPoolBinder.setImageDrawable(butterfly.uri2,
								butterflyPreview);
					}
				}

				// date
				if (butterfly.expiredDate != null) {
					Date nowDate = new Date();
					// Past the butterfly's expiredDate, the date tag shows the second tag image
					// instead of the layout's default.
					if (nowDate.after(butterfly.expiredDate)) {
						dateTagImageView
								.setImageResource(R.drawable.cm_butterflydetaildatetag2);
					}
				}
				// activity detail button
				if ((activity.detailWapUrl != null)
						&& (activity.detailWapUrl.length() >= 1)) {
					// Only a non-empty detail URL gets a click listener on the activity button.
					CMWebDetailButtonOnClickListener activityDetailListener = new CMWebDetailButtonOnClickListener(
							this, activity.detailWapUrl);
					activityDetailButton
							.setOnClickListener(activityDetailListener);
				}

				// collection points desc
				collectionPointsDescView.setText(getString(
						R.string.butterfly_detail_label_collection_desc,
						collectionPoints.collection_points_amount));
				// collection points title
				collectionPointsTitleView.setText(String.format(getString(R.string.butterfly_detail_label_collection_title),
						collectionPoints.collection_points_amount));
				// activity title
				titleView.setText(String.format(getString(R.string.butterfly_detail_label_collection_title),
						collectionPoints.collection_points_amount));
				// collection points icon
				collectionPointsIconView.setImageResource(R.drawable.cm_icon_collection_points);

				// confirm view
				bonusConfirmView.setText(getString(
						R.string.butterfly_detail_label_collection_points_confirm,
						collectionPoints.collection_points_amount));
				// Both the frame title and the screen title come from the formatted title
				// resource, not from the butterfly name. With an amount of 50, the description,
				// both titles and the confirm text each receive 50 as their argument. The confirm
				// view is made visible only here.
				bonusConfirmView.setVisibility(View.VISIBLE);
			}

			// expire date
			if (collectionPoints.expiredDate != null) {
				// The expiry line is written for any date, even when the amount branch was
				// skipped, using the resource pattern with the China locale.
				SimpleDateFormat sdf = new SimpleDateFormat(
						getResources()
								.getString(
										R.string.butterfly_detail_time_format_china),
						Locale.CHINA);
				collectionPointsExpireView.setText(getResources().getString(R.string.butterfly_detail_label_expire_prefix)
						+ sdf.format(collectionPoints.expiredDate));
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
	public void onDestroy() {
		// The binder is destroyed before the base activity's own teardown.
		mImgPoolBinder.destroy();
		super.onDestroy();
	}
}
