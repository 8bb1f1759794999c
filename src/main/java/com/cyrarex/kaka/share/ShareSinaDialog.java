/*
 * A full-screen dialog for composing text to share alongside a picture at a fixed path, with a
 * live counter of characters left. On send it passes itself to ShareHandler.shareContentWithPic as
 * the ShareListener. Its onComplete, onIOException and onError callbacks show a success or failure
 * toast. An optional ShareProgressListener gets onStart just before the request and onEnd after
 * whichever of the three outcomes occurs. It has to be set before send is clicked for onStart to
 * be seen.
 */
package com.cyrarex.kaka.share;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.taobao.util.StringUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.util.Utils;

import java.io.IOException;

public class ShareSinaDialog extends Dialog implements View.OnClickListener, ShareListener{

	private String path;
	
	EditText edit;
	TextView text;
	
	private Context context;
	
	ShareProgressListener listener;
	
	public ShareSinaDialog(Context context, String path) {
		super(context, R.style.dialog_sharesina_style);
		this.path = path;
		this.context = context;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	private void init(){
		setContentView(R.layout.dialog_sina);
		text = (TextView) findViewById(R.id.text);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
		edit = (EditText) findViewById(R.id.edit);
		// Prefills the default share text and runs checkNumber at once, so the counter is already
		// correct before the watcher fires on the first edit.
		edit.setText(getContext().getString(R.string.fly_share_content));
		checkNumber();
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				checkNumber();
			}
		});
	}
	
	// 显示剩余可输入字数
	private void checkNumber(){
		int len = edit.getText().toString().length();
		text.setText(""+(120-len));
	}
	
	@Override
	public void show() {
		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		// Both dimensions are MATCH_PARENT, so the dialog's window fills the screen, and the
		// attributes are applied before super.show() makes it visible.
		wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		wl.height = WindowManager.LayoutParams.MATCH_PARENT;
		wl.gravity = Gravity.CENTER;
		onWindowAttributesChanged(wl);
		setCanceledOnTouchOutside(true);
		super.show();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		//取消按钮
		if(id == R.id.btn_cancel){
			dismiss();
		}
		
		//分享发送
		if(id == R.id.btn_send){
			// Trimming means text made only of whitespace counts as empty, so the user gets the
			// hint toast and nothing is sent.
			String content = edit.getText().toString().trim();
			if(StringUtils.isEmpty(content)){
				Utils.makeToast(context.getString(R.string.share_sina_hint_putcontent));
			}else{
				// The dialog is dismissed before onStart and the request, so the result toasts
				// appear after it has closed.
				dismiss();
				if(listener != null){
					listener.onStart();
				}
				// Passing this dialog as the listener routes the outcome back to the three
				// callbacks below.
				ShareHandler.shareContentWithPic(0, ShareConfig.TYPE_SHARE.SINA, this.getContext(), content, path, ShareSinaDialog.this);
			}
		}
	}

	@Override
	public void onComplete(String response) {
		Utils.makeToast(context.getString(R.string.share_sina_success));
		if(listener != null){
			listener.onEnd();
		}
	}

	@Override
	public void onIOException(IOException e, String exception) {
		// An I/O failure and an API error both produce the same failure toast and the same onEnd.
		Utils.makeToast(context.getString(R.string.share_sina_fail));
		if(listener != null){
			listener.onEnd();
		}
	}

	@Override
	public void onError(int errorCode, ShareConfig.TYPE_SHARE type, int authType, String exception) {
		Utils.makeToast(context.getString(R.string.share_sina_fail));
		if(listener != null){
			listener.onEnd();
		}
	}
	
	public void setShareProgressListener(ShareProgressListener listener){
		this.listener = listener;
	}

	/**
	 * onStart is paired with exactly one onEnd, coming from whichever result callback ShareHandler
	 * invokes.
	 */
	public interface ShareProgressListener{
		public void onStart();
		
		public void onEnd();
	}
}
