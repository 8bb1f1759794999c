/*
 * A title bar layout with a close button, a release button and a title text. After inflation it
 * turns clicks on the two buttons into the codes BUTTON_0 and BUTTON_1 for a single registered
 * OnButtonClickListener. The child views are looked up in onFinishInflate, so methods that touch
 * them depend on inflation having finished.
 */
package com.cyrarex.kaka.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrarex.kaka.R;

public class ShareTitleView extends LinearLayout implements View.OnClickListener{

	
	/**
	 * The codes passed to onButtonClick: 0 for the close button and 1 for the release button.
	 */
	public static final int BUTTON_0 = 0;
	public static final int BUTTON_1 = 1;
	
	
	OnButtonClickListener listener;
	
	Button btn_close;
	Button btn_release;
	TextView txt_title;
	
	String title;

	public ShareTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShareTitleView(Context context) {
		super(context);
	}
	
	public void setTitle(String title){
		this.title = title;
		updateTitle();
	}
	
	/**
	 * Only updates the text once the TextView has been found; a null title is shown as an empty
	 * string.
	 */
	private void updateTitle(){
		if(txt_title != null){
			txt_title.setText(title == null ? "" : title);
		}
	}
	
	/**
	 * A code other than BUTTON_0 or BUTTON_1 changes nothing. The buttons are only assigned in
	 * init, so call this after inflation.
	 */
	public void setButtonVisiability(int witch, int visiability){
		if(witch == BUTTON_0){
			btn_close.setVisibility(visiability);
		}
		if(witch == BUTTON_1){
			btn_release.setVisibility(visiability);
		}
	}
	
	protected void onFinishInflate() {
		super.onFinishInflate();
		init();
	}
	
	private void init(){
		btn_close = (Button) findViewById(R.id.share_close);
		btn_close.setOnClickListener(this);
		btn_release = (Button) findViewById(R.id.share_release);
		btn_release.setOnClickListener(this);
		// init does not apply a title stored earlier; the text shown comes from setTitle calls
		// made after this point.
		txt_title = (TextView) findViewById(R.id.share_title);
	}
	
	public void setOnButtonClickListener(OnButtonClickListener listener){
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// With no listener registered, clicks are ignored.
		if(listener != null){
			switch (v.getId()) {
			case R.id.share_close:
				listener.onButtonClick(BUTTON_0);
				break;
			case R.id.share_release:
				listener.onButtonClick(BUTTON_1);
				break;
			}
		}
	}
	
	public interface OnButtonClickListener{
		public void onButtonClick(int witch);
	}
	
}
