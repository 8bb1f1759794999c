package com.cyrarex.kaka.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;

import com.cyrarex.kaka.R;

/**
 * The app's busy indicator: a small centred dialog (layout dialog_kakaprocess, style
 * KakaProcessDialog) whose loadingImageView plays its frame animation while shown. Back cancels it.
 */
public class KakaProgressDialog extends Dialog {

	public KakaProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static KakaProgressDialog createDialog(Context context) {
		KakaProgressDialog dialog = new KakaProgressDialog(context, R.style.KakaProcessDialog);
		dialog.setContentView(R.layout.dialog_kakaprocess);
		// Centred in the window; the style gives the look.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	/**
	 * Runs on every focus change, gained or lost. start() on an animation that is already running
	 * leaves it running.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		ImageView imageView = (ImageView) findViewById(R.id.loadingImageView);
		Drawable drawable = imageView.getDrawable();
		if (drawable instanceof AnimationDrawable) {
			((AnimationDrawable) drawable).start();
		}
	}
}
