/*
 * Sends plain feedback in one step. onClick checks the network and joins the typed text, a CRLF
 * and the device suffix. It then shows a progress dialog and calls KakaApiProcesser.feedBack. The
 * listener parses the reply in onDataArrive, then posts to the UI thread to dismiss the dialog and
 * report the outcome.
 */
package com.cyrarex.kaka;

import android.os.Bundle;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.view.View;
import android.widget.EditText;

import com.cyrarex.kaka.mtop.CodeApiResponse;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.util.Utils;
import com.cyrarex.kaka.view.KakaTopNavView;

/**
 * Plain feedback: the typed text, followed by the device suffix that the camera feedback also
 * sends, goes to feedback.generate (with the session when signed in); the screen closes once the
 * server took it.
 */
public class FeedBackActivity extends KakaLoadActivity implements View.OnClickListener {

	private EditText mEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Page_Name = "Page_Feedback";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		KakaTopNavView navView = (KakaTopNavView) findViewById(R.id.nav_props);
		navView.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mEdit = (EditText) findViewById(R.id.fly_edit);
		findViewById(R.id.btn_feedback).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Without a network no request is sent and no progress dialog appears, so there is nothing
		// to dismiss.
		if (!Utils.checkNet()) {
			Utils.makeToast(R.string.net_error);
			return;
		}
		String content = mEdit.getText().toString() + "\r\n"
				+ Utils.getFeedBackSuffixStr(getApplicationContext());
		showProgressDialog();
		KakaApiProcesser.getInstance().feedBack(content, new AsyncDataListener() {

			@Override
			public void onProgress(String desc, int size, int total) {
			}

			@Override
			public void onDataArrive(final ApiResult result) {
				// Created even on failure so the runnable can reference it; its success field is
				// read only when result.isSuccess() is true.
				final CodeApiResponse response = new CodeApiResponse();
				if (result.isSuccess()) {
					response.parseResult(result.bytedata);
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissProgressDialog();
						// There are three outcomes: a transport failure gives net_error, a parsed
						// success closes the screen, and any other reply gives server_error.
						if (!result.isSuccess()) {
							Utils.makeToast(R.string.net_error);
						} else if (response.success) {
							Utils.makeToast("提交成功！");
							finish();
						} else {
							Utils.makeToast(R.string.server_error);
						}
					}
				});
			}
		});
	}
}
