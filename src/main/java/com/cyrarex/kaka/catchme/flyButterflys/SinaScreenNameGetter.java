/*
 * Image button that reports the Sina account as "screenName###uid", or null when its state is 1 or
 * no screen name is known.
 */
package com.cyrarex.kaka.catchme.flyButterflys;

import android.content.Context;
import android.util.AttributeSet;

import com.cyrarex.kaka.share.ISina;
import com.cyrarex.kaka.share.ProcesserFactory;
import com.cyrarex.kaka.widget.KakaImageButton;

public class SinaScreenNameGetter extends KakaImageButton {
	
	Context ctx;
	public SinaScreenNameGetter(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		ctx = context;
	}

	public SinaScreenNameGetter(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
	}

	public SinaScreenNameGetter(Context context) {
		super(context);
		ctx = context;
	}
	
	public String getScreenName(){
		if(this.getCurrentState()!=1){
			ISina sina = ProcesserFactory.getISINA(ctx);
			// Only a non-null screen name gives a result, and the uid is appended unchecked after
			// the ### separator.
			if(sina.getSreenName()!=null){
				return sina.getSreenName()+"###"+sina.getUid();
			}
			return null;
		}
		return null;
	}

}
