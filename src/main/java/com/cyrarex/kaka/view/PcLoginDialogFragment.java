/*
 * Shows a dialog asking the user to confirm logging in with the given account, and on confirm
 * sends the token with state "1" to a login-sync API. The request is signed with the session id
 * and ecode from Login and runs asynchronously, and the dialog dismisses right after queuing it.
 * Failures are reported by posting MSG_LOGIN_FAIL to a Handler that newInstance stores in a static
 * field, so every instance shares the handler from the latest newInstance call.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.util.NetWork;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrarex.kaka.CaptureFragment;
import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.CMButterflyRequest;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.util.Utils;

import java.io.UnsupportedEncodingException;

public class PcLoginDialogFragment extends KaDialogFragment {
	/**
	 * The application context is used for Login and string lookups, while mContext holds the
	 * Activity for the network check.
	 */
	public Context context = KakaApplication.getContext();
	private Context mContext;
	ApiRequestMgr mReqMgr = ApiRequestMgr.getInstance();
	private String mEcode;
	private String mSid;
	private String userName;
	private String token;
	/**
	 * Must be set by newInstance before any failure is reported, otherwise sendloginfailMessage
	 * has no handler to post to.
	 */
	private static Handler mMainLoopHandler;

	public static PcLoginDialogFragment newInstance(String userName,
			String token,Handler mainLoopHandler) {
		PcLoginDialogFragment f = new PcLoginDialogFragment();
		Bundle args = new Bundle();
		args.putString("userName", userName);
		args.putString("token", token);
		mMainLoopHandler = mainLoopHandler;
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		// Arguments are read back here, so the fragment must be created through newInstance for
		// these keys to exist.
		userName = getArguments().getString("userName");
		token = getArguments().getString("token");
		// The base class's init runs before the layout is inflated.
		init();
		View v = inflater.inflate(R.layout.dialog_pclogin, container);
		TextView pc_login_nick = (TextView) v.findViewById(R.id.pc_login_nick);
		if (userName!=null) {
			pc_login_nick.setText("您即将使用账户："+userName);
		}
		
		v.findViewById(R.id.update_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A missing token is reported with MSG_LOGIN_FAIL and no request is sent.
						if (TextUtils.isEmpty(token)) {
							sendloginfailMessage(CaptureFragment.MsgWhat.MSG_LOGIN_FAIL);
							return;
						}
						if (NetWork.isNetworkAvailable(mContext)) {
							mSid = Login.getInstance(context).getSid();
							mEcode = Login.getInstance(context).getEcode();
							CMButterflyRequest request = new CMButterflyRequest(
									"https://api.m.taobao.com/rest/api3.do?",
									mEcode, mSid);
							// The API name comes from a string resource, with version "1.0" and
							// key/value pairs token and state "1".
							String reqUrlString = request
									.generalUrl(
											context.getString(R.string.str_login_syncLoginInfo),
											true, true, "1.0", new String[] {
													"token", token, "state",
													"1" });
							mReqMgr.setTimeout(0, 0, 30*1000);
							mReqMgr.UpdateNetworkStatus();
							ApiProperty apiProperty = new ApiProperty();
							// The request is retried once.
							apiProperty.setRetryTimes(1);
							mReqMgr.asyncConnect(reqUrlString, new AsyncDataListener() {
								@Override
								public void onProgress(String api, int prog,
										int total) {
								}
								@Override
								public void onDataArrive(ApiResult ret) {
									// A failed request or a body that cannot be decoded is
									// reported with MSG_LOGIN_FAIL. A successful reply is parsed, and
									// a business error in it is also reported with MSG_LOGIN_FAIL.
									if (ret.isSuccess() == false) {
										sendloginfailMessage(CaptureFragment.MsgWhat.MSG_LOGIN_FAIL);
										return;
									}
									String respStr = null;
									try {
										respStr = new String(ret.bytedata,"UTF-8");
									} catch (UnsupportedEncodingException e) {
										sendloginfailMessage(CaptureFragment.MsgWhat.MSG_LOGIN_FAIL);
										return;
									}
									ApiResponse apiresp = new ApiResponse();
									apiresp.parseResult(respStr);
									if (!apiresp.success) {
										sendloginfailMessage(CaptureFragment.MsgWhat.MSG_LOGIN_FAIL);
									}
								}
							}, apiProperty);
							// Dismissal does not wait for the reply; only failures produce a
							// message, so a successful sync posts nothing.
							PcLoginDialogFragment.this.dismiss();
						} else {
							// Without a network the dialog stays open and only a toast is shown.
							Utils.makeToast(R.string.net_error);
						}
					}
				});
		v.findViewById(R.id.update_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PcLoginDialogFragment.this.dismiss();
					}
				});
		return v;
	}

	public void sendloginfailMessage(int msgWhat) {
		// obtainMessage ties the message to the stored handler, and sendToTarget posts it, so the
		// failure is handled on that handler's thread.
		Message msg = mMainLoopHandler
				.obtainMessage(msgWhat);
		msg.sendToTarget();
	}
	/**
	 * 扫描类型
	 */
	private interface ScanType {
		int PREVIEW = 0;
		int SCAN = 1;
		int POSTER = 2;
		int LOCALSCAN = 3;
		int SEARCHLSCAN = 4;
		int TRADEMARK = 5;
	}
}
