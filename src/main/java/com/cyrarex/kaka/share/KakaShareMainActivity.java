/*
 * Runs a share screen where the user fills up to four picture slots in order, records voice clips,
 * types a short text and then sends it all through the base class's share dialog. onCreate wires
 * every view and builds two popup sheets from one layout: a picker sheet (camera or gallery) for
 * READY slots and an operation sheet (remove) for DONE slots. mCurImgIdx, set by
 * btnImgPickerSlot_OnClick, tells the camera, gallery, result and remove paths which slot they act
 * on. A picked picture comes back in onActivityResult and is cut into a thumbnail and a 440 x 440
 * preview on a worker thread. The slot is then updated on the UI thread, which also opens the next
 * slot. removeImg shifts later slots one place left, and btnGoShare_OnClick copies the previews,
 * the recording and the text into the first ShareContent before showing the dialog.
 */
package com.cyrarex.kaka.share;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.taobao.imagebinder.ImageBinder;
import android.taobao.imagebinder.ImagePoolBinder;
import android.taobao.util.TaoLog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.ShareBaseActivity;
import com.cyrarex.kaka.mtop.model.OrderItem;
import com.cyrarex.kaka.mtop.model.ShareContent;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.KakaMediaProvider;
import com.cyrarex.kaka.util.Utils;
import com.cyrarex.kaka.view.KakaRecordPlayerController;
import com.cyrarex.kaka.view.ScrollListView;
import com.cyrarex.kaka.view.ScrollListViewAdapter;
import com.cyrarex.kaka.view.kakaSeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Share screen with four picture slots, a voice recorder and player, a 140-character text box and
 * a product or order summary. Slot state lives in each slot's mStatus (KakaImgPickerSlot's
 * IMGSLOTSTATUS_*): IDLE is disabled and empty, READY is enabled and waiting for a picture, and
 * DONE is set once a thumbnail has been produced.
 */
public final class KakaShareMainActivity extends ShareBaseActivity implements
		ScrollListView.OnTipStateListener, ScrollListView.OnItemClickListener, RecoderController.OnStartListener, PoupDialog.OnDismissListener {

	/**
	 * Request codes passed to startActivityForResult by openCam and openGallery and matched again
	 * in onActivityResult.
	 */
	public final static int KAKASHARE_PICK_IMG_FROM_CAM = 9001;
	public final static int KAKASHARE_PICK_IMG_FROM_GALLERY = 9002;
	/**
	 * Indices into each slot's mUriStrList: the thumbnail shown in the slot, the preview sent with
	 * the share, and the source file that was picked or shot.
	 */
	public final static int KAKASHARE_IMG_THUMBNAIL = 0;
	public final static int KAKASHARE_IMG_PREVIEW = 1;
	public final static int KAKASHARE_IMG_SRC = 2;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * the cropping thread run on the UI thread.
	 */
	final Handler mUIHdl = new Handler();
	/**
	 * Index into mImgList of the slot last tapped; -1 until btnImgPickerSlot_OnClick finds a
	 * match. Read by openCam, onActivityResult and the remove button.
	 */
	int mCurImgIdx;
	KakaImgPickerSlot[] mImgList;
	int[] mImgIdList;
	/**
	 * True while a popup sheet raised by a slot tap is open; onKeyDown uses it so Back closes the
	 * sheet instead of the screen.
	 */
	boolean mIsSheetRised;
	PopupWindow mImgPickerSheet;
	/**
	 * Full-screen view shown behind the picker sheet and the share dialog; tapping it closes both
	 * sheets and the dialog.
	 */
	View mask;

	KakaMediaProvider mMediaProv;
	LayoutInflater mGlobalInflater;
	Button btnCancel;

	LinearLayout mImgPool;
	PopupWindow mImgOperationSheet;

	RecoderController recoderController;
	KakaRecordPlayerController recordPlayerController;
	RecordReminder recordReminder;
	KakaDisplayMetricsModel mDispMetrics;
	boolean mIsRenderedImgSlots;
	EditText edit;
	TextView txtNumber;
	Button btnShare;
	BaseAdapter adapter;
	ImageView imag_pic;
	TextView txtTitle;
	TextView txtDes;
	TextView txtPrice;
	List<ShareContent> list;
	Context mCtx;
	ScrollListView scrollListView;
	ImageView tipLeft;
	ImageView tipRight;
	boolean mIsRecording;
	kakaSeekBar seekBar;

	private ImageBinder mImageBinder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getShareDialog().setOnDismissListener(this);
		// Image loader used by the summary sheets and by the order list adapter to fetch snapshot
		// pictures into ImageViews.
		mImageBinder = new ImagePoolBinder(R.anim.image_load,
				KakaShareMainActivity.class.getSimpleName(),
				(Application) KakaApplication.getContext(), 1, 0);

		this.mCtx = this.getApplicationContext();
		// Copies the default display's size and density into mDispMetrics and logs them.
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.mDispMetrics = new KakaDisplayMetricsModel();
		this.mDispMetrics.mWidthPx = dm.widthPixels;
		this.mDispMetrics.mHeightPx = dm.heightPixels;
		this.mDispMetrics.mDpi = dm.densityDpi;
		this.mDispMetrics.mDensity = dm.density;
		TaoLog.Logd(
				"_share",
				String.format(
						"screen param: %1$dx%2$d, dpi: %3$d, dens: %4$f",
						this.mDispMetrics.mWidthPx, this.mDispMetrics.mHeightPx,
						this.mDispMetrics.mDpi, this.mDispMetrics.mDensity));

		this.setContentView(R.layout.activity_sharemainactivity);
		this.mGlobalInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mCurImgIdx = -1;
		this.mMediaProv = new KakaMediaProvider(this.mCtx);

		this.btnCancel = (Button) findViewById(R.id.btn_kakaShareActivity_back);
		this.btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.mImgPool = (LinearLayout) findViewById(R.id.layout_kakaShareActivity_imgPrepareSheet);
		this.mImgIdList = new int[] { R.id.btn_kakaShareActivity_imgPickerSlot1,
				R.id.btn_kakaShareActivity_imgPickerSlot2,
				R.id.btn_kakaShareActivity_imgPickerSlot3,
				R.id.btn_kakaShareActivity_imgPickerSlot4 };

		// Slots are looked up inside mImgPool in the same order as mImgIdList, so mImgList index 0
		// is slot 1 on screen.
		this.mImgList = new KakaImgPickerSlot[] { (KakaImgPickerSlot) this.mImgPool.findViewById(this.mImgIdList[0]),
				(KakaImgPickerSlot) this.mImgPool.findViewById(this.mImgIdList[1]),
				(KakaImgPickerSlot) this.mImgPool.findViewById(this.mImgIdList[2]),
				(KakaImgPickerSlot) this.mImgPool.findViewById(this.mImgIdList[3]) };
		// Sums the slots' current widths so each can be resized to the average. For widths 100,
		// 100, 120 and 80 px, every slot becomes 400 / 4 = 100 px (integer division).
		int calc_w = 0;
		for (short idx = 0; idx < this.mImgList.length; idx++) {
			KakaImgPickerSlot s = this.mImgList[idx];
			TaoLog.Logd("_share", ">>>> slot id: " + String.valueOf(s.getId()));
			calc_w += s.mWidthPx;
			// only the first slot is open for a picture at start
			if (idx == 0) {
				s.mStatus = KakaImgPickerSlot.IMGSLOTSTATUS_READY;
				s.setEnabled(true);
			} else {
				s.mStatus = KakaImgPickerSlot.IMGSLOTSTATUS_IDLE;
				s.setEnabled(false);
			}
		}

		for (KakaImgPickerSlot s : this.mImgList) {
			s.resizeBounds(calc_w / 4);
		}

		this.mask = findViewById(R.id.mask);
		this.mask.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KakaShareMainActivity.this.mask.setVisibility(View.INVISIBLE);
				if (getShareDialog().isShow()) {
					getShareDialog().dismiss();
				}
				// Dismissing the picker sheet here also runs its dismiss listener, which hides the
				// mask again.
				if (mImgPickerSheet != null) {
					mImgPickerSheet.dismiss();
				}
				if (mImgOperationSheet != null) {
					mImgOperationSheet.dismiss();
				}
			}
		});
		this.recoderController = (RecoderController) findViewById(R.id.layout_kakaShareActivity_bottomBar);
		this.recordReminder = (RecordReminder) findViewById(R.id.record_reminder);
		recoderController.setAnchorView(recordReminder);
		recoderController.setReminderNotifer(recordReminder);
		recoderController
				.setOnRecordListener(new RecoderController.OnRecordListener() {

					@Override
					public void onRecordResult(int response, File file,
							long lastTime) {
						// Each finished recording is handed to upLoadPic by its absolute path and
						// added to the player together with its length lastTime.
						KakaLog.logDebug("onRecordResult:" + response + "-file:"
								+ file.getAbsolutePath());
						upLoadPic(file.getAbsolutePath());
						recordPlayerController.addFile(file.getAbsolutePath(),
								lastTime);
					}
				});
		// The activity's start() callback stops playback whenever the recorder reports that it has
		// started.
		recoderController.setOnStartListener(this);

		View view = findViewById(R.id.layout_kakaShareActivity_playerSheet);
		recordPlayerController = new KakaRecordPlayerController(view);
		TaoLog.Logd("_share", "on create");

		this.edit = (EditText) findViewById(R.id.txt_kakaShareActivity_tweetSheet);
		// Only afterTextChanged does work, refreshing the remaining-character counter after every
		// edit.
		this.edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				KakaShareMainActivity.this.updateEditTextNumber();
			}
		});
		this.txtNumber = (TextView) findViewById(R.id.txt_num);
		this.btnShare = (Button) findViewById(R.id.btn_kakaShareActivity_goShare);
		this.btnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KakaShareMainActivity.this.btnGoShare_OnClick(v);
			}
		});

		// Both popup sheets inflate the same four-button layout. These ids select its buttons in
		// order; each sheet relabels the buttons it uses and hides the rest.
		int[] btnList = { R.id.btn_actionSheet_pickPhoto_btn1,
				R.id.btn_actionSheet_pickPhoto_btn2,
				R.id.btn_actionSheet_pickPhoto_btn3,
				R.id.btn_actionSheet_pickPhoto_btn4 };

		// Picker sheet for READY slots: button 1 launches the camera, button 2 the gallery, and
		// buttons 3 and 4 are hidden.
		View pickerSheetBody = this.mGlobalInflater.inflate(
				R.layout.actionsheet_pickphoto, null);
		if (pickerSheetBody != null) {
			Button opt = (Button) pickerSheetBody.findViewById(btnList[0]);
			if (opt != null) {
				String btnText = this.mCtx
						.getString(R.string.str_sharemainactivity_launchcam);
				opt.setEnabled(true);
				opt.setText(btnText.toCharArray(), 0, btnText.length());
				opt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TaoLog.Logd("_share", "open cam in thread: " + String.valueOf(Thread.currentThread().getId()));
						KakaShareMainActivity.this.openCam();
					}
				});
			}

			opt = (Button) pickerSheetBody.findViewById(btnList[1]);
			if (opt != null) {
				String btnText = this.mCtx.getString(R.string.str_sharemainactivity_pickfromgallery);
				opt.setEnabled(true);
				opt.setText(btnText.toCharArray(), 0, btnText.length());
				opt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TaoLog.Logd("_share", "open gallery in thread: " + String.valueOf(Thread.currentThread().getId()));
						KakaShareMainActivity.this.openGallery();
					}
				});
			}

			for (short idx = 2; idx < btnList.length; idx++) {
				View btn = pickerSheetBody
						.findViewById(btnList[idx]);
				btn.setVisibility(View.GONE);
			}

			View btnCancel = pickerSheetBody
					.findViewById(R.id.btn_actionSheet_pickPhoto_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					KakaShareMainActivity.this.mImgPickerSheet.dismiss();
					KakaShareMainActivity.this.mIsSheetRised = false;
				}
			});

			// Width fills the screen and height wraps the sheet's content;
			// btnImgPickerSlot_OnClick shows it at the bottom right of the root layout.
			this.mImgPickerSheet = new PopupWindow(pickerSheetBody,
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Any dismissal hides the mask shown with the sheet: from Cancel, the mask, onResume,
			// Back or a launched picker.
			this.mImgPickerSheet.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					KakaShareMainActivity.this.hideMask();
				}
			});
			this.mImgPickerSheet.setOutsideTouchable(false);
		}

		// Operation sheet for DONE slots: button 1 removes the picture, buttons 2 and 3 get
		// reshoot labels, and button 4 is hidden.
		View imgOptBody = this.mGlobalInflater.inflate(
				R.layout.actionsheet_pickphoto, null);
		if (imgOptBody != null) {
			Button opt = (Button) imgOptBody.findViewById(btnList[0]);
			if (opt != null) {
				String btnText = this.mCtx
						.getString(R.string.str_sharemainactivity_removeimg);
				opt.setEnabled(true);
				opt.setText(btnText.toCharArray(), 0, btnText.length());
			}
			opt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Acts on the slot last tapped, passing its view id so removeImg can find it
					// by id.
					KakaShareMainActivity.this
							.removeImg(KakaShareMainActivity.this.mImgList[KakaShareMainActivity.this.mCurImgIdx]
									.getId());
				}
			});
			opt = (Button) imgOptBody.findViewById(btnList[1]);
			if (opt != null) {
				String btnText = this.mCtx
						.getString(R.string.str_sharemainactivity_reshotfromcam);
				opt.setEnabled(true);
				opt.setText(btnText.toCharArray(), 0, btnText.length());
			}
			opt = (Button) imgOptBody.findViewById(btnList[2]);
			if (opt != null) {
				String btnText = this.mCtx
						.getString(R.string.str_sharemainactivity_reshotfromgallery);
				opt.setEnabled(true);
				opt.setText(btnText.toCharArray(), 0, btnText.length());
			}

			View btnCancel = imgOptBody
					.findViewById(R.id.btn_actionSheet_pickPhoto_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					KakaShareMainActivity.this.mImgOperationSheet.dismiss();
					KakaShareMainActivity.this.mIsSheetRised = false;
				}
			});

			for (short idx = 3; idx < btnList.length; idx++) {
				View btn = imgOptBody.findViewById(btnList[idx]);
				btn.setVisibility(View.GONE);
			}

			this.mImgOperationSheet = new PopupWindow(imgOptBody,
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			this.mImgOperationSheet.setOutsideTouchable(false);
		}
		// The share content list comes from the base class. Its first entry decides which summary
		// sheet is shown and later receives the pictures, audio and text.
		this.list = this.newShareContentList();

		FrameLayout orderListFrame = (FrameLayout) findViewById(R.id.layout_kakaShareActivity_orderitem_list);

		this.tipLeft = (ImageView) findViewById(R.id.arrow_left);

		this.tipRight = (ImageView) findViewById(R.id.arrow_right);

		LinearLayout linear = (LinearLayout) findViewById(R.id.layout_kakaShareActivity_productSheet);

		// Type "3" marks an order: a single item reuses the product-style sheet, and more items go
		// into a scrolling list. Any other type shows the product sheet for the content itself.
		String type = this.list.get(0).getType();
		if (type.equals("3")) {// if is order
			this.scrollListView = (ScrollListView) findViewById(R.id.scroll_list);
			ArrayList<OrderItem> orderItems = this.getOrderItem(this.list.get(0));
			if (orderItems.size() == 1) {// order has 1 item
				orderListFrame.setVisibility(View.GONE);
				linear.setVisibility(View.VISIBLE);
				this.initOrderItemSheet(linear, orderItems.get(0));
			} else {// order item list
				orderListFrame.setVisibility(View.VISIBLE);
				linear.setVisibility(View.GONE);
				// Four or fewer items need no arrows. With more, only the left arrow is hidden at
				// first, and onTipState updates both arrows as the list scrolls.
				if (orderItems.size() <= 4) {// 4 order items or fewer
					this.tipLeft.setVisibility(View.INVISIBLE);
					this.tipRight.setVisibility(View.INVISIBLE);
				} else {
					this.tipLeft.setVisibility(View.INVISIBLE);
				}

				// The adapter shares mImageBinder, so order item pictures load through the same
				// pool.
				this.adapter = new ScrollListViewAdapter(orderItems, this, mImageBinder);
				this.scrollListView.setAdapter(this.adapter);
				this.scrollListView.setOnTipStateListener(this);
				this.scrollListView.setOnItemClickListener(this);
			}
		} else {
			// other type
			orderListFrame.setVisibility(View.GONE);
			linear.setVisibility(View.VISIBLE);
			this.initProductSheet(linear, list.get(0));
		}
		
		KakaLog.logDebug("snap1:" + list.get(0).getSnap1());
	}

	/**
	 * Init product detail
	 */
	public void initProductSheet(View v, ShareContent content) {
		// Fills the summary sheet from the content: snap1 is loaded as the picture, snap2 is the
		// title, des the description and snap3 the price.
		this.imag_pic = (ImageView) v.findViewById(R.id.img_pic);
		this.txtTitle = (TextView) v.findViewById(R.id.txt_title);
		this.txtDes = (TextView) v.findViewById(R.id.txt_des);
		this.txtPrice = (TextView) v.findViewById(R.id.txt_price);

		mImageBinder.setImageDrawable(content.getSnap1(), imag_pic);
		this.txtTitle.setText(content.getSnap2());
		this.txtDes.setText(content.getDes());
		this.txtPrice.setText(content.getSnap3());
		
		// The listener is installed on the shared binder and only logs each bind.
		mImageBinder.setImageBinderListener(new ImageBinder.ImageBinderListener() {
			
			@Override
			public boolean onProgressBind(String arg0, Drawable arg1, View arg2) {
				KakaLog.logDebug("arg0:" + arg0 + "-arg1:" + arg1);
				return false;
			}
			
			@Override
			public boolean onImageBind(String arg0, boolean arg1, Drawable arg2,
					View arg3) {
				KakaLog.logDebug("arg0:" + arg0 + "-arg1:" + arg1);
				return false;
			}
		});
	}

	public void initOrderItemSheet(View v, OrderItem item) {
		// Same layout and field mapping as initProductSheet, but read from a single order item.
		this.imag_pic = (ImageView) v.findViewById(R.id.img_pic);
		this.txtTitle = (TextView) v.findViewById(R.id.txt_title);
		this.txtDes = (TextView) v.findViewById(R.id.txt_des);
		this.txtPrice = (TextView) v.findViewById(R.id.txt_price);

		mImageBinder.setImageDrawable(item.getSnap1(), imag_pic);
		this.txtTitle.setText(item.getSnap2());
		this.txtDes.setText(item.getDes());
		this.txtPrice.setText(item.getSnap3());
		
		mImageBinder.setImageBinderListener(new ImageBinder.ImageBinderListener() {
			
			@Override
			public boolean onProgressBind(String arg0, Drawable arg1, View arg2) {
				KakaLog.logDebug("arg0:" + arg0 + "-arg1:" + arg1);
				return false;
			}
			
			@Override
			public boolean onImageBind(String arg0, boolean arg1, Drawable arg2,
					View arg3) {
				KakaLog.logDebug("arg0:" + arg0 + "-arg1:" + arg1);
				return false;
			}
		});
	}

	public ArrayList<OrderItem> getOrderItem(ShareContent content) {
		// Reads the items array of the first entry of list, which is the entry onCreate passes in,
		// and copies it into a new ArrayList in the same order.
		ArrayList<OrderItem> orderItems = new ArrayList<OrderItem>();
		OrderItem[] items = list.get(0).getItems();
		for (OrderItem item : items) {
			orderItems.add(item);
		}
		return orderItems;
	}

	public void updateEditTextNumber() {
		// remaining characters out of 140
		String num = String.valueOf(140 - KakaShareMainActivity.this.edit
				.getText().length());
		// For 25 typed characters the label shows 115; text longer than 140 characters gives a
		// negative number.
		this.txtNumber.setText(num);
	}

	@Override
	protected void onStart() {
		super.onStart();
		TaoLog.Logd("_share", "on start");
	}

	@Override
	protected void onResume() {
		super.onResume();
		TaoLog.Logd("_share", "on resume");
		// Coming back from the camera or gallery lands here, so any sheet still open is closed and
		// the raised flag is cleared.
		if (this.mImgPickerSheet != null) {
			this.mImgPickerSheet.dismiss();
		}
		if (this.mImgOperationSheet != null) {
			this.mImgOperationSheet.dismiss();
		}
		this.mIsSheetRised = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		TaoLog.Logd("_share", "on pause");
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		// Requests with code 1111 return here before mCurImgIdx is read; every other code is
		// treated as a slot image result.
		if (reqCode == 1111) {
			return;
		}

		TaoLog.Logd("_share", "back from img picker - type: " + String.valueOf(reqCode) + " res code: " + String.valueOf(resCode));
		String uri = null;
		// currentSlot is used only by the cancel branch below.
		final KakaImgPickerSlot currentSlot = this.mImgList[this.mCurImgIdx];

		switch (resCode) {
			case RESULT_OK : {
				File img;
				switch (reqCode) {
				case KAKASHARE_PICK_IMG_FROM_CAM : {
					// openCam stored the target path in SRC before launching the camera. If no
					// file was written there, SRC is cleared so nothing is cropped.
					img = new File(this.mImgList[this.mCurImgIdx].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_SRC]);
					if (!img.exists()) {
						this.mImgList[this.mCurImgIdx].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_SRC] = null;
						TaoLog.Logd("_share", "failed to store img from cam");
					}
				}
					break;

				case KAKASHARE_PICK_IMG_FROM_GALLERY : {
					// The gallery result is turned into a file path; an empty path leaves SRC as
					// it was.
					uri = Utils.getImagePathFromActivityResultIntent(this, data);
					if (!TextUtils.isEmpty(uri)) {
						this.mImgList[this.mCurImgIdx].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_SRC] = uri;
					}
				}
					break;

				default : {
					// An unknown request code clears SRC, so no cropping starts.
					this.mImgList[this.mCurImgIdx].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_SRC] = null;
				}
					break;
				}
				
				TaoLog.Logd("_share", "src path: " + this.mImgList[this.mCurImgIdx].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_SRC]);
				if (this.mImgList[this.mCurImgIdx].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_SRC] != null) {
					// slotIdx is fixed now, so a tap that changes mCurImgIdx before the thread
					// ends does not move the result to another slot.
					final int slotIdx = this.mCurImgIdx;
					Thread getChoopedThread = new Thread(new Runnable() {

						@Override
						public void run() {
							TaoLog.Logd("_share", "start to chop img in thread: " + String.valueOf(Thread.currentThread().getId()));
							// Makes two JPEG crops of the source: a thumbnail at the slot's own
							// pixel size and a 440 x 440 preview, which is the copy later sent
							// with the share.
							final String thumbPath = KakaShareMainActivity.this.mMediaProv.getChopped(
									KakaShareMainActivity.this.mImgList[slotIdx].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_SRC],
									Bitmap.CompressFormat.JPEG,
									KakaShareMainActivity.this.mImgList[slotIdx].mWidthPx,
									KakaShareMainActivity.this.mImgList[slotIdx].mHeightPx,
									true);
							final String prevPath = KakaShareMainActivity.this.mMediaProv.getChopped(
									KakaShareMainActivity.this.mImgList[slotIdx].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_SRC],
									Bitmap.CompressFormat.JPEG,
									440,
									440,
									true);

							// Paths are stored only when both crops succeed. Otherwise the slot
							// keeps its status with only its source path set.
							if (thumbPath != null && prevPath != null) {
								KakaShareMainActivity.this.mImgList[slotIdx]
										.mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_THUMBNAIL] = thumbPath;
								KakaShareMainActivity.this.mImgList[slotIdx]
										.mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_PREVIEW] = prevPath;
								TaoLog.Logd("_share", "thumb: " + KakaShareMainActivity.this.mImgList[slotIdx].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_THUMBNAIL]);
								TaoLog.Logd("_share", "prev: " + KakaShareMainActivity.this.mImgList[slotIdx].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_PREVIEW]);
								TaoLog.Logd("_share", "src: " + KakaShareMainActivity.this.mImgList[slotIdx].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_SRC]);
								
								// View changes must happen on the UI thread, so status DONE, the
								// thumbnail, the upload and the next slot are all handled in a
								// runnable posted to mUIHdl.
								KakaShareMainActivity.this.mUIHdl.post(new Runnable() {

									@Override
									public void run() {
										TaoLog.Logd("_share", "update ui: " + String.valueOf(Thread.currentThread().getId()));
										KakaShareMainActivity.this.mImgList[slotIdx].mStatus = KakaImgPickerSlot.IMGSLOTSTATUS_DONE;
										KakaShareMainActivity.this.mImgList[slotIdx].setImageURI(Uri.parse(thumbPath));
										String path = KakaShareMainActivity.this.mImgList[slotIdx].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_PREVIEW];
										// The preview path, not the thumbnail, is passed to
										// upLoadPic.
										KakaShareMainActivity.this.upLoadPic(path);
										KakaImgPickerSlot s;
										// open the next slot for a picture
										if (slotIdx + 1 < KakaShareMainActivity.this.mImgList.length) {
											s = KakaShareMainActivity.this.mImgList[slotIdx + 1];
											s.setEnabled(true);
											s.setImageResource(R.drawable.global_logo_cam);
											s.mStatus = KakaImgPickerSlot.IMGSLOTSTATUS_READY;
										}
									}
								});
							} else {
								TaoLog.Logd("_share", "exception: failed to fetch thumb...");
							}
						}
					}, "kaka_getChoopedThread");
					getChoopedThread.start();
				}
			}
				break;

			case RESULT_CANCELED : {
				// Only a slot still waiting for a picture has its three paths cleared; a DONE slot
				// keeps them.
				if (currentSlot.mStatus == KakaImgPickerSlot.IMGSLOTSTATUS_READY) {
					currentSlot.mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_THUMBNAIL] = null;
					currentSlot.mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_PREVIEW] = null;
					currentSlot.mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_SRC] = null;
				}
			}
				break;
				
			default :
				// do nothing
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts as handled, so the Back key is reported as consumed when it only closed a sheet.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (this.mIsSheetRised) {
				if (this.mImgPickerSheet != null) {
					this.mImgPickerSheet.dismiss();
				}
				if (this.mImgOperationSheet != null) {
					this.mImgOperationSheet.dismiss();
				}

				this.mIsSheetRised = false;
				break;
			}
		// Back with no sheet raised falls through to here and gets the default handling.
		default: {
			handled = super.onKeyDown(keyCode, event);
		}
			break;
		}
		// Reports the key as consumed when a sheet was closed, else reports what super returned.
		return handled;
	}

	public void showMask() {
		this.mask.setVisibility(View.VISIBLE);
	}

	public void hideMask() {
		this.mask.setVisibility(View.INVISIBLE);
	}

	public void btnGoShare_OnClick(View v) {
		// The mask stays up while the share dialog is shown; OnDismiss hides it again.
		this.showMask();
		// Index 1 is KAKASHARE_IMG_PREVIEW, so each pic field gets its slot's 440 x 440 preview
		// path, or null for a slot whose paths were cleared.
		this.list.get(0).setPic1(this.mImgList[0].mUriStrList[1]);
		this.list.get(0).setPic2(this.mImgList[1].mUriStrList[1]);
		this.list.get(0).setPic3(this.mImgList[2].mUriStrList[1]);
		this.list.get(0).setPic4(this.mImgList[3].mUriStrList[1]);
		// Only the first ShareContent is filled, but the whole list is passed to the dialog.
		this.list.get(0).setAudio(this.recordPlayerController.getCurrentRecordFile());
		this.list.get(0).setText(this.edit.getText().toString());
		this.showShareDialog(this, list);
	}

	private void removeImg(int slotId) {
		TaoLog.Logd("_share", "will remove the img");
		// bang becomes true at the slot with the given id and stays true, so slots before it are
		// left alone.
		boolean bang = false;
		// from the removed slot on, each slot takes over the state of the next one
		for (short idx = 0; idx < this.mImgList.length; idx++) {
			TaoLog.Logd("_share", ">>> target: " + String.valueOf(this.mImgList[idx].getId()));
			if (this.mImgList[idx].getId() == slotId) {
				bang = true;
				TaoLog.Logd("_share", "yeah bang");
			}

			// Example: slots [DONE A, DONE B, READY, IDLE] with slot 1 removed become [DONE A,
			// READY, IDLE, IDLE]. Slot 1 takes READY from slot 2; slot 2 takes IDLE from slot 3
			// and is cleared; slot 3, now after an IDLE slot, is left blank and disabled.
			if (bang) {
				TaoLog.Logd("_share", "--1--");
				// The last slot has nothing to its right, so it is reset to empty. It becomes the
				// camera placeholder only if the slot before it now holds an image (status DONE)
				// or has status UPLOADING.
				if ((idx + 1) >= this.mImgList.length) {
					TaoLog.Logd("_share", "--2--");
					this.mImgList[idx].mStatus = KakaImgPickerSlot.IMGSLOTSTATUS_IDLE;
					this.mImgList[idx].mUriStrList = null;
					this.mImgList[idx].mUriStrList = new String[3];
					if (this.mImgList[idx - 1].mStatus == KakaImgPickerSlot.IMGSLOTSTATUS_DONE || this.mImgList[idx - 1].mStatus == KakaImgPickerSlot.IMGSLOTSTATUS_UPLOADING) {
						this.mImgList[idx].setImageResource(R.drawable.global_logo_cam);
						this.mImgList[idx].setEnabled(true);
						this.mImgList[idx].mStatus = KakaImgPickerSlot.IMGSLOTSTATUS_READY;
					} else {
						this.mImgList[idx].setImageBitmap(null);
						this.mImgList[idx].setEnabled(false);
					}
				} else {
					TaoLog.Logd("_share", "--3--");
					this.mImgList[idx].mStatus = this.mImgList[idx + 1].mStatus;
					this.mImgList[idx].mUriStrList = null;
					// The array reference moves left and is briefly shared with the next slot. The
					// next pass gives that slot its right neighbour's array or a new one, and the
					// last slot gets a new one, so no array is shared once the loop ends.
					this.mImgList[idx].mUriStrList = this.mImgList[idx + 1].mUriStrList;
					switch (this.mImgList[idx].mStatus) {
					case KakaImgPickerSlot.IMGSLOTSTATUS_IDLE:
						TaoLog.Logd("_share", "--5--");
						this.mImgList[idx].setImageBitmap(null);
						this.mImgList[idx].setEnabled(false);
						this.mImgList[idx].mUriStrList = null;
						this.mImgList[idx].mUriStrList = new String[3];
						break;

					// An uploading slot keeps the moved paths, and its picture is not redrawn.
					case KakaImgPickerSlot.IMGSLOTSTATUS_UPLOADING:
						TaoLog.Logd("_share", "--7--");
						break;

					case KakaImgPickerSlot.IMGSLOTSTATUS_READY:
						TaoLog.Logd("_share", "--6--");
						this.mImgList[idx].setImageResource(R.drawable.global_logo_cam);
						this.mImgList[idx].setEnabled(true);
						break;

					case KakaImgPickerSlot.IMGSLOTSTATUS_DONE:
						this.mImgList[idx].setImageBitmap(null);
						// A DONE slot is redrawn from the thumbnail path it just took over.
						this.mImgList[idx].setImageURI(Uri.parse(this.mImgList[idx].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_THUMBNAIL]));
						this.mImgList[idx].setEnabled(true);
						break;

					default:
						break;
					}
				}
			} else {
				TaoLog.Logd("_share", "jump to next loop...");
			}
		}
		this.mImgOperationSheet.dismiss();
		return;
	}

	private boolean openGallery() {
		// Asks for any image content; the result returns under KAKASHARE_PICK_IMG_FROM_GALLERY and
		// is resolved by Utils.getImagePathFromActivityResultIntent.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		this.mImgPickerSheet.dismiss();
		this.mImgOperationSheet.dismiss();
		this.startActivityForResult(intent, KakaShareMainActivity.KAKASHARE_PICK_IMG_FROM_GALLERY);
		return true;
	}

	private boolean openCam() {
		boolean started = false;
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// When the media provider has no storage root, nothing is launched and false is returned.
		if (this.mMediaProv.mReposRoot != null) {
			// The file extension follows the slot's format: PNG gives png, and JPEG or any other
			// value gives jpg.
			switch (this.mImgList[this.mCurImgIdx].mFmt) {
			case JPEG:
				this.mImgList[this.mCurImgIdx].mImgExt = "jpg";
				break;

			case PNG:
				this.mImgList[this.mCurImgIdx].mImgExt = "png";
				break;

			default:
				this.mImgList[this.mCurImgIdx].mImgExt = "jpg";
				break;
			}

			// The output path is root + hash name + "." + extension; root "/r/", name "h1" and jpg
			// give "/r/h1.jpg". With EXTRA_OUTPUT the camera writes the full picture to that path,
			// and onActivityResult checks that the file exists.
			this.mImgList[this.mCurImgIdx].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_SRC] = String.format("%1$s%2$s.%3$s", this.mMediaProv.mReposRoot, this.mMediaProv.getHashName(), this.mImgList[this.mCurImgIdx].mImgExt);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(this.mImgList[this.mCurImgIdx].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_SRC])));
			TaoLog.Logd("_share", "openCam() in thread: " + String.valueOf(Thread.currentThread().getId()) + " pic uri: " + this.mImgList[this.mCurImgIdx].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_SRC]);
			this.mImgPickerSheet.dismiss();
			this.mImgOperationSheet.dismiss();
			this.startActivityForResult(cameraIntent, KakaShareMainActivity.KAKASHARE_PICK_IMG_FROM_CAM);
			started = true;
		}

		return started;
	}

	public void btnImgPickerSlot_OnClick(View v) {
		// idx is left equal to the slot count when the tapped view is not a slot; mCurImgIdx then
		// keeps its old value.
		short idx = 0;
		for (KakaImgPickerSlot s : this.mImgList) {
			if (s.getId() == v.getId()) {
				this.mCurImgIdx = idx;
				break;
			}
			idx++;
		}

		if (idx >= this.mImgList.length) {
			for (KakaImgPickerSlot s : this.mImgList) {
				TaoLog.Logd("_share", ">>>" + String.valueOf(s.getId()));
			}
			TaoLog.Logd("_share", "tapped: " + String.valueOf(this.mCurImgIdx));
			return;
		}

		TaoLog.Logd("_share", "tap img button idx: " + String.valueOf(this.mCurImgIdx));
		TaoLog.Logd("_share", new StringBuilder(String.valueOf(this.mCurImgIdx)).append(" img slot tapped").toString());
		// READY slots raise the picker sheet with the mask behind it, and DONE slots raise the
		// operation sheet without the mask. Slots in any other status do nothing.
		switch (this.mImgList[this.mCurImgIdx].mStatus) {
		case KakaImgPickerSlot.IMGSLOTSTATUS_READY:
			if (this.mImgPickerSheet != null) {
				this.showMask();
				this.mImgPickerSheet.showAtLocation(
						(View) this.findViewById(R.id.layout_kakaShareActivityRoot),
						Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
				this.mIsSheetRised = true;
			}
			break;

		case KakaImgPickerSlot.IMGSLOTSTATUS_DONE:
			if (this.mImgOperationSheet != null) {
				this.mImgOperationSheet.showAtLocation(
						(View) this.findViewById(R.id.layout_kakaShareActivityRoot),
						Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
				this.mIsSheetRised = true;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Screen figures copied from DisplayMetrics in onCreate, with helpers that convert between
	 * pixels and density-independent pixels.
	 */
	public final class KakaDisplayMetricsModel {
		public int mHeightPx; // h, in pixel
		public int mWidthPx; // w, in pixel
		public int mDpi; // density per inch
		public float mDensity; // scale factor

		public int px2Dp(final int px) {
			// Truncates toward zero: with density 1.5, 100 px gives 66 dp.
			return Float.valueOf(px / this.mDensity).intValue();
		}

		public int dp2Px(final int dp) {
			// With density 1.5, 10 dp gives 15 px; any fraction is cut off.
			return Float.valueOf(dp * this.mDensity).intValue();
		}
	}

	@Override
	public Handler createHandler() {
		// Handler handed to the base class; msg.what selects the case, and codes not listed are
		// ignored.
		return new Handler() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.os.Handler#handleMessage(android.os.Message)
			 */
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: {
					KakaLog.logDebug("upload success");
					// Case 0 expects msg.obj to be an ArrayList<String>, joined with a comma after
					// each entry, so ["a", "b"] shows as "a,b,".
					ArrayList<String> value = (ArrayList<String>) msg.obj;
					StringBuilder builder = new StringBuilder("");
					for (int i = 0; i < value.size(); i++) {
						String s = value.get(i);
						builder.append(s + ",");
					}
					Toast.makeText(KakaShareMainActivity.this, "上传成功:" + builder.toString(), Toast.LENGTH_SHORT).show();
				}
					break;
				case 3:
				case 4:
					// Codes 3 and 4 both close the progress dialog and show the failure toast.
					// Code 5 shows the success toast, and codes 6, 2 and 1 only log.
					dismissProgressDialog();
					Toast.makeText(KakaShareMainActivity.this, "分享到一淘火眼好友圈失败", Toast.LENGTH_SHORT).show();
					KakaLog.logDebug("shareorder fail");
					KakaLog.logDebug("fail share huoyan");
					break;
				case 5:
					Toast.makeText(KakaShareMainActivity.this, "成功分享到一淘火眼好友圈", Toast.LENGTH_SHORT).show();
					KakaLog.logDebug("success huoyan");
					break;
				case 6:
					KakaLog.logDebug("enter share");
					break;
				case 2:
					KakaLog.logDebug("fail Upload");
					break;
				case 1:
					KakaLog.logDebug("session invaild");
					break;
				}
			}
		};
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onTipState(int state) {
		KakaLog.logDebug("state:" + state);
		// States map to arrows: 0 shows neither, 1 left only, 2 right only, 3 both. Any other
		// value leaves the arrows as they were.
		if (state == 3) {
			this.tipLeft.setVisibility(View.VISIBLE);
			this.tipRight.setVisibility(View.VISIBLE);
		}
		if (state == 1) {
			this.tipLeft.setVisibility(View.VISIBLE);
			this.tipRight.setVisibility(View.INVISIBLE);
		}
		if (state == 2) {
			this.tipLeft.setVisibility(View.INVISIBLE);
			this.tipRight.setVisibility(View.VISIBLE);
		}
		if (state == 0) {
			this.tipLeft.setVisibility(View.INVISIBLE);
			this.tipRight.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onItemClick(int position, View view) {
		KakaLog.logDebug("position:" + position);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the player controller after the base class has finished its own teardown.
		recordPlayerController.recycle();
	}

	@Override
	public void start() {
		// Called by the recorder when it starts; stops any playback first.
		recordPlayerController.stopPlay();
	}

	@Override
	public void onSuccess() {
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void OnDismiss() {
		// Dismissing the share dialog hides the mask that btnGoShare_OnClick showed.
		this.hideMask();
	}

	public void btnCreateStick_OnClick(View v) {
		// Passes 400 and the four slots' preview paths to getJigsaw and only logs the path it
		// returns.
		TaoLog.Logd("_share", ">>final weibo stick path: " + this.mMediaProv.getJigsaw(400, null, null, null,
								new String[] {
										this.mImgList[0].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_PREVIEW],
										this.mImgList[1].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_PREVIEW],
										this.mImgList[2].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_PREVIEW],
										this.mImgList[3].mUriStrList[KakaShareMainActivity.KAKASHARE_IMG_PREVIEW] }));
	}
}
