/*
 * Shows a view as a separate window pinned to the bottom of the screen through WindowManager, at
 * full width and content height. The view comes from setContentView, or else from onCreateView,
 * which returns null here and is meant to be overridden. show adds the window and sets isShow;
 * dismiss removes it, clears the flag and calls the OnDismissListener. setArguments stores any
 * object for subclasses to read with getArgs.
 */
package com.cyrarex.kaka.share;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.cyrarex.kaka.R;

public class PoupDialog implements View.OnKeyListener {

	View view;

	WindowManager.LayoutParams layoutParams;

	WindowManager windowManager;

	OnDismissListener onDismissListener;

	View mask;

	boolean isShow = false;

	Context context;

	/**
	 * Any object set through setArguments, passed on unchanged.
	 */
	Object args;

	public void setMaskView(View view) {
		this.mask = view;
	}

	public void setContentView(View view) {
		this.view = view;
	}

	public PoupDialog( Context context) {
		super();
		this.context = context;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		layoutParams = new LayoutParams();
		layoutParams.gravity = Gravity.BOTTOM;
		layoutParams.type = LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		layoutParams.width = LayoutParams.MATCH_PARENT;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		// FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it, and
		// FLAG_NOT_FOCUSABLE keeps it from taking input focus.
		layoutParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL|LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.windowAnimations = R.style.style_sharedialog;
		
	}

	protected void show() {
		if (view == null) {
			// onCreateView runs only while no view is set, and the view it returns is kept for
			// later shows. Either setContentView or an override must supply a view before show.
			view = onCreateView((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE), null, null);
		}
		isShow = true;
		windowManager.addView(view, layoutParams);
		view.setOnKeyListener(this);
	}

	public void dismiss() {
		isShow = false;
		// removeView needs the view to be attached at this point, so dismiss belongs after show.
		windowManager.removeView(view);
		if (onDismissListener != null) {
			onDismissListener.OnDismiss();
		}

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	public boolean isShow() {
		return isShow;
	}

	public void setArguments(Object args) {
		this.args = args;
	}

	public Object getArgs() {
		return args;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Every key event is reported as handled; back also removes the window, as dismiss does.
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
			windowManager.removeView(view);
		}
		return true;
	}
	
	public void setOnDismissListener(OnDismissListener dismiss){
		this.onDismissListener = dismiss;
	}
	
	public interface OnDismissListener {

		void OnDismiss();
	}
}
