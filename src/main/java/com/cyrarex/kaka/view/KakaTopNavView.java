/*
 * Builds a title bar from styled XML attributes: an optional left and right image button with
 * transparent backgrounds and an optional bold centred title. Each child is created only when its
 * attribute has a value, so setText and the listener setters silently do nothing for a child that
 * was not created. Every constructor path ends in init through the two- or three-argument
 * constructor.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrarex.kaka.R;

public class KakaTopNavView extends RelativeLayout {

	private ImageButton mImgLeft;
	private ImageButton mImgRight;
	private TextView mCenterText;
	private Context mContext;
	
	public void setText(String text) {
		if (mCenterText != null) {
			this.mCenterText.setText(text);
		}
	}
	
	public KakaTopNavView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(context, attrs);
	}

	/**
	 * Delegates with null attributes, so init receives no XML values and children appear only
	 * where the styled attributes still yield one.
	 */
	public KakaTopNavView(final Context context) {
		this(context, null);
		mContext = context;
	}

	public void setLeftOnClickListener(final OnClickListener l) {
		if (mImgLeft != null) {
			mImgLeft.setOnClickListener(l);
		}
	}
	
	public void setRightOnClickListener(final OnClickListener l) {
		if (mImgRight != null) {
			mImgRight.setOnClickListener(l);
		}
	}
	
	private void init(final Context context,final AttributeSet attrs) {
		// Values are read by position in the styleable array: 3 left image, 2 right image, 1 title
		// text, 0 text size with a default of 15.
		final  TypedArray typeArray = getContext().obtainStyledAttributes(attrs,R.styleable.KakaTopNavViewStyle);
		final Drawable leftDrawable = typeArray.getDrawable(3);
		final Drawable rightDrawable = typeArray.getDrawable(2);
		final CharSequence text = typeArray.getText(1);
		final float textSize = typeArray.getDimension(0, 15);
		// Recycled as soon as the values are copied out, before any child is built.
		typeArray.recycle();		
		LayoutParams lp;
		if (leftDrawable != null) {
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mImgLeft = new ImageButton(getContext());
			// mutate gives this button its own background state, so setting alpha 0 hides only
			// this background and not the shared default drawable.
			mImgLeft.getBackground().mutate().setAlpha(0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			mImgLeft.setPadding(0, 0, 0, 0);
			mImgLeft.setImageDrawable(leftDrawable);		
			addView(mImgLeft, lp);
		}
		
		if (rightDrawable != null) {
			mImgRight = new ImageButton(getContext());
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			mImgRight.setImageDrawable(rightDrawable);
			mImgRight.setPadding(0, 0, 0, 0);
			mImgRight.getBackground().mutate().setAlpha(0);
			addView(mImgRight, lp);
		}
		
		if (text != null) {
			mCenterText = new TextView(this.getContext());
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mCenterText.setText(text);
			// The dimension is applied in raw pixels, so the default 15 means 15 px.
			mCenterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
			// The title colour is fixed here and not taken from attributes.
			mCenterText.setTextColor(Color.rgb(93, 104, 117));
			mCenterText.setTypeface(null, Typeface.BOLD);
			addView(mCenterText,lp);
		}
	}

	public KakaTopNavView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(context, attrs);
	}
}
