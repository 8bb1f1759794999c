/*
 * Bottom bar with a back button on the left and a home button on the right, both with see-through
 * backgrounds over a nine-patch bar image. The home button is wired here to return to
 * MainActivity. Callers supply the back button's action through setLeftOnClickListener. Only the
 * AttributeSet constructor, the one used when the view is inflated from XML, builds the buttons.
 */
package com.cyrarex.kaka.catchme.butterflydetail.webview;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.cyrarex.kaka.MainActivity;
import com.cyrarex.kaka.R;

public class CMWebNavigationView extends RelativeLayout {
	public ImageButton mImgLeft;
	private Context mContext;
	
	public Context getCurrentContext() {
		return mContext;
	}
	
	public CMWebNavigationView(Context context) {
		super(context);
		mContext = context;
	}
	
	/**
	 * The view must come from the AttributeSet constructor, since only that constructor creates
	 * mImgLeft.
	 */
	public void setLeftOnClickListener(View.OnClickListener l) {
		mImgLeft.setOnClickListener(l);
	}
	
	public  CMWebNavigationView (Context context, AttributeSet attrs){
		super(context, attrs);
		mContext =context;
		setBackgroundResource(R.drawable.cm_bottom_bar_bg_9);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mImgLeft = new ImageButton(getContext());
		// mutate() gives this button its own background drawable, so setting its alpha to zero
		// leaves other views that share that drawable untouched.
		mImgLeft.getBackground().mutate().setAlpha(0);
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.addRule(CENTER_VERTICAL);
        mImgLeft.setPadding(0, 0, 0, 0);
        mImgLeft.setImageResource(R.drawable.icon_back);
        lp.setMargins(60, 0, 0, 0);
        addView(mImgLeft, lp);
        
        LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ImageButton imgRight = new ImageButton(getContext());
        
        lp1.addRule(ALIGN_PARENT_RIGHT);
        lp1.addRule(CENTER_VERTICAL);
        imgRight.setImageResource(R.drawable.icon_home);
        imgRight.setPadding(0, 0, 0, 0);
        imgRight.getBackground().mutate().setAlpha(0);
        lp1.setMargins(0, 0, 60, 0);
        addView(imgRight,lp1);
        imgRight.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// With CLEAR_TOP, an existing MainActivity in the task is reached and the screens
				// above it are dropped.
				Intent intent = new Intent(mContext, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(intent);
			}
        });
	}
}
