/*
 * Lists the user's submitted barcode records in a list with a header that shows an empty state, an
 * in-progress upload count, a reward total and a tappable banner image fetched from the API. Each
 * onResume reloads records by state from KakaDbAdapter and registers a local broadcast receiver,
 * which onPause unregisters; while registered, the receiver turns finished or failed uploads into
 * new list rows. mModels and mUgcingSize are shared by the adapter, the receiver, the context menu
 * and the click handler. Tapping a failed record hands it back to UgcUploadService, and the
 * long-press menu deletes a record from the database and from UgcFileDir.
 */
package com.cyrarex.kaka;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.imagebinder.ImageBinder;
import android.taobao.imagebinder.ImagePoolBinder;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyrarex.kaka.db.KakaDbAdapter;
import com.cyrarex.kaka.db.UgcModel;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.ugc.UgcFileDir;
import com.cyrarex.kaka.ugc.UgcUploadService;
import com.taobao.statistic.TBS;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyUgcActivity extends KakaLoadActivity implements AdapterView.OnItemClickListener {

	private KakaDbAdapter mDbAdpater;

	private ListView mUgcListView;

	private ViewGroup mContainer;
	private View mUgcingContainer;

	private View mJifenbaoContainer;

	private List<UgcModel> mModels;

	private UgcAdapter mAdapter;

	private TextView mTvJifenbao;

	private TextView mUgcingTips;
	private int mUgcingSize;

	private KakaApiProcesser mApiProcesser;

	private ImageBinder mImageBinder;

	private ImageView mActivityDetail;

	private BroadcastReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Page_Name = "Page_MY_UGC";
		super.onCreate(savedInstanceState);
		// Holds the banner image loaded later by requestUgcActivityPic; the posted runnable checks
		// it for null before binding.
		mImageBinder = new ImagePoolBinder(R.anim.image_load, "ugc",
				(Application) KakaApplication.getContext(), 1, 4);
		setContentView(R.layout.activity_myugc);
		mUgcListView = (ListView) findViewById(R.id.ugc_listview);
		mUgcListView.setHeaderDividersEnabled(false);
		// All header fields are looked up in this inflated header, not in the activity layout, so
		// they exist only once it is added below.
		View header = LayoutInflater.from(this).inflate(
				R.layout.listview_ugc_head, null);
		header.setBackgroundColor(android.R.color.transparent);
		mContainer = (ViewGroup) header
				.findViewById(R.id.ugc_no_upload_container);
		mUgcingTips = (TextView) header.findViewById(R.id.ugc_uploading_tip);
		mActivityDetail = (ImageView) header
				.findViewById(R.id.ugc_activity_detail);
		mJifenbaoContainer = header.findViewById(R.id.ugc_jifenbao);
		mTvJifenbao = (TextView) header.findViewById(R.id.ugc_tv_jifenbao);
		mActivityDetail = (ImageView) header
				.findViewById(R.id.ugc_activity_detail);

		mUgcingContainer = header.findViewById(R.id.ugc_uploading);
		header.setId(R.id.headerViewId);
		// Added as non-selectable, so taps on the header never reach onItemClick.
		mUgcListView.addHeaderView(header, null, false);

		mApiProcesser = KakaApiProcesser.getInstance();
		mDbAdpater = KakaDbAdapter.getInstance();

		mAdapter = new UgcAdapter(this);
		mUgcListView.setAdapter(mAdapter);
		mUgcListView.setOnItemClickListener(this);
		mUgcListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // info.id is used instead of info.position because the list wraps UgcAdapter
                // together with the header: position counts the header row, while id comes from
                // UgcAdapter.getItemId, which is the index into mModels. The first record has
                // position 1 and id 0.
                int position = (int) info.id;
                UgcModel model = mModels.get(position);
                menu.setHeaderTitle("条码:" + model.barCode);
                // The menu has a single entry, and onContextItemSelected treats any selection as a
                // delete.
                menu.add(R.string.delete);
			}
		});

		mApiProcesser.requestUgcActivityPic(new AsyncDataListener() {

			@Override
			public void onProgress(String message, int current, int total) {
			}

			@Override
			public void onDataArrive(ApiResult result) {
				if (result.isSuccess()) {
					JSONObject obj = null;
					try {
						// The response body is JSON with "link" and "image" keys; if decoding
						// throws, obj stays null and the banner is left unset.
						obj = JSON.parseObject(new String(
								(byte[]) result.bytedata, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
					}
					if (obj != null) {
						String link = obj.getString("link");
						String imgCode = obj.getString("image");

						// View changes must happen on the UI thread, so the binding is posted to a
						// Handler on the main looper.
						Handler handler = new Handler(getMainLooper());
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (mImageBinder != null) {
									mImageBinder.setImageDrawable(imgCode,
											mActivityDetail);
									mActivityDetail.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											TBS.Page.buttonClicked("UGC_Banner_Click");
											Intent intent = new Intent(MyUgcActivity.this,
													WebviewActivity.class);
											intent.putExtra("url", link);
											MyUgcActivity.this
													.startActivity(intent);
										}
									});
								}

							}
						});
					}
				}
			}
		});

		// Created here but registered only between onResume and onPause, so rows are added only
		// while the page is visible.
		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, android.content.Intent intent) {
				String action = intent.getAction();
				if (action.equals("com.cyrarex.kaka.uploadfailed")
						|| action.equals("com.etoa.kaka.ugccommited")) {
					// Each broadcast ends one in-progress upload; with 2 uploading, one broadcast
					// leaves 1 and the uploading section stays visible.
					mUgcingSize--;
					if (mUgcingSize == 0)
						mUgcingContainer.setVisibility(View.GONE);
					// The row is built from the broadcast extras rather than read from the
					// database; missing time or price extras become 0.
					UgcModel model = new UgcModel();
					model.barCode = intent.getStringExtra("barcode");
					model.uploadTime = intent.getLongExtra("uploadtime", 0);
					model.uploadPrice = intent.getFloatExtra("price", 0);
					// 5: upload failed, 2: waiting for verification
					if (action.equals("com.cyrarex.kaka.uploadfailed"))
						model.state = 5;
					else
						model.state = 2;
					// Inserted at index 0 so the newest result appears first; every later row's
					// index, and therefore its id, moves up by one.
					mModels.add(0, model);
					mAdapter.notifyDataSetChanged();
				}
			};
		};
	}

	/**
	 * 条码长按操作界面返回
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = (int) info.id;
        // The row comes out of the in-memory list first, then its database record is deleted by
        // its Id.
        UgcModel model = mModels.remove(position);
        mDbAdpater.deleteUgc(model.Id);

        // With no rows and nothing uploading, the header goes back to its empty state.
        if (mModels.size() == 0 && mUgcingSize == 0){
        	mContainer.setVisibility(View.VISIBLE);
        	mUgcingContainer.setVisibility(View.GONE);
        	mJifenbaoContainer.setVisibility(View.GONE);
        }
        // The record's local files, keyed by barcode, are removed as well.
        UgcFileDir.getInstance().delUgc(model.barCode);
        mAdapter.notifyDataSetChanged();
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloaded on every resume, replacing the list; states 5, 2, 3 and 4 are failed,
		// verifying, verified and unverified in the adapter's status text.
		mModels = mDbAdpater.getUgcByTypes(new int[] { 5, 2, 3, 4 });
		int verifiedSize = mDbAdpater.getUgcSizeByTypes(new int[] { 3 });
		// states 0 and 1 are still being uploaded or committed
		mUgcingSize = mDbAdpater.getUgcSizeByTypes(new int[] { 0, 1 });
		// The empty state appears only when no record list comes back and nothing is uploading;
		// otherwise the tip reads the count followed by the ugc_uploading text, e.g. 3 for three
		// uploads.
		if (mModels == null && mUgcingSize == 0) {
			mContainer.setVisibility(View.VISIBLE);
			mUgcingContainer.setVisibility(View.GONE);

		} else {
			mContainer.setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();
			if (mUgcingSize != 0) {
				mUgcingContainer.setVisibility(View.VISIBLE);
				mUgcingTips.setText(mUgcingSize + getResources().getString(R.string.ugc_uploading));

			}
		}
		if (verifiedSize == 0) {
			mJifenbaoContainer.setVisibility(View.GONE);
		} else {
			mJifenbaoContainer.setVisibility(View.VISIBLE);

			// The reward is 100 per verified record, so 4 verified records fill 400 into the
			// ugc_reward_granted format.
			String strGranted = String.format(
					getResources().getString(R.string.ugc_reward_granted),
					verifiedSize * 100);
			mTvJifenbao.setText(strGranted);
		}
		// Both actions the receiver checks for are registered, so failed and committed uploads
		// each produce a row.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.etoa.kaka.ugccommited");
		intentFilter.addAction("com.cyrarex.kaka.uploadfailed");
		LocalBroadcastManager.getInstance(MyUgcActivity.this).registerReceiver(mReceiver,
				intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the registration in onResume, which runs again on every return to the page.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	}

	/**
	 * Reads the activity's mModels directly, so any change to that list needs notifyDataSetChanged
	 * to reach the screen.
	 */
	public class UgcAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private SimpleDateFormat mDataFormat;

		public UgcAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mDataFormat = new SimpleDateFormat("yyyy/MM/dd");
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return mModels == null ? 0 : mModels.size();
		}

		@Override
		public Object getItem(int position) {
			return mModels.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the index into mModels, which the context menu and onContextItemSelected
			// rely on.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their UgcHolder in the view tag, so the child views are looked up
			// only when a row is first inflated.
			View v = convertView;
			UgcModel model = mModels.get(position);
			UgcHolder holder;
			if (v == null) {
				v = mInflater.inflate(R.layout.listitem_my_ugc, null);
				holder = new UgcHolder();

				holder.vContainer = v.findViewById(R.id.container);
				holder.imgView = (ImageView) v.findViewById(R.id.my_ugc_imgref);
				holder.tvBarCode = (TextView) v
						.findViewById(R.id.my_ugc_barcode);
				holder.tvStatus = (TextView) v.findViewById(R.id.my_ugc_status);
				holder.tvTime = (TextView) v.findViewById(R.id.my_ugc_time);

				v.setTag(holder);
			} else
				holder = (UgcHolder) v.getTag();

			// The background depends on where the row sits: a single row gets bg_corner_text; with
			// 3 rows they get first, plain and last backgrounds.
			if (position == 0) {
				if (position == mModels.size() - 1)
					holder.vContainer
							.setBackgroundResource(R.drawable.bg_corner_text);
				else
					holder.vContainer
							.setBackgroundResource(R.drawable.bg_listitem_first);
			} else {
				if (position == mModels.size() - 1)
					holder.vContainer
							.setBackgroundResource(R.drawable.bg_listitem_last);
				else
					holder.vContainer
							.setBackgroundResource(R.drawable.bg_listitem);
			}

			holder.tvBarCode.setText(model.barCode);
			// The thumbnail comes from UgcFileDir, keyed by the record's barcode.
			holder.imgView.setImageBitmap(UgcFileDir.getInstance().getThumb(
					model.barCode));
			// uploadTime is taken as epoch milliseconds; a missing time of 0 shows as the epoch
			// date.
			holder.tvTime.setText(mDataFormat
					.format(new Date(model.uploadTime)));

			switch (model.state) {
			case 0:
				holder.tvStatus.setText(R.string.ugc_state_uploding);
				break;
			case 1:
				holder.tvStatus.setText(R.string.ugc_state_commiting);
				break;
			case 2:
				holder.tvStatus.setText(R.string.ugc_state_verifying);
				break;
			case 3:
				holder.tvStatus.setText(R.string.ugc_state_verified);
				break;
			case 4:
				// Unverified records show the server's comment when there is one, otherwise a
				// generic text.
				if (model.comment == null)
					holder.tvStatus.setText(R.string.ugc_state_unverified);
				else
					holder.tvStatus.setText(model.comment);
				break;
			case 5:
				holder.tvStatus.setText(R.string.ugc_upload_failed);
			default:
				break;
			}
			return v;
		}
	}

	/**
	 * Caches a row's child views so getView can skip repeated findViewById calls.
	 */
	private class UgcHolder {
		public View vContainer;
		public ImageView imgView;
		public TextView tvBarCode;
		public TextView tvStatus;
		public TextView tvTime;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The wrapped adapter is asked for the item, which accounts for the header row at position
		// 0.
		UgcModel model = (UgcModel) parent.getAdapter().getItem(position);
		// only failed uploads (state 5) can be retried
		if (model.state == 5) {
			// The failed row leaves the list now and comes back through the receiver once the
			// retried upload fails or commits.
			mModels.remove(model);
			Intent intent = new Intent(MyUgcActivity.this,
					UgcUploadService.class);
			intent.putExtra("act", 4);
			intent.putExtra("barCode", model.barCode);
			intent.putExtra("uploader", model.uploader);
			intent.putExtra("price", model.uploadPrice);
			// The first retry shows the uploading section; the tip is then updated with the new
			// count.
			if (mUgcingSize == 0) {
				mUgcingContainer.setVisibility(View.VISIBLE);
			}
			mUgcingSize++;
			mUgcingTips.setText(mUgcingSize
					+ getResources().getString(R.string.ugc_uploading));
			mAdapter.notifyDataSetChanged();
			startService(intent);
		}
	}

	/**
	 * Handles only the commit action: it adds a verifying row at the top and then either updates
	 * the uploading tip or hides the section when the count reaches zero.
	 */
	private class InterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.etoa.kaka.ugccommited")) {
				String barCode = intent
						.getStringExtra("barcode");
				long time = intent.getLongExtra(
						"uploadtime", 0);
				UgcModel ugcModel = new UgcModel();
				ugcModel.barCode = barCode;
				ugcModel.uploadTime = time;
				ugcModel.state = 2;

				mModels.add(0, ugcModel);
				mAdapter.notifyDataSetChanged();
				mUgcingSize--;
				if (mUgcingSize != 0)
					mUgcingTips.setText(mUgcingSize
							+ getResources().getString(R.string.ugc_uploading));
				else
					mUgcingContainer.setVisibility(View.GONE);
			}
		}
	}
}
