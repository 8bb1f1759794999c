package com.cyrarex.kaka.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.cyrarex.kaka.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Day, hour and minute picker laid over a screen (layout view_datepicker: NumberPickers day, hour
 * and mins). It starts hidden; show() opens it on a range of days and dismiss() hides it. The days
 * run from offSetToday days after today, the first one labelled with the reminder text.
 */
public class KakaDatePicker extends FrameLayout {

	public interface SelectListener {
		/**
		 * @param time the chosen time in the server format (fly_nav_setproterties_t_format_server)
		 */
		void onSelect(String time);
	}

	private NumberPicker mDay;
	private NumberPicker mHour;
	private NumberPicker mMins;
	private int mOffsetToday;
	private SelectListener mSelectListener;

	public KakaDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public KakaDatePicker(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_datepicker, this);
		mDay = (NumberPicker) findViewById(R.id.day);
		mHour = (NumberPicker) findViewById(R.id.hour);
		mMins = (NumberPicker) findViewById(R.id.mins);
		// Shows 7 as 07 on the hour and minute wheels.
		NumberPicker.Formatter twoDigits = new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return String.format("%02d", value);
			}
		};
		mHour.setMinValue(0);
		mHour.setMaxValue(23);
		mHour.setFormatter(twoDigits);
		mMins.setMinValue(0);
		mMins.setMaxValue(59);
		mMins.setFormatter(twoDigits);
		// Hidden until show() is called.
		setVisibility(GONE);
	}

	/**
	 * Opens the picker on daysCount days starting offSetToday days after today, with day
	 * currentDay of them and the given hour and minute chosen; a negative hour or minute means the
	 * current one.
	 */
	public void show(int offSetToday, int currentDay, int currentHour, int currentMins,
			int daysCount, String reminder) {
		mOffsetToday = offSetToday;
		// At least one day, so labels[0] exists and the max value never drops below 0.
		int count = Math.max(daysCount, 1);
		String[] labels = new String[count];
		// E adds the weekday in the default locale, e.g. "03-05 Tue".
		SimpleDateFormat dayFormat = new SimpleDateFormat("MM-dd E");
		Calendar day = Calendar.getInstance();
		// The first day is today plus offSetToday and is labelled with the reminder text. With
		// offSetToday 1 and 3 days: reminder (tomorrow), then today+2, then today+3.
		day.add(Calendar.DAY_OF_YEAR, offSetToday);
		labels[0] = reminder;
		for (int i = 1; i < count; i++) {
			day.add(Calendar.DAY_OF_YEAR, 1);
			labels[i] = dayFormat.format(day.getTime());
		}
		// The old labels are cleared first, so the wheel does not read them against a range of a
		// different size while it changes.
		mDay.setDisplayedValues(null);
		mDay.setMinValue(0);
		mDay.setMaxValue(count - 1);
		mDay.setDisplayedValues(labels);
		// A day past the end is clamped to the last one.
		mDay.setValue(Math.min(currentDay, count - 1));

		Calendar now = Calendar.getInstance();
		mHour.setValue(currentHour < 0 ? now.get(Calendar.HOUR_OF_DAY) : currentHour);
		mMins.setValue(currentMins < 0 ? now.get(Calendar.MINUTE) : currentMins);
		setVisibility(VISIBLE);
	}

	public void dismiss() {
		setVisibility(GONE);
	}

	public boolean isShow() {
		return getVisibility() == VISIBLE;
	}

	/**
	 * The chosen day, hour and minute (seconds 0) in the given SimpleDateFormat pattern.
	 */
	public String getCurrentTime(String format) {
		Calendar time = Calendar.getInstance();
		// Counted from the moment of this call, not from when show() ran. E.g. offset 1 and day 2
		// gives three days from now.
		time.add(Calendar.DAY_OF_YEAR, mOffsetToday + mDay.getValue());
		time.set(Calendar.HOUR_OF_DAY, mHour.getValue());
		time.set(Calendar.MINUTE, mMins.getValue());
		time.set(Calendar.SECOND, 0);
		return new SimpleDateFormat(format).format(time.getTime());
	}

	public void setSelectListener(SelectListener listener) {
		mSelectListener = listener;
	}

	/**
	 * Hands the chosen time to the SelectListener.
	 */
	protected void dispatchOnClick() {
		// With no listener set, nothing happens.
		if (mSelectListener != null) {
			mSelectListener.onSelect(getCurrentTime(
					getContext().getString(R.string.fly_nav_setproterties_t_format_server)));
		}
	}
}
