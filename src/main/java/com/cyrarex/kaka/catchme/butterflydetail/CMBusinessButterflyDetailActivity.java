/*
 * Fills the shared butterfly detail layout with a business butterfly taken from the object pool
 * entry for this class, and lets the user release it just after a catch. onCreate finds the pooled
 * CMButterflyModel and checks that it is type 8 with a CMPersonalInfoModel. It then shows the
 * store's text, address lines and photo, and tapping the address opens the store on a map. Release
 * goes through a confirmation dialog to CMButterflyDetailDALHelper, whose callbacks post back
 * through the handler either to finish the screen or to re-enable the button.
 */
package com.cyrarex.kaka.catchme.butterflydetail;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.taobao.imagebinder.ImagePoolBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.CMObjectPool;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.model.CMPersonalInfoModel;
import com.cyrarex.kaka.mtop.model.Store;

import java.util.ArrayList;

/**
 * Detail screen for a business butterfly (type 8): the store's message, photo and address. Just
 * after the catch (extra kShouldRelease) the user may release it again or keep catching.
 */
public class CMBusinessButterflyDetailActivity extends CMBaseButterflyDetailActivity implements
		CMButterflyDetailDALHelper.PersonalButterflyReleaseRequestListener {

	private TextView businessContentView;
	private TextView businessLocationLabel;

	/**
	 * Loads the preview and the store photo, and is destroyed in onDestroy.
	 */
	private ImagePoolBinder mImgPoolBinder;
	private CMButterflyDetailDALHelper helper;
	/**
	 * Created with the activity, so work posted to it runs on the activity's thread; the release
	 * callbacks route their view changes and finish through it.
	 */
	private final Handler mUIThreadHandler = new Handler();

	/**
	 * The pooled butterfly; release sends it to the server and then deletes it locally.
	 */
	private CMButterflyModel butterfly = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		lotteryDetailContainer.addView(inflater.inflate(R.layout.cm_frame_butterfly_detail_business, null));

		businessContentView = (TextView) findViewById(R.id.butterfly_detail_business_content);
		businessLocationLabel = (TextView) findViewById(R.id.butterfly_detail_business_location_label);
		// The business layout has no detail action, so the inherited button is hidden.
		lotteryDetailButton.setVisibility(View.GONE);

		mImgPoolBinder = new ImagePoolBinder(R.anim.image_load, "cm_business_detail", (Application) KakaApplication.getContext(), 1, 0);
		helper = new CMButterflyDetailDALHelper(this);

		boolean shouldRelease = getIntent().getBooleanExtra("kShouldRelease", false);
		// Hidden until the checks below pass on a screen opened straight after a catch; any early
		// return leaves it hidden.
		releaseButton.setVisibility(View.GONE);

		ArrayList<Object> info = (ArrayList<Object>) CMObjectPool.getObject(getClass());
		// With no pool entry, or a butterfly of another kind, the screen keeps the base layout's
		// defaults.
		if (info == null) {
			return;
		}
		for (Object o : info) {
			// The match is on the exact class, so subclasses of CMButterflyModel are skipped, and
			// the last match in the list wins.
			if (o.getClass().equals(CMButterflyModel.class)) {
				butterfly = (CMButterflyModel) o;
			}
		}
		if (butterfly == null || butterfly.type != 8 || !(butterfly.lotteryModel instanceof CMPersonalInfoModel)) {
			return;
		}
		CMPersonalInfoModel store = (CMPersonalInfoModel) butterfly.lotteryModel;

		if (butterfly.name != null) {
			titleView.setText(butterfly.name);
		}
		if (butterfly.uri2 != null) {
			mImgPoolBinder.setImageDrawable(butterfly.uri2, butterflyPreview);
		}
		businessContentView.setText(store.content);
		// Name, address and phone, one a line, leaving out those the store has not given.
		StringBuilder location = new StringBuilder();
		// For example, a name and a phone with an empty address give two lines, name then phone,
		// with no blank line between them.
		for (String s : new String[] { store.storeName, store.storeAddr, store.storePhone }) {
			if (s != null && s.length() > 0) {
				location.append(location.length() > 0 ? "\n" : "").append(s);
			}
		}
		businessLocationLabel.setText(location);
		// The location icon and label show the store on the map.
		final Store mapStore = new Store();
		mapStore.storeName = store.storeName;
		mapStore.address = store.storeAddr;
		// The map Store takes the longitude as posx and the latitude as posy.
		mapStore.posx = store.lng;
		mapStore.posy = store.lat;
		View.OnClickListener showMap = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CMBusinessButterflyDetailActivity.this, StoreDetailMapViewActivity.class);
				intent.putExtra("store", mapStore);
				startActivity(intent);
			}
		};
		findViewById(R.id.butterfly_detail_business_location_icon).setOnClickListener(showMap);
		businessLocationLabel.setOnClickListener(showMap);
		// The photo view is shown only when the URL is not empty.
		if (store.photoUrl != null && store.photoUrl.length() > 0) {
			personalButterflyPhotoView.setVisibility(View.VISIBLE);
			mImgPoolBinder.setImageDrawable(store.photoUrl, personalButterflyPhotoView);
		}

		if (shouldRelease) {
			releaseButton.setVisibility(View.VISIBLE);
			keepCatchingButton.setVisibility(View.VISIBLE);
			releaseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmRelease();
				}
			});
			keepCatchingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Keep catching only closes the screen; no request is sent.
					finish();
				}
			});
		}
	}

	private void confirmRelease() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.str_catchme_literal_personal_butterfly_release_confirm_text)
				.setNegativeButton(R.string.cm_button_cancel, null)
				.setPositiveButton(R.string.cm_button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Disabled while the request runs so a second tap cannot send it twice;
						// releaseFailed enables it again.
						releaseButton.setEnabled(false);
						helper.requestPersonalButterflyRelease(butterfly, CMBusinessButterflyDetailActivity.this);
					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		mImgPoolBinder.destroy();
		super.onDestroy();
	}

	/**
	 * The released butterfly leaves the user's museum as well.
	 */
	@Override
	public void onPersonalButterflyReleaseRequestSuccess() {
		helper.DeleteCatchedPersonal(butterfly);
		// Posted so that the activity finishes on its own thread, like the view changes in the
		// other callbacks.
		mUIThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	@Override
	public void onPersonalButterflyReleaseRequestFailed(String errInfo) {
		releaseFailed(R.string.str_catchme_literal_personal_butterfly_release_failed);
	}

	@Override
	public void onPersonalButterflyReleaseRequestSidInvalid(String errInfo) {
		releaseFailed(R.string.str_catchme_literal_personal_butterfly_release_failed);
	}

	@Override
	public void onPersonalButterflyReleaseRequestNetworkInvalid(String errInfo) {
		releaseFailed(R.string.cm_label_no_network);
	}

	/**
	 * Every failure apart from the network one shows the same release-failed text; the button is
	 * re-enabled so the user can try again.
	 */
	private void releaseFailed(final int messageId) {
		mUIThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				releaseButton.setEnabled(true);
				Toast.makeText(CMBusinessButterflyDetailActivity.this, messageId, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
