package com.cyrarex.kaka.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * Two-state image button: a tap moves it to the other state (0 or 1, starting at 1) and tells
 * the OnStateChangedListener; setCurrentState sets the state without telling it. The image shows
 * the state as its drawable level (a level-list with levels 0 and 1).
 */
public class KakaImageButton extends ImageButton implements View.OnClickListener {

	public interface OnStateChangedListener {
		void onStateChanged(int state);
	}

	/**
	 * Starts at 1, so the first tap gives 0.
	 */
	private int mState = 1;
	private OnStateChangedListener mListener;

	public KakaImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public KakaImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public KakaImageButton(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Set before any tap so the image matches the starting state.
		setImageLevel(mState);
		// The button is its own click listener. Setting another OnClickListener replaces this one
		// and stops the toggling.
		setOnClickListener(this);
	}

	public int getCurrentState() {
		return mState;
	}

	/**
	 * Any int is accepted. A tap then gives 1 - state, so a state of 2 becomes -1.
	 */
	public void setCurrentState(int state) {
		mState = state;
		setImageLevel(state);
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		setCurrentState(1 - mState);
		if (mListener != null) {
			mListener.onStateChanged(mState);
		}
	}
}
