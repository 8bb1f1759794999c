/*
 * Shows share targets in a dialog docked at the bottom, built from share_main: the title on top
 * and up to eight menu slots filled in list order with each platform's name and icon. Each
 * makeView call builds and shows a fresh dialog. The listener is read at tap time, so it may be
 * set after makeView, and any dismissal, whether by tap, outside touch or back, reaches the dialog
 * callback.
 */
package com.cyrarex.kaka.utshare;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.view.IKaDialogCallback;
import com.ut.share.SharePlatform;
import com.ut.share.data.ShareAppInfo;
import com.ut.share.view.ShareListener;
import com.ut.share.view.ShareView;

import java.util.List;

/**
 * The app's share panel: a dialog at the bottom of the screen with the title and one entry for
 * each platform found (share_main, two rows of four). A tap closes it and hands the platform to
 * the listener; the dialog callback hears when the panel closes.
 */
public class DefaultShareView implements ShareView {

	/**
	 * Slot ids in display order; list entry i goes to MENUS[i], so entries past the eighth are not
	 * shown.
	 */
	private static final int[] MENUS = { R.id.share_main_menu1, R.id.share_main_menu2,
			R.id.share_main_menu3, R.id.share_main_menu4, R.id.share_main_menu5,
			R.id.share_main_menu6, R.id.share_main_menu7, R.id.share_main_menu8 };

	private Activity mActivity;
	private IKaDialogCallback mCallback;
	private ShareListener mListener;

	public DefaultShareView(Activity activity, IKaDialogCallback callback) {
		mActivity = activity;
		mCallback = callback;
	}

	@Override
	public void setShareListener(ShareListener listener) {
		mListener = listener;
	}

	@Override
	public void makeView(String title, List<ShareAppInfo> list) {
		final Dialog dialog = new Dialog(mActivity, R.style.ShareDialogTheme);
		dialog.setContentView(R.layout.share_main);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setCanceledOnTouchOutside(true);
		((TextView) dialog.findViewById(R.id.share_main_content_title)).setText(title);
		for (int i = 0; i < MENUS.length; i++) {
			TextView menu = (TextView) dialog.findViewById(MENUS[i]);
			// Slots past the list's end become INVISIBLE, not GONE, so the shown entries keep
			// their columns; with three platforms, slots 3 to 7 are hidden.
			if (i >= list.size()) {
				menu.setVisibility(View.INVISIBLE);
				continue;
			}
			final ShareAppInfo info = list.get(i);
			menu.setText(info.getName());
			menu.setCompoundDrawablesWithIntrinsicBounds(0, iconOf(info.getSpt()), 0, 0);
			menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (mListener != null) {
						mListener.onShare(info);
					}
				}
			});
		}
		// Four entries fill the first row, so the second row is removed; with five, it stays and
		// shows slot 4 beside three invisible slots.
		if (list.size() <= 4) {
			dialog.findViewById(R.id.share_main_layout2).setVisibility(View.GONE);
		}
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (mCallback != null) {
					mCallback.onDismiss();
				}
			}
		});
		dialog.show();
	}

	/** The platform's icon; none for a platform without one. */
	private static int iconOf(SharePlatform platform) {
		// A zero resource id draws no top icon, leaving only the name.
		switch (platform) {
		case SinaWeibo:
			return R.drawable.share_weibo;
		case Weixin:
			return R.drawable.share_weixin;
		case WeixinPengyouquan:
			return R.drawable.share_weixin_pengyou;
		case TencentWeibo:
			return R.drawable.share_tencent_weibo;
		case QZone:
			return R.drawable.share_qzone;
		case SMS:
			return R.drawable.share_sms;
		case Copy:
			return R.drawable.share_copy;
		default:
			return 0;
		}
	}
}
