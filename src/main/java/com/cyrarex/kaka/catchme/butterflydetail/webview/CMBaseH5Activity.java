/*
 * Portrait-only screen that shows a NativeWebView inside a placeholder frame and loads the URL
 * passed in the url intent extra. Handlers bound from the layout let the user step back through
 * web history or jump to MainActivity, and the web view is destroyed along with the activity.
 */
package com.cyrarex.kaka.catchme.butterflydetail.webview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.taobao.nativewebview.NativeWebView;
import android.taobao.util.TaoLog;
import android.view.View;
import android.widget.FrameLayout;

import com.cyrarex.kaka.KakaLoadActivity;
import com.cyrarex.kaka.MainActivity;
import com.cyrarex.kaka.R;

public class CMBaseH5Activity extends KakaLoadActivity {
	private CMWebNavigationView navView;
	private NativeWebView taoWebView;
	private FrameLayout webViewPlaceHolder;

	private String url;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cm_activity_base_h5);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		this.webViewPlaceHolder = (FrameLayout)this.findViewById(R.id.cm_base_webview);
		taoWebView = new NativeWebView(this);
		Intent intent = this.getIntent();
		if (intent != null) {
			url = intent.getStringExtra("url");
		}
		this.webViewPlaceHolder.addView(taoWebView);
		// Without an intent or a url extra, the web view is still added but nothing is loaded.
		if (url != null) {
			TaoLog.Logd("cm_url", url);
			taoWebView.loadUrl(url);
		}
	}
	
	public void backButtonOnClick(View v) {
		// When back() reports false, the screen is finished instead of staying on the current
		// page.
		if (!taoWebView.back()) {
			this.finish();
		}
	}
	
	public void homeButtonOnClick(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP removes every activity stacked above an existing MainActivity in the task,
		// this one included.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (taoWebView != null) {
			taoWebView.destroy();
		}
	}
}
