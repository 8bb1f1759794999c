/*
 * Base activity giving subclasses one progress dialog, a dialog-fragment helper that replaces by
 * tag, and page tracking. bIsActive follows onResume and onPause. showProgressDialog acts only
 * while the activity is active and no dialog is up, so a pause both blocks new dialogs and
 * dismisses the current one. Page events fire only when a subclass has set Page_Name.
 */
package com.cyrarex.kaka;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.view.KaDialogFragment;
import com.cyrarex.kaka.view.KakaProgressDialog;
import com.taobao.statistic.TBS;

public class KakaLoadActivity extends FragmentActivity {
	protected boolean isProgressing;
	private boolean bIsActive;
	private KakaProgressDialog mProgressDialog;
	protected String Page_Name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isProgressing = false;
		AppLifecycle.getInstance().initSync();
		// Page_Name must be assigned before super.onCreate runs, or the create event is skipped.
		if (null != Page_Name) {
			TBS.Page.create(Page_Name);
		}
	}

	public boolean getIsActive() {
		return this.bIsActive;
	}

	protected void showProgressDialog(DialogInterface.OnCancelListener onCancelListener) {
		if (!isProgressing && bIsActive) {
			mProgressDialog = KakaProgressDialog.createDialog(this);
			mProgressDialog.setOnCancelListener(onCancelListener);
			mProgressDialog.show();
			isProgressing = true;
		}
	}

	protected void showProgressDialog() {

		KakaLog.logDebug("show progress");

		if (!isProgressing && bIsActive) {
			mProgressDialog = KakaProgressDialog.createDialog(this);
			mProgressDialog.show();
			isProgressing = true;
		}
	}

	/**
	 * Works when nothing is showing, and it always clears the flag so the next show builds a new
	 * dialog.
	 */
	protected void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		isProgressing = false;
		mProgressDialog = null;
	}

	protected void showKaFragmentDialog(KaDialogFragment df) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		// A fragment already tagged "dialog" is removed in the same transaction, so the new one
		// replaces it. Adding to the back stack lets Back close it.
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		df.show(ft, "dialog");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != Page_Name) {
			TBS.Page.destroy(Page_Name);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		bIsActive = false;
		dismissProgressDialog();
		if (null != Page_Name) {
			TBS.Page.leave(Page_Name);
		}
	}

	@Override
	protected void onResume() {
		// initASync runs on every resume, before super.onResume, after onCreate has already called
		// initSync.
		AppLifecycle.getInstance().initASync();
		super.onResume();
		bIsActive = true;
		if (null != Page_Name) {
			TBS.Page.enter(Page_Name);
		}
	}
}
