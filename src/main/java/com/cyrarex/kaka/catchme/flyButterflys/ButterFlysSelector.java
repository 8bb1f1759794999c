/*
 * Wraps a SeekBar so that it picks a count between a minimum and a maximum. The bar's progress
 * stays zero-based as an offset from the minimum, and the chosen count is mirrored in a label.
 * Callers set the range with setDefault before they read the count.
 */
package com.cyrarex.kaka.catchme.flyButterflys;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrarex.kaka.R;

public class ButterFlysSelector extends SeekSelector{
	TextView txtFlyNum;
	TextView txtMin;
	TextView txtMax;
	private int defaultMax;
	private int defaultMin = 1;
	public ButterFlysSelector(View view,Context context) {
		super((SeekBar)view.findViewById(R.id.seek_butter_num), 0,context);
		txtFlyNum = (TextView) view.findViewById(R.id.txt_flys_number);
		// Until setDefault runs, the minimum is 1 and the maximum is 0, so the label starts at 1.
		txtFlyNum.setText(String.format(ctx.getString(R.string.fly_nav_setproterties_flynum), defaultMin));
		txtMin = (TextView) view.findViewById(R.id.txt_min_flys);
		txtMax = (TextView) view.findViewById(R.id.txt_max_flys);
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if(txtFlyNum != null){
			txtFlyNum.setText(String.format(ctx.getString(R.string.fly_nav_setproterties_flynum), (defaultMin+progress)));
		}
	}
	public void setDefault(int min, int max, int prefer){
		txtMin.setText( String.valueOf(min));
		txtMax.setText( String.valueOf(max));
		defaultMax = max;
		defaultMin = min;
		// For min 1, max 10 and prefer 5, the bar gets max 9 and progress 4, and getButterFlysNum
		// later returns 4 + 1 = 5.
		seekBar.setMax( max - defaultMin);
		seekBar.setProgress(prefer - defaultMin);
		
	}
	
	public int getMax(){
		return defaultMax;
	}
	
	public int getMin(){
		return defaultMin;
	}
	
	public int getButterFlysNum(){
		return getCurrentProgress() + defaultMin;
	}
	public void setCurrentButterFlys(int current){
		if(txtFlyNum != null){
			txtFlyNum.setText(String.format(ctx.getString(R.string.fly_nav_setproterties_flynum), current));
		}
		// The label shows current directly, while the bar is moved to current minus the minimum.
		setProgress(current - defaultMin);	
	}
}
