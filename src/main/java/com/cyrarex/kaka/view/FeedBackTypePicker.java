/*
 * Builds the two-button sheet once, in the constructor, and passes each tap and the sheet's close
 * on to objects the caller supplies. showPicker opens the sheet from a view of the activity. The
 * picker registers itself as the sheet's dismiss listener and forwards to mListener, so a listener
 * set with setOnDismissListener before or after construction is reached.
 */
package com.cyrarex.kaka.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.PopupWindow.OnDismissListener;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.util.KakaActionSheet;

/**
 * Bottom action sheet that asks which kind of feedback to give: with a camera photo, or plain.
 * Each button tells the FeedBackTypePickerButtonOnClickCallback; closing the sheet tells the
 * OnDismissListener.
 */
public class FeedBackTypePicker implements OnDismissListener {

	public interface FeedBackTypePickerButtonOnClickCallback {
		void FeedBackTypePickerButtonCameraOnClickCallback();

		void FeedBackTypePickerButtonNormalOnClickCallback();
	}

	private final Activity mActivity;
	private final KakaActionSheet mSheet;
	private OnDismissListener mListener;

	public FeedBackTypePicker(Activity activity,
			final FeedBackTypePickerButtonOnClickCallback callback) {
		mActivity = activity;
		// The application context supplies resources and the sheet's context, while the inflater
		// comes from the activity, so inflated views follow the activity's theme.
		Context ctx = activity.getApplicationContext();
		mSheet = new KakaActionSheet(ctx, LayoutInflater.from(activity));
		// The sheet's listener is this object, never mListener, so replacing mListener later needs
		// no new registration on the sheet.
		mSheet.setOnDismissListener(this);
		float scale = ctx.getResources().getDisplayMetrics().density;
		// Converts dp to pixels with truncation: at density 1.5, margin 5 becomes 7 (7.5 cut) and
		// padding 12 becomes 18.
		int margin = (int) (5.0f * scale);
		int padding = (int) (12.0f * scale);
		mSheet.addButton(margin, padding, R.string.feedback_type_camera, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both anonymous listeners capture the same final callback; a null callback fails
				// only when a button is tapped.
				callback.FeedBackTypePickerButtonCameraOnClickCallback();
			}
		});
		mSheet.addButton(margin, padding, R.string.feedback_type_normal, new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.FeedBackTypePickerButtonNormalOnClickCallback();
			}
		});
	}

	public void showPicker(int anchorViewID) {
		// The id is looked up in the activity's content at call time, so that view must exist when
		// showPicker runs.
		mSheet.showAtLocation((View) mActivity.findViewById(anchorViewID),
				Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
	}

	public void dismissSheet() {
		// Calling this while the sheet is hidden does nothing.
		if (mSheet.isShowing()) {
			mSheet.dismiss();
		}
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mListener = listener;
	}

	@Override
	public void onDismiss() {
		// With no listener set, the close is ignored.
		if (mListener != null)
			mListener.onDismiss();
	}
}
