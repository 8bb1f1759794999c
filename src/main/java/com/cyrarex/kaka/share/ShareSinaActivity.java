/*
 * Shows a share screen with a preview image and editable text, both taken from the launching
 * Intent's "key_content" and "key_pic" extras. When the title bar's second button is clicked, it
 * hands the current text and the image path to the inherited shareContentWithPic. onCreate sets up
 * the window and layout and then calls init, which wires the views and registers this activity as
 * the ShareTitleView listener that receives the clicks.
 */
package com.cyrarex.kaka.share;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.ShareBase0Activity;

import java.io.File;

public class ShareSinaActivity extends ShareBase0Activity implements ShareTitleView.OnButtonClickListener{

	public static final String TAG = ShareSinaActivity.class.getSimpleName();
	
	String content = "";
	String picPath = "";
	
	ImageView image;
	EditText edit;
	ShareTitleView titleView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, because Android rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_share_sina);
		init();
	}
	
	private void init(){
		content = getIntent().getStringExtra("key_content");
		picPath = getIntent().getStringExtra("key_pic");
		
		image = (ImageView) findViewById(R.id.sina_img);
		
		// picPath comes straight from the "key_pic" extra, so the Intent has to carry it: new
		// File(null) throws NullPointerException.
		image.setImageURI(Uri.fromFile(new File(picPath)));
		
		edit = (EditText) findViewById(R.id.share_edit);
		edit.setText(content);
		// All three callbacks are empty, so edits have no effect until getContent reads the field
		// at send time.
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		titleView = (ShareTitleView) findViewById(R.id.share_title);
		titleView.setOnButtonClickListener(this);
	}

	@Override
	public void onButtonClick(int witch) {
		// BUTTON_0 (close) just finishes the activity; BUTTON_1 (release) shows the progress
		// dialog first and then starts the share.
		if(witch == ShareTitleView.BUTTON_0){
			finish();
		}else if(witch == ShareTitleView.BUTTON_1){
			showProgressDialog();
			shareContentWithPic(0, ShareConfig.TYPE_SHARE.SINA, this, getContent(), getPicPath());
		}
	}
	
	/**
	 * Reads the live EditText rather than the content field, so the text the user edited is what
	 * gets shared.
	 */
	private String getContent(){
		return edit.getText().toString();
	}
	
	private String getPicPath(){
		return picPath;
	}
	
}
