/*
 * Shows a two-button action sheet anchored at the bottom-right of a view in the given activity,
 * and passes each button tap on to that activity through the nested callback interface. The
 * constructor builds the sheet and registers itself as the sheet's dismiss listener. onDismiss
 * then hands the event to whatever listener was set with setOnDismissListener. Only construction
 * with a non-null activity creates the sheet, and showPicker, dismissSheet and isShow all use that
 * sheet.
 */
package com.cyrarex.kaka.catchme.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.PopupWindow.OnDismissListener;

import com.cyrarex.kaka.FlyActivity;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.util.KakaActionSheet;

/***
 * 创建碟子时，选择多用户还是个人用
 * 
 */
public class CMButterflyTypePicker implements OnDismissListener {

	// Action sheet
	public KakaActionSheet mButterflyTypeActionSheet;
	public FlyActivity mFlyActivity;
	public Context mCtx;

	public static final int KAKA_BUTTERFLYTYPEPICKER_PERSONAL = 64507;
	public static final int KAKA_BUTTERFLYTYPEPICKER_OTHERS = 64522;

	public boolean isSheetRised;

	public void dismissSheet() {
		if (mButterflyTypeActionSheet.isShowing()) {
			mButterflyTypeActionSheet.dismiss();
		}
	}

	/**
	 * The activity also serves as the button callback, so FlyActivity has to implement the
	 * callback interface. With a null activity the constructor stops early and no sheet is
	 * created.
	 */
	public CMButterflyTypePicker(FlyActivity mContext) {
		if (mContext == null) {
			this.mFlyActivity = null;
			this.btnOnClickCallbackallback = null;
			return;
		} else {
			mFlyActivity = mContext;
			mCtx = mFlyActivity.getApplicationContext();
			this.btnOnClickCallbackallback = mContext;
		}
		LayoutInflater inflater = (LayoutInflater) mFlyActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			mButterflyTypeActionSheet = new KakaActionSheet(this.mCtx, inflater);
			mButterflyTypeActionSheet.setOnDismissListener(this);
			// Margin and padding are given in dp and turned into pixels by the screen density; at
			// density 2.0, 5 dp becomes 10 px and 12 dp becomes 24 px.
			final float scale = mCtx.getResources().getDisplayMetrics().density;
			int margin = Float.valueOf(5.0f * scale).intValue();
			int padding = Float.valueOf(12.0f * scale).intValue();
			// add "personal" button
			mButterflyTypeActionSheet
					.addButton(
							margin,
							padding,
							R.string.str_catchme_fly_activity_butterfly_picker_btn_personal,
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									// The callback field is read at tap time, so assigning
									// btnOnClickCallbackallback later redirects both buttons.
									if (btnOnClickCallbackallback != null) {
										btnOnClickCallbackallback
												.CMButterflyTypePickerButtonPersonalOnClickCallback();
									}
								}
							});

			// add "others" button
			mButterflyTypeActionSheet
					.addButton(
							margin,
							padding,
							R.string.str_catchme_fly_activity_butterfly_picker_btn_others,
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									if (btnOnClickCallbackallback != null) {
										btnOnClickCallbackallback
												.CMButterflyTypePickerButtonOthersOnClickCallback();
									}
								}
							});
		}

	}

	/**
	 * 小碟子内部button点击事件回调接口
	 * 
	 */
	public interface CMButterflyTypePickerButtonOnClickCallback {

		/**
		 * 个人按钮回调
		 */
		public void CMButterflyTypePickerButtonPersonalOnClickCallback();

		/**
		 * 个人 或 多人选择器 多人按钮回调
		 */
		public void CMButterflyTypePickerButtonOthersOnClickCallback();

	}

	public CMButterflyTypePickerButtonOnClickCallback btnOnClickCallbackallback = null;

	/**
	 * 小碟子拾取器dismiss事件
	 */
	public OnDismissListener listener = null;

	@Override
	public void onDismiss() {
		if (listener != null)
			listener.onDismiss();
	}

	/**
	 * 显示小碟子选择器
	 */
	public void showPicker(int ancorViewID) {
		// The anchor is looked up by id in the activity's layout, and the sheet is placed at its
		// bottom-right with no offset.
		mButterflyTypeActionSheet.showAtLocation(
				(View) mFlyActivity.findViewById(ancorViewID), Gravity.BOTTOM
						| Gravity.RIGHT, 0, 0);
		// Nothing in this class sets it back on dismiss; isShow asks the sheet itself for the
		// current state.
		isSheetRised = true;
	}

	public void setOnDismissListener(OnDismissListener l) {
		listener = l;
	}

	public boolean isShow() {
		return mButterflyTypeActionSheet.isShowing();
	}
}
