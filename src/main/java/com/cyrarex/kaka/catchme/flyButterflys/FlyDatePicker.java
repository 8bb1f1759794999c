/*
 * Wraps the base date picker so one widget serves both start and end time: show records which one
 * is being picked, and each selection from the base is stored as the matching raw time string and
 * reported to a FlyDatePicker.SelectListener as text in the client format. The stored strings are
 * plain fields that the activity also sets and reads directly.
 */
package com.cyrarex.kaka.catchme.flyButterflys;

import android.content.Context;
import android.util.AttributeSet;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.view.KakaDatePicker;

public class FlyDatePicker extends KakaDatePicker implements
		KakaDatePicker.SelectListener {

	public static final int TYPE_START = 0;
	public static final int TYPE_END = 1;
	String startTime;
	String endTime;

	SelectListener listener;
	Context context;
	
	int selectType;

	public interface SelectListener {
		public void onSelect(String time, int selectType);
	}

	public FlyDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public FlyDatePicker(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	/**
	 * selectType is set after the base show and decides in onSelect whether the choice goes to
	 * startTime or endTime.
	 */
	public void show(int offSetToday,int currentDay,int currntHour,int currentMins,int daysCount,String reminder,int selectType){
		super.show(offSetToday,currentDay, currntHour, currentMins, daysCount, reminder);
		this.selectType = selectType;
	}

	private void init() {
		// Registers this object with the base picker, so base selections arrive in
		// onSelect(String).
		setSelectListener(this);
	}

	private String getDateFormatString() {
		return this.context.getString(R.string.fly_nav_setproterties_t_format_client);
	}

	public void setStartTime(String time) {
		startTime = time; 
	}

	public void setEndTime(String time) {
		endTime = time;
	}

	public void setSelectListener(SelectListener listener) {
		this.listener = listener;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public boolean isTimeSelectValid() {
		return false;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		dispatchOnClick();
		
	}
	
	/**
	 * A selectType other than TYPE_START or TYPE_END stores nothing but is still reported to the
	 * listener.
	 */
	@Override
	public void onSelect(String time) {
		if (selectType == TYPE_START) {
			startTime = time;
		} else if (selectType == TYPE_END) {
			endTime = time;
		}
		String selectTime = FlyDatePicker.this.getCurrentTime(getDateFormatString());
		if (listener != null) {
			listener.onSelect(selectTime, selectType);
		}
	}
}
