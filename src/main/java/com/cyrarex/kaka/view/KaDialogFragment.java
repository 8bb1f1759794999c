package com.cyrarex.kaka.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.taobao.imagebinder.ImageBinder;
import android.view.Window;
import android.widget.Button;

import com.taobao.statistic.TBS;

/**
 * Base of the app's dialogs. It reports the dialog as a TBS page when Page_Name is set (before
 * super.onCreate), lends the host's ImageBinder to subclasses, holds the share and copy buttons
 * that subclasses bind, and tells the host's IKaDialogCallback when the dialog is dismissed or
 * cancelled.
 */
public class KaDialogFragment extends DialogFragment {

	/**
	 * Must be set by a subclass before onCreate runs. Null turns off all four TBS page calls.
	 */
	protected String Page_Name;
	protected ImageBinder mImageBinder;
	protected Button shareButton;
	protected Button copyButton;
	/**
	 * Null means dismiss and cancel are reported to nobody.
	 */
	private IKaDialogCallback kaCallback;

	public void setKaCallback(IKaDialogCallback callback) {
		kaCallback = callback;
	}

	public IKaDialogCallback getKaCallback() {
		return kaCallback;
	}

	public void setImageBinder(ImageBinder imageBinder) {
		mImageBinder = imageBinder;
	}

	/**
	 * Called by subclasses at the start of onCreateView, before their content is set: the dialog
	 * shows the inflated layout without the window's title bar.
	 */
	protected void init() {
		// requestWindowFeature only works before the dialog's content is set, so this must run
		// before the view is built.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// create and destroy run once per fragment; enter and leave run on every resume and pause,
		// so they pair up.
		super.onCreate(savedInstanceState);
		if (Page_Name != null)
			TBS.Page.create(Page_Name);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Page_Name != null)
			TBS.Page.enter(Page_Name);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (Page_Name != null)
			TBS.Page.leave(Page_Name);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (Page_Name != null)
			TBS.Page.destroy(Page_Name);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (kaCallback != null)
			kaCallback.onDismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (kaCallback != null)
			kaCallback.onCancel();
	}
}
