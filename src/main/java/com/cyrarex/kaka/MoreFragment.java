/*
 * Runs the "more" screen: the account row logs in or out, a row binds or unbinds the SINA share
 * account, and other rows check for updates and open favorites, about, the fly screen or feedback.
 * A photo feedback passes from the picker's camera button through a login check (SSO first,
 * LoginActivity as fallback) to openCam, then onActivityResult crops the shot on a worker thread,
 * UpLoadShareManager uploads it, UploadResponse collects the URL and feedBackWithImg submits it.
 * mCurMediaSrc, newSrcPath and shouldSSOLoginForFeedback carry that flow across callbacks. mMask
 * covers the screen while the logout popup or feedback picker is open, and tapping it closes both.
 */
package com.cyrarex.kaka;

import android.accounts.AuthenticatorException;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.chardet.StringUtils;
import android.taobao.util.SafeHandler;
import android.taobao.util.TaoLog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.login.LoginActivity;
import com.cyrarex.kaka.mtop.CodeApiResponse;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.share.ProcesserFactory;
import com.cyrarex.kaka.share.ShareConfig;
import com.cyrarex.kaka.share.ShareHandler;
import com.cyrarex.kaka.share.UpLoadShareManager;
import com.cyrarex.kaka.ssologin.KakaSSOLoginTask;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.KakaMediaProvider;
import com.cyrarex.kaka.util.Utils;
import com.cyrarex.kaka.view.BannerLayout;
import com.cyrarex.kaka.view.FeedBackTypePicker;
import com.cyrarex.kaka.view.UpdateDialogFragment;
import com.taobao.android.sso.SsoManager;
import com.taobao.statistic.TBS;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoreFragment extends ShareBaseFragrement implements
		View.OnClickListener, Handler.Callback, KakaSSOLoginTask.SSOLoginCallback,
		FeedBackTypePicker.FeedBackTypePickerButtonOnClickCallback,
		PopupWindow.OnDismissListener {
	/**
	 * Request code for the LoginActivity fallback after a failed SSO login; onActivityResult
	 * treats result code 1 as success.
	 */
	private static final int KAKA_FEEDBACK_LOGIN_REQUESTCODE = 1;
	/**
	 * Message code sent to mHandler after the fallback login succeeds; handleMessage answers it by
	 * opening the camera.
	 */
	private static final int KAKA_FEEDBACK_LOGIN_SUCCESS = 1025;
	private BannerLayout mBanner;

	private TextView mTvLoginStatus;
	private TextView mTvLoginAccount;
	private View mViewAccount;
	private Context mContext;
	private UpLoadShareManager uploadLoadShareManager;
	private PopupWindow mPopupWindow;
	private View mMask;
	private TextView txtVersion;
	private TextView txtSina;
	private View newVersionTip;
	/**
	 * True only between registering mReceiver in checkUpdate and its removal, so onPause
	 * unregisters only a receiver that is registered.
	 */
	private boolean isCheckUpdate;
	private BroadcastReceiver mReceiver;
	/**
	 * Gets the result of the autologin started when an upload reports code 1; what 1 repeats the
	 * upload of newSrcPath, anything else opens LoginActivity.
	 */
	private Handler feedbackAutologinHandler;

	private FeedBackTypePicker mFeedBackTypePicker;
	/**
	 * File the camera writes to; null when there is no SD card, which openCam checks before
	 * launching the camera.
	 */
	private String mCurMediaSrc;
	private KakaMediaProvider mMediaProv;
	/**
	 * Request code for the camera capture intent.
	 */
	private static final int KAKA_MEDIAPICKER_FROM_CAM = 10086;
	/**
	 * Cropped image path, set on the crop thread and read later for the upload and for the retry
	 * after autologin.
	 */
	private String newSrcPath = null;
	/**
	 * Tells the SSO callbacks whether a login was started for photo feedback, so that success goes
	 * on to the camera and failure falls back to LoginActivity.
	 */
	private boolean shouldSSOLoginForFeedback = false;

	/**
	 * SafeHandler with this fragment as callback; handleMessage acts on what 2 and on
	 * KAKA_FEEDBACK_LOGIN_SUCCESS.
	 */
	private Handler mHandler;

	static MoreFragment newInstance(int num) {
		MoreFragment f = new MoreFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		mHandler = new SafeHandler(this);

		// Share results: what 6 is a successful bind and switches the label to its bound text, and
		// what 7 carries a message string in obj to show as a toast.
		handler = new ShareHandler(getActivity()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 6:
					Utils.makeToast("绑定成功");
					txtSina.setText("注销sina微博");
					break;
				case 7:
					String m = (String) msg.obj;
					Utils.makeToast(m);
					break;
				}
			};
		};

		feedbackAutologinHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					TaoLog.Logd(
							"pp_feedback",
							"autologin success in Thread: "
									+ Long.toString(Thread.currentThread()
											.getId()));
					if (!TextUtils.isEmpty(newSrcPath)) {
						TaoLog.Logd("pp_feedback", "newSrcPath:" + newSrcPath);
						uploadLoadShareManager.UpLoad(newSrcPath);
						ArrayList<String> requestlist = new ArrayList<String>();
						requestlist.add(newSrcPath);
						uploadLoadShareManager
								.requestUpLoadPic(new UploadResponse(
										requestlist));
					}
				} else {
					Intent intent = new Intent(mContext, LoginActivity.class);
					startActivity(intent);
				}
			}
		};

		mMediaProv = new KakaMediaProvider(mContext.getApplicationContext());
		// Camera target is reposRoot plus a hash name plus ".jpg"; with no SD card it stays null
		// and the camera is refused.
		if (!mMediaProv.mIsSd)
			mCurMediaSrc = null;
		else
			mCurMediaSrc = String.format("%1$s%2$s.jpg", mMediaProv.mReposRoot,
					mMediaProv.getHashName());

		mReceiver = new UpdateReceiver();

		// Registers mHandler with Login under key 8, so Login's notifications arrive in
		// handleMessage.
		Login.getInstance(mContext).addLoadedListener(8, mHandler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_more, container, false);
		txtVersion = (TextView) view.findViewById(R.id.txt_version);
		String v_name = Utils.getVersionName(getActivity());
		txtVersion.setText(String.format(
				getResources().getString(R.string.name_version), v_name));
		txtSina = (TextView) view.findViewById(R.id.txt_sina);
		getShareHandler();
		if (ShareHandler.isAccessTokenValid(
				ShareConfig.TYPE_SHARE.SINA,
				0, getActivity())) {
			txtSina.setText("注销sina微博");
		} else {
			txtSina.setText("绑定sina微博账号");
		}
		newVersionTip = view.findViewById(R.id.new_version);

		// A stored 0 means no newer version was recorded; the tip shows only when the stored code
		// is higher, e.g. stored 12 with 11 installed.
		int v = getActivity().getSharedPreferences("version",
				Context.MODE_PRIVATE).getInt("versioncode", 0);
		int curV = Utils.getVersionCode(getActivity());
		if (v != 0 && v > curV) {
			newVersionTip.setVisibility(View.VISIBLE);
		}
		mMask = view.findViewById(R.id.mask);
		mTvLoginStatus = (TextView) view.findViewById(R.id.loginStatus);
		mTvLoginAccount = (TextView) view.findViewById(R.id.tvAccount);
		mFeedBackTypePicker = new FeedBackTypePicker((MainActivity) getActivity(), this);
        mFeedBackTypePicker.setOnDismissListener(this);
		// Consumes every touch on the mask and closes whichever overlay is open, the logout popup
		// or the feedback picker.
		mMask.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mPopupWindow != null && mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
				}

                mFeedBackTypePicker.dismissSheet();
                dismissMask();

				return true;
			}

		});

		// The account row's tag is set by changeLoginStatus (0 logged out, 1 logged in) and read
		// in onClick to choose login or logout.
		mViewAccount = view.findViewById(R.id.id_more_account);
		mViewAccount.setOnClickListener(this);
		view.findViewById(R.id.id_more_bindsinawebo).setOnClickListener(this);
		view.findViewById(R.id.id_more_favority).setOnClickListener(this);
		view.findViewById(R.id.id_more_recommand).setOnClickListener(this);
		view.findViewById(R.id.id_about_us).setOnClickListener(this);
		view.findViewById(R.id.id_catch_butterfly).setOnClickListener(this);
		view.findViewById(R.id.id_feedback).setOnClickListener(this);
		view.findViewById(R.id.id_update).setOnClickListener(this);
		view.findViewById(R.id.id_logo).setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Login and binding state may change while the screen is hidden, so both are read again on
		// each resume.
		changeLoginStatus();
		isCheckUpdate = false;
		getShareHandler();
		if (ShareHandler.isAccessTokenValid(
				ShareConfig.TYPE_SHARE.SINA,
				0, getActivity())) {
			txtSina.setText("注销sina微博");
		} else {
			txtSina.setText("绑定sina微博账号");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isCheckUpdate)
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(mReceiver);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_about_us:
			Intent intent = new Intent(getActivity(), AboutActivity.class);
			mContext.startActivity(intent);
			break;

		case R.id.id_more_account:
			// The tag is first set in onResume through changeLoginStatus, before the row can be
			// clicked.
			Integer tag = (Integer) v.getTag();
			if (tag.intValue() == 0) {
				// A login from the account row is not for feedback, so its success must not open
				// the camera.
				shouldSSOLoginForFeedback = false;
				// executeOnExecutor exists from API 11; newer devices run the task on the thread
				// pool, older ones use plain execute.
				if (Build.VERSION.SDK_INT > 11)
					new KakaSSOLoginTask(true, mContext, this)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					new KakaSSOLoginTask(true, mContext, this)
							.execute();
			} else {
				popupLogoutWindow();
			}

			break;

		case R.id.id_more_favority:
			TBS.Page.buttonClicked("Like_Button");
			Intent it = new Intent(mContext, FavorityActivity.class);
			startActivity(it);
			break;

		case R.id.id_catch_butterfly:
			gotoFlyActivity();
			break;

		case R.id.id_feedback:
			mFeedBackTypePicker.showPicker(R.id.about_main);
            showMask();
			break;
		case R.id.id_more_bindsinawebo:
			getShareHandler();
			if (ShareHandler.isAccessTokenValid(
					ShareConfig.TYPE_SHARE.SINA,
					0, getActivity())) {
				// Unbinding also starts cookie sync and removes all WebView cookies, so no web
				// session from the binding stays behind.
				ProcesserFactory.getISINA(getActivity()).unBind();
				txtSina.setText("绑定sina微博账号");
				CookieSyncManager.createInstance(getActivity());
				CookieSyncManager.getInstance().startSync();
				CookieManager.getInstance().removeAllCookie();
			} else {
				// No valid token, so the tap starts binding; the result comes back to the
				// ShareHandler created in onCreate.
				ShareHandler.bind(
						ShareConfig.TYPE_SHARE.SINA,
						0,
						getActivity(),
						null, null);
			}
			break;

		case R.id.id_update:
			checkUpdate();
			break;

		case R.id.id_logo:
			showHuoyanQR();
			break;

		default:
			KakaLog.logError("wrong click");
			break;
		}
	}

	private void gotoLatestActivityWeb() {

		Intent intent = new Intent(getActivity(), WebviewActivity.class);
		String url = "http://m.taobao.com/channel/act/other/huoyannewhd.xhtml";
		intent.putExtra("url", url);
		startActivity(intent);
	}

	private void gotoFlyActivity() {
		TBS.Page.buttonClicked("Enter_CatchMe");
		Intent intent = new Intent(getActivity(), FlyActivity.class);
		// The fly screen is always opened with a message count of 0.
		int mMsgNum = 0;
		intent.putExtra(
				"FlyActivityMsgNumIntentExtraName",
				mMsgNum);
		startActivity(intent);
	}

	private void gotoFeedBackActivity() {
		Intent intent = new Intent(getActivity(), FeedBackActivity.class);
		startActivity(intent);
	}

	private void checkUpdate() {
		if (!Utils.checkNet()) {
			Utils.makeToast(R.string.net_error);
		} else {
			Utils.makeToast(R.string.checking_update);
			// The receiver is registered before the service starts, so the service's broadcast is
			// not missed.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction("com.cyrarex.kaka.checkupdate");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
					mReceiver, intentFilter);
			isCheckUpdate = true;
			Intent intent = new Intent(getActivity(),
					CheckUpdateService.class);
			getActivity().startService(intent);
		}
	}

	private void showHuoyanQR() {
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.huoyanQRLayout.setVisibility(View.VISIBLE);
		mainActivity.huoyanQRLayout.setEnabled(true);
		mainActivity.huoyanQRLayout.clearAnimation();
		// Fades the activity's QR layout in from alpha 0 to 1 over 160 ms; fillAfter keeps it
		// fully opaque afterwards.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
		alphaAnimation.setDuration(160);
		alphaAnimation.setFillAfter(true);
		mainActivity.huoyanQRLayout.startAnimation(alphaAnimation);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		KakaLog.logDebug("MoreFragment onActivityResult");
		if (requestCode == KAKA_MEDIAPICKER_FROM_CAM) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				TaoLog.Logd("pp_feedback", "RESULT_OK");
				TaoLog.Logd("_share", "curr img path: " + mCurMediaSrc);
				// Cropping to 400x400 JPEG at quality 85 runs on its own thread; the upload is
				// then handed to handler.
				new Thread(new Runnable(){

					@Override
					public void run() {
						newSrcPath = mMediaProv.getChopped2(mCurMediaSrc,
								Bitmap.CompressFormat.JPEG, 400, 400, true, 85);
						handler.post(new Runnable() {

							@Override
							public void run() {
								uploadLoadShareManager = UpLoadShareManager
										.newInstance(new Handler() {
											@Override
											public void handleMessage(
													Message msg) {
												switch (msg.what) {
												case 1:
													Login.getInstance(mContext)
															.cleanEcode();
													Login.getInstance(mContext)
															.cleanSID();
													Login.getInstance(mContext)
															.autologin(
																	16,
																	feedbackAutologinHandler);
													break;
												}
											}
										});

								uploadLoadShareManager.UpLoad(newSrcPath);
								ArrayList<String> requestlist = new ArrayList<String>();
								requestlist.add(newSrcPath);
								// The progress dialog stays up until UploadResponse or
								// feedBackWithImg dismisses it.
								showProgressDialog();
								uploadLoadShareManager
										.requestUpLoadPic(new UploadResponse(requestlist));

							}
						});
					}}, "chopimg_thread").start();
				
				break;
			case Activity.RESULT_CANCELED:
				TaoLog.Logd("pp_feedback", "back from cam cancelled by user");
				// After a cancel a fresh hash name is chosen, so the next capture gets a new
				// target file.
				if (!mMediaProv.mIsSd)
					mCurMediaSrc = null;
				else
					mCurMediaSrc = String.format("%1$s%2$s.jpg",
							mMediaProv.mReposRoot, mMediaProv.getHashName());
				break;
			}
		} else if (KAKA_FEEDBACK_LOGIN_REQUESTCODE == requestCode) {
			// The fallback login returns result code 1 on success; the camera opens through an
			// mHandler message rather than directly.
			if (resultCode == 1) {
				TaoLog.Logd("pp_feedback",
						"login success in thread: "
								+ Long.toString(Thread.currentThread().getId()));
				shouldSSOLoginForFeedback = false;
				Message msg = mHandler.obtainMessage(KAKA_FEEDBACK_LOGIN_SUCCESS);
				msg.sendToTarget();
			}
		}
	}

	/**
	 * Handles the one broadcast from CheckUpdateService and then unregisters itself, so each check
	 * gets one answer.
	 */
	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.cyrarex.kaka.checkupdate")) {

				// A missing versioncode defaults to 1, which is never above the installed code, so
				// the reply counts as "already latest".
				int versionCode = intent.getIntExtra(
						"versioncode", 1);
				if (versionCode <= Utils.getVersionCode(getActivity())) {
					newVersionTip.setVisibility(View.GONE);
					Utils.makeToast(R.string.is_lastest);
				} else {
					newVersionTip.setVisibility(View.VISIBLE);
					String newVersion = intent
							.getStringExtra("newVersion");
					String url = intent
							.getStringExtra("url");
					String description = intent
							.getStringExtra("description");
					// The update dialog is shown only when the broadcast names a new version;
					// otherwise only the tip becomes visible.
					if (newVersion != null) {
						UpdateDialogFragment updateDialog = UpdateDialogFragment
								.newInstance(newVersion, url, versionCode,
										description);
						showKaFragmentDialog(updateDialog);
					}
				}
			}
			isCheckUpdate = false;
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(mReceiver);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void popupLogoutWindow() {
		mMask.setVisibility(View.VISIBLE);

		// The popup and its button listeners are built on first use and reused on later calls.
		if (mPopupWindow == null) {
			View music_popunwindwow = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.dialog_logout, null);

			mPopupWindow = new PopupWindow(music_popunwindwow,
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopupWindow.setOutsideTouchable(false);
			mPopupWindow.setAnimationStyle(R.style.AnimBottom);

			View btnOk = music_popunwindwow.findViewById(R.id.btn_ok);
			btnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showProgressDialog();
					String username;
					username = Login.getInstance(mContext).getUserName();
					if (!TextUtils.isEmpty(username)) {
						// Logout runs only when a user name is stored; the task takes the name as
						// its single parameter.
						if (Build.VERSION.SDK_INT > 11)
							new KakaSSOLogoutTask()
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											username);
						else
							new KakaSSOLogoutTask().execute(username);
					}
					mPopupWindow.dismiss();
					mMask.setVisibility(View.GONE);
				}
			});

			View btnLater = music_popunwindwow.findViewById(R.id.btn_later);
			btnLater.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
					mMask.setVisibility(View.GONE);
				}
			});
		}

		mPopupWindow.showAtLocation((View) getActivity().findViewById(R.id.main),
				Gravity.RIGHT | Gravity.BOTTOM, 0, 0);
	}

	/**
	 * An empty SID means logged out: tag 0, account name hidden and the "not logged in" text;
	 * otherwise tag 1 with the user name.
	 */
	public void changeLoginStatus() {
		String sid = Login.getInstance(mContext).getSid();
		if (StringUtils.isEmpty(sid)) {
			mViewAccount.setTag(0);
			mTvLoginAccount.setVisibility(View.INVISIBLE);
			mTvLoginStatus.setText(R.string.not_login);
		} else {
			mViewAccount.setTag(1);
			mTvLoginAccount.setVisibility(View.VISIBLE);
			mTvLoginAccount.setText(Login.getInstance(mContext).getUserName());
			mTvLoginStatus.setText(R.string.logout);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returns false for every message, leaving it to the handler's own dispatch after this
		// callback.
		if (msg.what == 2) {
			handleSSOLogoutStatus();
		}

        if(msg.what == KAKA_FEEDBACK_LOGIN_SUCCESS)
            openCam();
        
		return false;
	}

	/**
	 * Logs out of SSO in the background; the two exceptions are only printed, so onPostExecute
	 * still marks the login weeded out and refreshes the screen.
	 */
	class KakaSSOLogoutTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			Login.getInstance(mContext).setWeedOut();
			handleSSOLogoutStatus();
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				Log.v("MainActivity", "sso logout");
				MainActivity.mSsoLogin.logout(params[0]);
			} catch (SsoManager.UnauthorizedAccessException e) {
				e.printStackTrace();
			} catch (AuthenticatorException e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	private void handleSSOLogoutStatus() {
		dismissProgressDialog();
		changeLoginStatus();
	}

	@Override
	public void onSSOLoginSuccess() {
		changeLoginStatus();
		// The flag is cleared before opening the camera, so a later unrelated login success does
		// not open it again.
		if (shouldSSOLoginForFeedback) {
			shouldSSOLoginForFeedback = false;
			openCam();
		}

	}

	@Override
	public void onSSOLoginFailed() {
        // Only a feedback login falls back to LoginActivity; a failed login from the account row
        // does nothing more.
        if(shouldSSOLoginForFeedback) {
    		Intent intent = new Intent(mContext, LoginActivity.class);
    		getActivity().startActivityForResult(intent, KAKA_FEEDBACK_LOGIN_REQUESTCODE);
        }

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void FeedBackTypePickerButtonCameraOnClickCallback() {
		// Posted to mHandler; it closes the picker and mask first, then opens the camera at once
		// if a SID exists, or starts an SSO login marked for feedback.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mFeedBackTypePicker.dismissSheet();
				dismissMask();
                String sid = Login.getInstance(mContext).getSid();
                if(TextUtils.isEmpty(sid)) {
                    if(Build.VERSION.SDK_INT > 11)
                        new KakaSSOLoginTask(true, true, mContext, MoreFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        new KakaSSOLoginTask(true, true, mContext, MoreFragment.this).execute();
                    // Set after the task starts; onSSOLoginSuccess or onSSOLoginFailed reads it to
                    // go on with the feedback.
                    shouldSSOLoginForFeedback = true;
                } else {
                    openCam();
                }
			}});
        
	}

	@Override
	public void FeedBackTypePickerButtonNormalOnClickCallback() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mFeedBackTypePicker.dismissSheet();
                    dismissMask();
				gotoFeedBackActivity();
			}

		});
	}
    private void showMask() {
        mMask.setVisibility(View.VISIBLE);
    }

    private void dismissMask() {
        mMask.setVisibility(View.GONE);
    }

    /**
     * Dismissing the feedback picker by any route also hides the mask.
     */
    @Override
    public void onDismiss() {
        dismissMask();
    }

	private void openCam() {
		TaoLog.Logd("pp_feedback", "kakaMediaPicker.openCam()");
		// A null or empty target path means no SD card, so the user gets a toast and the camera
		// does not start.
		if (mCurMediaSrc == null || mCurMediaSrc.length() < 1) {
			TaoLog.Logd("pp_feedback", "no sd card");
			Utils.makeToast(R.string.ugc_no_sdcard);
			return;
		}

		TBS.Page.buttonClicked("page_fanghudie_paizhao");

		Intent camI = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		TaoLog.Logd("pp_feedback", "cam target img dest: " + mCurMediaSrc);
		// EXTRA_OUTPUT makes the camera write the full image to mCurMediaSrc, which
		// onActivityResult then crops.
		camI.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
				mCurMediaSrc)));
		getActivity().startActivityForResult(camI, KAKA_MEDIAPICKER_FROM_CAM);
	}

	private class UploadResponse extends
			UpLoadShareManager.Response {

		public UploadResponse(ArrayList<String> requestList) {
			super(requestList);
		}

		@Override
		public void onResponse(int responseCode,
				HashMap<String, String> successList, List<String> failPath) {
			super.onResponse(responseCode, successList, failPath);
			switch (responseCode) {
			case 0:
				// The picture URL is keyed by the first requested path; an empty URL under code 0
				// still counts as a failed upload.
				String picUrl = successList.get(requestList.get(0));
				if (TextUtils.isEmpty(picUrl)) {
					dismissProgressDialog();
					Utils.makeToast(getResources().getString(
							R.string.feedback_image_upload_failed));
				} else {
					TaoLog.Logd("pp_feedback", "upload success - picUrl: "
							+ picUrl);

					feedBackWithImg(picUrl);
				}

				break;
			// Code 1 is a failed upload: the dialog closes, a toast shows, and each failure entry
			// is logged.
			case 1:
				dismissProgressDialog();
				TaoLog.Logd("pp_feedback", "upload failed");
				Utils.makeToast(getResources().getString(
						R.string.feedback_image_upload_failed));
				if (failPath != null) {
					for (String string : failPath) {
						TaoLog.Logd("pp_feedback", "fail reason: " + string);
					}
				}
				break;
			}
		}
	}

	private void feedBackWithImg(String imgUrl) {
		String suffix = Utils.getFeedBackSuffixStr(mContext
				.getApplicationContext());
		// The feedback text is CRLF followed by the suffix string built from the application
		// context.
		String content = "\r\n" + suffix;
		KakaApiProcesser.getInstance().feedBackWithImg(content, imgUrl,
				new AsyncDataListener() {

					@Override
					public void onProgress(String id, int current, int total) {

					}

					@Override
					public void onDataArrive(ApiResult result) {
						// The progress dialog closes on every outcome; the toast then tells apart
						// a network failure, an empty or unreadable reply and a reply whose parsed
						// success flag is false.
						dismissProgressDialog();
						if (result.isSuccess()) {
							String respString;
							try {
								respString = new String(result.bytedata,
										"UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								Utils.makeToast("服务器错误！");
								return;
							}
							if (TextUtils.isEmpty(respString)) {
								Utils.makeToast("服务器错误！");
							} else {
								TaoLog.Logd("pp_feedback", "response:"
										+ respString);
								CodeApiResponse apiResponse = new CodeApiResponse();
								apiResponse.parseResult(respString);
								if (apiResponse.success) {
									Utils.makeToast("提交成功！");
								} else {
									Utils.makeToast("服务器错误！");
								}
							}
						} else {
							Utils.makeToast("网络错误！");
						}

					}
				});
	}
}
