package com.cyrarex.kaka.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.cyrarex.kaka.R;

/**
 * Check box whose box is one of two drawables given in the layout (KakaCheckBoxStyle:
 * checked_true, checked_false), swapped as it is checked and unchecked.
 */
public class KakaCheckBox extends CheckBox {

	private Drawable mCheckedDrawable;
	private Drawable mUncheckedDrawable;

	public KakaCheckBox(Context context) {
		this(context, null);
	}

	public KakaCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Either attribute may be left out. That state then keeps CheckBox's own drawable.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KakaCheckBoxStyle);
		mCheckedDrawable = a.getDrawable(R.styleable.KakaCheckBoxStyle_checked_true);
		mUncheckedDrawable = a.getDrawable(R.styleable.KakaCheckBoxStyle_checked_false);
		a.recycle();
		updateButton();
	}

	@Override
	public void setChecked(boolean checked) {
		// toggle() and clicks also pass through setChecked, so the drawable follows every change.
		super.setChecked(checked);
		updateButton();
	}

	private void updateButton() {
		// CheckBox's own constructor calls setChecked before the drawables are read.
		Drawable d = isChecked() ? mCheckedDrawable : mUncheckedDrawable;
		if (d != null) {
			setButtonDrawable(d);
		}
	}
}
