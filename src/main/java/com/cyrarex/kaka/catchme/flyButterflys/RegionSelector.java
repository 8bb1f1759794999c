/*
 * Maps a seek bar onto an integer range that starts at a set minimum. The bar's progress is an
 * offset from that minimum. Each change sends the absolute value to an optional listener and
 * rewrites the label. setDefualt must run first, because it sets the minimum and the bar's
 * maximum.
 */
package com.cyrarex.kaka.catchme.flyButterflys;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.util.Utils;

public class RegionSelector extends SeekSelector{
	
	private int defaultMin;
	private int defaultMax;
	private TextView textRegion;
	private TextView txtMin;
	private TextView txtMax;
	
	OnProgressChangedListener listener;
       
    public RegionSelector(View containerForm,Context context){
    	super((SeekBar)containerForm.findViewById(R.id.seek_region),0,context);
    	textRegion = (TextView)containerForm.findViewById(R.id.txt_region);
    	// defaultMin is still 0 here, so the label shows 0 until a progress change or
    	// setCurrentRegion rewrites it.
    	textRegion.setText(String.format(context.getString(R.string.fly_nav_setproterties_region), String.valueOf(defaultMin)));
    	txtMin = (TextView)containerForm.findViewById(R.id.txt_min_num);
		txtMax = (TextView)containerForm.findViewById(R.id.txt_max_num);
    }
     
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if(listener!=null){
			// The listener gets the absolute region, not the raw bar offset.
			listener.onProgressChanged(defaultMin+progress);;
		}
		if(textRegion!=null){
			int current = defaultMin+progress;
			update(current);
		}
	}
	
	public void setDefualt(int min,int max,int preferR) {
		txtMin.setText(String.valueOf(min));
		txtMax.setText(String.valueOf(max));
		defaultMax = max;
		defaultMin = min;
		// Example: min 200, max 5000 and prefer 1000 give a bar maximum of 4800 and a progress of
		// 800.
		seekBar.setMax(defaultMax-defaultMin);
	    seekBar.setProgress(preferR-defaultMin);
	}
	
	private void update(int current){
		int strRes = R.string.fly_nav_setproterties_region;
		String d = String.valueOf(current);
		// Values of 1000 or more switch to the alternative string and pass through
		// Utils.converRadiis.
		if(current>=1000){
			strRes = R.string.fly_nav_setproterties_region_1;
			d = Utils.converRadiis(String.valueOf(current));
		}
		textRegion.setText(String.format(ctx.getString(strRes), d));
	}
	
	public int getCurrentRegion(){
		return getCurrentProgress()+defaultMin;
	}
	
	public void setCurrentRegion(int region){
		this.setProgress(region-defaultMin);
		update(region);
	}
	public void setOnProgressChangedListener(OnProgressChangedListener l){
		this.listener = l;
	}
	
	public interface OnProgressChangedListener{
		public void onProgressChanged(int progress);
	}
	
}
