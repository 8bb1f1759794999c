/*
 * Runs a web login inside a WebView and returns the outcome to the activity that started it. The
 * page to open comes from the "URL" intent extra. A page that starts with
 * ShareConfig.SINA_REDIRECT_URL is never loaded: its query parameters are read instead. With no
 * "error" or "error_code" parameter the activity finishes with result 100 and the parameters under
 * "key_auth_bundle". Otherwise it finishes with result 101. A missing URL, a load error, the nav
 * bar's left button and the back key all end in 101 through authFail. A progress dialog is shown
 * while each page loads, and the WebView stays hidden until a page finishes.
 */
package com.cyrarex.kaka.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrarex.kaka.KakaLoadActivity;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.view.KakaTopNavView;
import com.weibo.sdk.android.util.Utility;

public class AuthWebActivity extends KakaLoadActivity {

	public static final String TAG = AuthWebActivity.class.getSimpleName();

	private String mUrl;

	private WebView mWebView;

	KakaTopNavView topNav;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before any content is set, so it runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_auth);
		init();
	}

	private void init() {
		mUrl = getIntent().getStringExtra("URL");
		// Without a URL the activity finishes before any view is looked up, so topNav and mWebView
		// stay null.
		if (mUrl == null) {
			authFail();
			return;
		}
		topNav = (KakaTopNavView) findViewById(R.id.nav_props);
		topNav.setText(getString(R.string.share_sina_bind));
		topNav.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				authFail();
			}
		});
		mWebView = (WebView) findViewById(R.id.share_web);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WeiboWebViewClient());
		mWebView.loadUrl(mUrl);
		// hidden until the first page has finished loading
		mWebView.setVisibility(View.INVISIBLE);
	}

	private void authFail() {
		setResult(101);
		finish();
	}

	private class WeiboWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			KakaLog.logDebug("Redirect URL: " + url);

			boolean result = false;
			// An "sms:" link opens the messaging app, with the text after the prefix as the
			// address ("sms:123" gives "123"). Returning true keeps the WebView from loading it.
			if (url.startsWith("sms:")) {
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.putExtra("address", url.replace("sms:", ""));
				sendIntent.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent);
				result = true;
			} else {
				result = super.shouldOverrideUrlLoading(view, url);
			}

			return result;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any load error ends the flow as a failure.
			authFail();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			KakaLog.logDebug("onPageStarted URL: " + url);
			// In this branch the redirect page itself is never shown: its URL is parsed and
			// loading stops, and no progress dialog is opened.
			if (url.startsWith(ShareConfig.SINA_REDIRECT_URL)) {
				handleSinaWeiBoRedirectUrl(view, url);
				view.stopLoading();
			} else {
				super.onPageStarted(view, url, favicon);
				showProgressDialog();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			KakaLog.logDebug("onPageFinished URL: " + url);
			super.onPageFinished(view, url);
			dismissProgressDialog();
			// The WebView becomes visible after the first page finishes, having been hidden in
			// init.
			mWebView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Pages with certificate errors are not loaded.
			handler.cancel();
		}

	}

	private void handleSinaWeiBoRedirectUrl(WebView view, String url) {
		// The redirect URL's parameters become a Bundle, and success needs both error keys to be
		// absent. For example, "…?code=abc" finishes with 100 and the Bundle, while
		// "…?error=denied" finishes with 101.
		Bundle values = Utility.parseUrl(url);
		String error = values.getString("error");
		String error_code = values.getString("error_code");

		if (error == null && error_code == null) {
			Intent intent = new Intent();
			intent.putExtra("key_auth_bundle", values);
			setResult(100, intent);
			finish();
		} else {
			authFail();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mWebView is null when init returned early for a missing URL.
		if (mWebView != null) {
			mWebView.destroy();
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not step through the page history; it ends the flow with 101.
		authFail();
	}
}
