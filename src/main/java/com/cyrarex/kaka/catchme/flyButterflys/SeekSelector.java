package com.cyrarex.kaka.catchme.flyButterflys;

import android.content.Context;
import android.widget.SeekBar;

/**
 * Base of the property selectors: listens to its seek bar, which subclasses read as an offset
 * from their minimum.
 */
public abstract class SeekSelector implements SeekBar.OnSeekBarChangeListener {

	protected SeekBar seekBar;
	protected Context ctx;

	public SeekSelector(SeekBar seekBar, int progress, Context context) {
		this.seekBar = seekBar;
		this.ctx = context;
		// The starting progress is set before the listener is attached, so it does not reach the
		// subclass as a change.
		seekBar.setProgress(progress);
		seekBar.setOnSeekBarChangeListener(this);
	}

	public int getCurrentProgress() {
		return seekBar.getProgress();
	}

	/**
	 * A change made here is reported to the listener as not coming from the user.
	 */
	public void setProgress(int progress) {
		seekBar.setProgress(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
