/*
 * Provides a fixed navigation bar with a back button on the left and a home button on the right,
 * both on transparent backgrounds with 60 px side margins. Back finishes the hosting Activity, and
 * home restarts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and a "goto_capture" extra. Only the
 * two-argument constructor builds these buttons, so setLeftOnClickListener needs that constructor.
 */
package com.cyrarex.kaka.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.cyrarex.kaka.MainActivity;
import com.cyrarex.kaka.R;

public class NavigationView extends RelativeLayout {

	private ImageButton mImgLeft;
	private Context mContext;
	
	public NavigationView(final Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * Replaces the default back action that finishes the Activity.
	 */
	public void setLeftOnClickListener(final OnClickListener l) {

		mImgLeft.setOnClickListener(l);
	}
	
	public NavigationView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		setBackgroundResource(R.drawable.bar_bg);
		LayoutParams lp;
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mImgLeft = new ImageButton(getContext());
		mImgLeft.getBackground().mutate().setAlpha(0);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		mImgLeft.setPadding(0, 0, 0, 0);
		mImgLeft.setImageResource(R.drawable.bar_back);
		lp.setMargins(60, 0, 0, 0);
		addView(mImgLeft, lp);
		mImgLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast requires the view's context to be an Activity; any other context throws
				// ClassCastException here.
				Activity ac = (Activity)mContext;
				if (ac != null) {
				
					ac.finish();
				}
			}
		});
		
		
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ImageButton imgRight = new ImageButton(getContext());
		lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp1.addRule(RelativeLayout.CENTER_VERTICAL);
		imgRight.setImageResource(R.drawable.bar_home);
		imgRight.setPadding(0, 0, 0, 0);
		imgRight.getBackground().mutate().setAlpha(0);
		lp1.setMargins(0, 0, 60, 0);
		addView(imgRight, lp1);
		imgRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,MainActivity.class);
				// CLEAR_TOP closes activities above an existing MainActivity in the task and
				// delivers this intent to it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("goto_capture", 50);
				mContext.startActivity(intent);
			}
		});

	}
	
	/**
	 * Each call adds one more child centred both ways; earlier middle views are not removed.
	 */
	public void setMiddleView(View view) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(view, lp);
	}
}
