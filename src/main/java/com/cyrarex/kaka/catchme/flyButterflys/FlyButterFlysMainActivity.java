/*
 * Lets the user make and release a "butterfly": a picture is picked or captured and cropped into
 * the FlyStyleSelector, a description is typed, and the properties (count, radius, start and end
 * time) can be changed in FlyButterProperties. On the fly button, the original picture and the DIY
 * butterfly image are uploaded, then a FlysItem with those URLs, the current location and the
 * properties goes to KakaApiProcesser.flyFlys. If the server reports ERR_SID_INVALID, the session
 * is renewed by auto-login and the same item is sent again. After a successful fly, a composited
 * image is shared to Sina Weibo and then WX when their boxes are checked, and onComplate returns
 * the current properties with RESULT_FLY_SUCESS. Sina binding is asynchronous: SinaShareManager
 * records the pending action, and the handler built in init passes the bind result back to it.
 */
package com.cyrarex.kaka.catchme.flyButterflys;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.util.StringUtils;
import android.taobao.util.TaoLog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.ShareBase0Activity;
import com.cyrarex.kaka.location.LocationInfo;
import com.cyrarex.kaka.location.LocationService;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.login.LoginActivity;
import com.cyrarex.kaka.mtop.CodeApiResponse;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.mtop.model.FlysItem;
import com.cyrarex.kaka.share.IClientAuthShareProcesser;
import com.cyrarex.kaka.share.ISina;
import com.cyrarex.kaka.share.ProcesserFactory;
import com.cyrarex.kaka.share.ShareConfig;
import com.cyrarex.kaka.share.ShareHandler;
import com.cyrarex.kaka.share.ShareListener;
import com.cyrarex.kaka.share.UpLoadShareManager;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.KakaMediaPicker;
import com.cyrarex.kaka.util.KakaMediaProvider;
import com.cyrarex.kaka.util.Utils;
import com.cyrarex.kaka.view.KakaTopNavView;
import com.cyrarex.kaka.widget.KakaCheckBox;
import com.cyrarex.kaka.widget.KakaImageButton;
import com.taobao.statistic.TBS;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the selector's action events, clicks, the Weibo getter's state changes and the media
 * picker's dismissal.
 */
public class FlyButterFlysMainActivity extends ShareBase0Activity implements
		OnFlySelecotrActionEventListener, View.OnClickListener,
		KakaImageButton.OnStateChangedListener, PopupWindow.OnDismissListener {
	View btnLeft;
	View btnRight;
	TextView restCnt;
	KakaTopNavView topNav;
	FlyStyleSelector selector;
	EditText edit;
	TextView linear_properties;
	
	View mask;
	FlyStyleAdapter adpater;
	Button btnFly;
	KakaCheckBox check_sina;
	KakaCheckBox check_wx_scene;

	FrameLayout btn_setproperties;
	SinaScreenNameGetter leaveSina;
	TextView sinaScreenName;

	/**
	 * Result code that onComplate passes to setResult when a fly ends.
	 */
	public static final int RESULT_FLY_SUCESS = 1000;

	/**
	 * onActivityResult treats this code and REQUEST_LOGIN specially; every other request code is
	 * taken as an image picker or camera result.
	 */
	public static int REQUEST_PROPERTIES = 100;
	public static int REQUEST_LOGIN = 101;

	/** 这个活动的属性 **/
	private FlyButterProperties.Properties current;
	private InputMethodManager mImm;

	/**
	 * Loaded in initProperties; its preferred count and distance seed current, and it is sent to
	 * the properties screen with current.
	 */
	FlyButterProperties.Config config;
	/**
	 * The picker's mCurMediaSrc holds the image path in use; onActionEvent presets it as a camera
	 * target, and onActivityResult replaces or clears it.
	 */
	KakaMediaPicker mMediaPicker;
	KakaMediaProvider mMediaProv;

	/**
	 * Stops the login screen opening twice while one is already showing; it is reset when the
	 * REQUEST_LOGIN result comes back.
	 */
	boolean stateOnLogin = false;
	private UpLoadShareManager uplaodLoadShareManager;
	/**
	 * Gets messages from the upload manager; what == 1 opens LoginActivity, and later messages are
	 * ignored until stateOnLogin is cleared.
	 */
	Handler upLoadCallBack = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (!stateOnLogin) {
					stateOnLogin = true;
					startLoginActivity(FlyButterFlysMainActivity.this, null);
				}
				break;
			}
		}
	};
	SinaShareManager shareM;

	/**
	 * Remembers why a Sina bind started, so that when the bind result reaches bindResult the right
	 * action is resumed or undone.
	 */
	class SinaShareManager {

		public static final int TYPE_SCREENNAME = 0;
		public static final int TYPE_SHARE_SINA = 1;
		public static final int TYPE_SHARE_BIND = 2;

		/**
		 * Share payload held while a bind runs for TYPE_SHARE_SINA; it is dropped if the bind
		 * result is 7.
		 */
		private ShareData waitShareData;

		private int request_type;

		/**
		 * Called from the handler set in init. On what 6 the pending action continues; on 7 it is
		 * abandoned: the name is cleared, the waiting share is dropped, or the Sina box is
		 * unchecked.
		 */
		void bindResult(Message msg) {
			switch (msg.what) {
			case 6:
				if (request_type == TYPE_SCREENNAME)
					requestSinaWeiBoScreenName();
				else if (request_type == TYPE_SHARE_SINA)
					shareSinaImpl(waitShareData);
				else if (request_type == TYPE_SHARE_BIND)
					check_sina.setChecked(true);
				break;
			case 7:
				if (request_type == TYPE_SCREENNAME)
					updateLeaveSina(null);
				else if (request_type == TYPE_SHARE_SINA) {
					waitShareData = null;
				} else if (request_type == TYPE_SHARE_BIND)
					check_sina.setChecked(false);
				break;
			}
		}

		/**
		 * Three paths: no valid token starts a bind and retries from bindResult; a cached screen
		 * name is shown at once; otherwise the uid is fetched, then the user info.
		 */
		private void requestSinaWeiBoScreenName() {
			ISina isina = ProcesserFactory.getISINA(FlyButterFlysMainActivity.this);
			if (!ShareHandler.isAccessTokenValid(ShareConfig.TYPE_SHARE.SINA,
					0, FlyButterFlysMainActivity.this)) {
				request_type = TYPE_SCREENNAME;
				ShareHandler.bind(ShareConfig.TYPE_SHARE.SINA,
						0,
						FlyButterFlysMainActivity.this, null, null);
			} else {
				if (!StringUtils.isEmpty(isina.getSreenName()))
					updateLeaveSina(isina.getSreenName());
				else {
					showProgressDialog();
					// The progress dialog stays up across both calls; it is only dismissed on an
					// error here or when requestSinaWeiBoSreenNameImpl finishes.
					isina.requestUid(new RequestListener() {
						@Override
						public void onIOException(IOException arg0) {
							dismissProgressDialog();
							Utils.makeToast(getString(R.string.fly_getsina_io));
							updateLeaveSina(null);
						}

						@Override
						public void onError(WeiboException arg0) {
							dismissProgressDialog();
							Utils.makeToast(getString(R.string.fly_getsina_io));
							updateLeaveSina(null);
						}

						@Override
						public void onComplete(String arg0) {
							try {
								JSONObject json;
								json = new JSONObject(arg0);
								// The uid arrives as a JSON string and is turned into a long for
								// the user info request.
								String uid = json.getString("uid");
								requestSinaWeiBoSreenNameImpl(
										Long.valueOf(uid), isina);
							} catch (JSONException e) {
								e.printStackTrace();
								dismissProgressDialog();
								Utils.makeToast(getString(R.string.fly_getsina_io));
								updateLeaveSina(null);
							}
						}
					});
				}
			}
		}

		/**
		 * Only starts a bind when the token is invalid; a failed bind unchecks check_sina through
		 * bindResult.
		 */
		public void checkSinaBind() {
			if (!ShareHandler.isAccessTokenValid(ShareConfig.TYPE_SHARE.SINA,
					0, FlyButterFlysMainActivity.this)) {
				request_type = TYPE_SHARE_BIND;
				ShareHandler.bind(ShareConfig.TYPE_SHARE.SINA,
						0,
						FlyButterFlysMainActivity.this, null, null);
			}
		}

		/**
		 * Shares at once with a valid token; otherwise it stores the data and shares once the bind
		 * result is 6.
		 */
		public void shareSina(ShareData shareData) {
			if (!ShareHandler.isAccessTokenValid(ShareConfig.TYPE_SHARE.SINA,
					0, FlyButterFlysMainActivity.this)) {
				request_type = TYPE_SHARE_SINA;
				waitShareData = shareData;
				ShareHandler.bind(ShareConfig.TYPE_SHARE.SINA,
						0,
						FlyButterFlysMainActivity.this, null, null);
			} else
				shareSinaImpl(shareData);
		}

		/**
		 * All three callbacks do the same thing: toast, hide the dialog, then share to WX if that
		 * box is checked, or else finish. The WX share follows the Sina share whatever its
		 * outcome.
		 */
		private void shareSinaImpl(final ShareData shareData) {
			ShareHandler.shareContentWithPic(0,
					ShareConfig.TYPE_SHARE.SINA,
					FlyButterFlysMainActivity.this, shareData.content,
					shareData.pic, new ShareListener() {
						@Override
						public void onIOException(IOException arg0, String arg1) {
							Utils.makeToast(arg1);
							dismissProgressDialog();
							if (needShareWX())
								shareWX(shareData);

							else
								onComplate();
						}

						@Override
						public void onError(int arg0, ShareConfig.TYPE_SHARE arg1,
								int arg2, String arg3) {
							Utils.makeToast(arg3);
							dismissProgressDialog();
							if (needShareWX())
								shareWX(shareData);

							else
								onComplate();
						}

						@Override
						public void onComplete(String arg0) {
							Utils.makeToast(arg0);
							dismissProgressDialog();
							if (needShareWX())
								shareWX(shareData);
							else
								onComplate();
						}
					});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// shareM is created before init because the handler built in init forwards to it, and
		// restCnt only exists after init, so the animation is scheduled last.
		super.onCreate(savedInstanceState);

		shareM = new SinaShareManager();
		FlysConstants.randomInit();

		mImm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		SourceUpdate.updateDefaultSettings(this);

		uplaodLoadShareManager = UpLoadShareManager.newInstance(upLoadCallBack);
		setContentView(R.layout.share_flys);
		init();
		/** 动画提示剩余蝴蝶数量 **/
		showRstAnimation(R.anim.anim_rst_enter, RstAnimationListener.ANIM_ENTER,
				2000);

	}

	protected void onResume() {
		super.onResume();
	}

	/********** animation *************/
	private void showRstAnimation(final int animId, final int animPhase,
			long delay) {
		// Bound to the main looper, so the delayed runnable can touch restCnt on the UI thread.
		Handler mhHandler = new Handler(getMainLooper());
		mhHandler.postDelayed(new Runnable() {
			public void run() {
				// Only the enter phase makes the counter visible; the exit phase hides it in the
				// listener once its animation ends.
				if (animPhase == RstAnimationListener.ANIM_ENTER)
					restCnt.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(
						FlyButterFlysMainActivity.this, animId);
				anim.setAnimationListener(new RstAnimationListener(animPhase));
				restCnt.startAnimation(anim);
			}
		}, delay);
	}

	/**
	 * Chains the counter animation: enter starts 2000 ms after onCreate, exit starts 3000 ms after
	 * enter ends, and then the view is made invisible.
	 */
	class RstAnimationListener implements Animation.AnimationListener {
		public final static int ANIM_ENTER = 0;
		public final static int ANIM_EXIT = 1;

		int animPhase;

		public RstAnimationListener(int animPhase) {
			this.animPhase = animPhase;
		}

		@Override
		public void onAnimationEnd(Animation animation) {

			if (animPhase == ANIM_ENTER) {
				showRstAnimation(R.anim.anim_rst_exit,
						RstAnimationListener.ANIM_EXIT, 3000);
			}
			if (animPhase == ANIM_EXIT) {
				restCnt.setVisibility(View.INVISIBLE);
			}

		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/******** animation end *************/

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TaoLog.Logd("_share", ">>>>> on destory");
	}

	void init() {
		// Every message this handler gets goes to shareM.bindResult; updateLeaveSina and the image
		// crop thread also post their UI work through it.
		handler = new ShareHandler(this) {
			@Override
			public void handleMessage(Message msg) {
				shareM.bindResult(msg);
			}
		};

		// Remaining butterfly count from the caller; 0 when the extra is absent.
		int rest = getIntent().getIntExtra("REST_CNT", 0);

		btnLeft = findViewById(R.id.btn_left);
		btnLeft.setOnClickListener(this);
		btnRight = findViewById(R.id.btn_right);
		btnRight.setOnClickListener(this);

		restCnt = (TextView) findViewById(R.id.rset_cnt);
		restCnt.setText(String.format(getString(R.string.fly_rest_cnt), rest));
		
		mask=findViewById(R.id.mask);
		mask.setOnClickListener(this);
		
		sinaScreenName = (TextView) findViewById(R.id.txt_sina_sreenname);
		linear_properties=(TextView)findViewById(R.id.txt_properties);
		topNav = (KakaTopNavView) findViewById(R.id.nav_props);
		topNav.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		adpater = new FlyStyleAdapter(this);
		selector = (FlyStyleSelector) findViewById(R.id.gallery);
		btnFly = (Button) findViewById(R.id.btn_fly);
		edit = (EditText) findViewById(R.id.fly_edit);
		edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				checkEditState();
			}
		});
		check_sina = (KakaCheckBox) findViewById(R.id.check_sina);
		check_sina.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Only checking the box reports a click and checks the Sina binding; unchecking
				// does nothing.
				if (arg1) {
					TBS.Page
							.buttonClicked("page_fanghudie_weibo");
					shareM.checkSinaBind();
				}
			}
		});

		check_wx_scene = (KakaCheckBox) findViewById(R.id.check_wx_scene);
		check_wx_scene
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						if (arg1) {
							TBS.Page
									.buttonClicked("page_fanghudie_weixin");
						}
					}
				});
		// needShareWX also checks the install, so a hidden box never leads to a WX share.
		if (!isWXInstalled()) {
			check_wx_scene.setVisibility(View.GONE);
		}
		
		btn_setproperties = (FrameLayout) findViewById(R.id.btn_setproperties);
		leaveSina = (SinaScreenNameGetter) findViewById(R.id.leave_sinaweibo);
		leaveSina.setOnStateChangedListener(this);

		btn_setproperties.setOnClickListener(this);

		btnFly.setOnClickListener(this);

		selector.setSelectorAdapter(adpater);
		selector.setActionView(findViewById(R.id.btn_camera_outter));
		selector.setFlySelectorActionEventListener(this);

		/** 开始初始化配置的事情 **/
		initProperties();
		// initProperties must run first, because updateProperties does nothing while current is
		// null.
		updateProperties(linear_properties);

		mMediaProv = new KakaMediaProvider(getApplicationContext());
		mMediaPicker = new KakaMediaPicker(this);
		mMediaPicker.setOnDismissListener(this);
	}

	/** 参数配置 */
	void initProperties() {
		// Null start and end times mean defaults picked at fly time (now, and start plus 7 days);
		// boundlessness true makes getRadius send -1.
		config = SourceUpdate.getDefaultConfig(this);
		current = new FlyButterProperties.Properties();
		current.butterflyTotal = config.preferfls;
		current.endTime = null;
		current.startTime = null;
		current.radius = config.preferDistance;
		current.boundlessness = true;

	}
	
	
	private void showMask() {
		mask.setVisibility(View.VISIBLE);
	}
	private void dismissMask() {
		mask.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onActionEvent(int eventCode, Object obj) {

		Log.v("example", "eventCode:" + eventCode);
		if (eventCode == 2) {
			btnRight.setVisibility(View.VISIBLE);
			btnLeft.setVisibility(View.INVISIBLE);
		} else if (eventCode == 3) {
			btnRight.setVisibility(View.INVISIBLE);
			btnLeft.setVisibility(View.VISIBLE);
		} else if (eventCode == 4) {
			btnRight.setVisibility(View.VISIBLE);
			btnLeft.setVisibility(View.VISIBLE);
		} else {
			if(!mMediaProv.mIsSd){
				mMediaPicker.mCurMediaSrc = null;
			}
			else{
				// With SD storage the camera target is the repository root plus a hash name, e.g.
				// root "/r/" and hash "ab" give "/r/ab.jpg"; without SD it stays null.
				mMediaPicker.mCurMediaSrc = String.format("%1$s%2$s.jpg",
						mMediaProv.mReposRoot, mMediaProv.getHashName());
			}
			
			if (eventCode == 0) {
				showMask();
				mMediaPicker.pickImage(R.id.layout_shareflys_root);
			} else {
				showMask();
				mMediaPicker.pickModify(R.id.layout_shareflys_root, new KakaMediaPicker.KakaMediaImgModifiedCallback() {
					@Override
						public void removeImg() {
							selector.removePicture();
						}			
				});				
			}
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.mask:
			mMediaPicker.dismissSheet();
			break;
		case R.id.btn_setproperties:
			btnSetProperties();
			break;
		case R.id.btn_right:
			btnRight();
			break;
		case R.id.btn_left:
			btnLeft();
			break;
		case R.id.btn_fly:
			btnFly();
			break;
		}
	}

	/**
	 * Always enables the fly button; btnFly itself checks the description and picture.
	 */
	private void checkEditState() {
		btnFly.setEnabled(true);
	}

	void btnLeft() {
		selector.prePage();
	}

	void btnRight() {
		selector.nextPage();
	}

	/**
	 * Second step of the name lookup. It saves the name with the uid, so the next
	 * requestSinaWeiBoScreenName finds it cached and skips the network.
	 */
	public void requestSinaWeiBoSreenNameImpl(long uid, final ISina isina) {

		isina.getUserInfo(uid, new RequestListener() {
			@Override
			public void onIOException(IOException ex) {
				dismissProgressDialog();
				Utils.makeToast(getString(R.string.fly_getsina_io));
				updateLeaveSina(null);
			}

			@Override
			public void onError(WeiboException ex) {
				dismissProgressDialog();
				Utils.makeToast(getString(R.string.fly_getsina_io));
				updateLeaveSina(null);
			}

			@Override
			public void onComplete(String result) {
				dismissProgressDialog();
				try {
					JSONObject json = new JSONObject(result);
					String screen_name = json.getString("screen_name");
					isina.saveSreenName(screen_name, uid);
					updateLeaveSina(screen_name);
				} catch (JSONException e) {
					e.printStackTrace();
					updateLeaveSina(null);
					Utils.makeToast(getString(R.string.fly_getsina_io));
				}

			}
		});

	}

	public void updateLeaveSina(final String screenName) {
		// Posted through handler so Weibo callbacks can call it from any thread. A name sets the
		// getter to state 0 and shows "@name"; null clears the text and sets state 1.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (screenName != null) {
					leaveSina.setCurrentState(0);
					sinaScreenName.setText("@" + screenName);
				} else {
					sinaScreenName.setText("");
					leaveSina.setCurrentState(1);
				}

			}
		});
	}

	void btnFly() {
		// Checks run in order: network, picture and trimmed description, then the DIY image. Any
		// failure toasts and returns before the dialog is shown or the button disabled.
		if(!Utils.checkNet()){
			Utils.makeToast(getString(R.string.fly_fail_io));
			return;
		}
		if (!selector.isSelectPicture()
				|| StringUtils.isEmpty(getButterflyDesc().trim())) {
			Utils.makeToast(getString(R.string.fly_nav_setproterties_toast_makeflys_error));
			return;
		}

		String diyFly = selector.getDIYFly();
		if (diyFly == null) {
			Utils.makeToast(getString(R.string.fly_nav_setproterties_toast_makeflys_error));
			return;
		}
		TBS.Page.buttonClicked("page_fanghudie_fangfei");

		showProgressDialog();
		disableFlyButton();

		String pic = selector.getOriginPicture();

		// Both files are queued for upload. Order in requestlist matters: index 0 is the picture
		// and index 1 the DIY image, and UploadResponse reads them back by index.
		uplaodLoadShareManager.UpLoad(pic);
		uplaodLoadShareManager.UpLoad(diyFly);

		ArrayList<String> requestlist = new ArrayList<String>();
		requestlist.add(pic);
		requestlist.add(diyFly);
		FlysItem item = new FlysItem();
		// Location is read when the button is tapped, not when the upload ends.
		LocationInfo mLocationInfo = LocationService.getInstance().getLocationInfo();
		double lat = mLocationInfo.getLatitude();
		double lng = mLocationInfo.getLongitude();
		item.setStartTime(getStartTime());
		item.setEndTime(getEndTime());
		item.setButterflyDesc(getButterflyDesc());
		item.setButterflyName(getButterflyName());
		item.setLat(String.valueOf(lat));
		item.setLng(String.valueOf(lng));
		item.setRadius(getRadius());
		item.setUserWeibo(getUserWeibo());
		item.setButterflyTotal(getButterFlyTotal());
		uplaodLoadShareManager.requestUpLoadPic(new UploadResponse(requestlist,
				item));

	}

	/**
	 * Result 1 is treated as failure: the dialog is closed and the button re-enabled. Otherwise
	 * the local paths are mapped to their uploaded URLs in resultMap.
	 */
	private class UploadResponse extends UpLoadShareManager.Response {
		FlysItem item;

		public UploadResponse(ArrayList<String> requestList, FlysItem item) {
			super(requestList);
			this.item = item;
		}

		@Override
		public void onResponse(int result, HashMap<String, String> resultMap,
				List<String> requestlist) {
			super.onResponse(result, resultMap, requestlist);
			if (result == 1) {
				KakaLog.logDebug("uploadResponse111 fail");
				dismissProgressDialog();
				enAbleFlyButton();
				Utils.makeToast(getResources().getString(R.string.fly_butterfly_literal_fly_failed));
			} else {
				KakaLog.logDebug("uploadResponse111 success");
				String picUrl = resultMap.get(requestList.get(0));
				String diyUrl = resultMap.get(requestList.get(1));

				item.setButterflyUrl(diyUrl);
				item.setImageUrl(picUrl);
				// Local paths are kept on the item so onFlySuccess can build the share image from
				// the files.
				item.setButterFlyPath(requestList.get(1));
				item.setPicPath(requestList.get(0));

				handleGenPrivate(item);
			}
		}

	}

	/**
	 * Also called by AutoLoginHandler to send the same item again after a new session.
	 */
	private void handleGenPrivate(FlysItem items) {
		KakaApiProcesser.getInstance().flyFlys(items,
				new GenPrivateResponse(items));

	}

	/**
	 * Handles the server's fly reply; a success goes on to sharing, an invalid session to
	 * auto-login, and anything else to an error toast.
	 */
	private class GenPrivateResponse implements AsyncDataListener {
		FlysItem flyItem;

		public GenPrivateResponse(FlysItem flyItem) {
			super();
			this.flyItem = flyItem;
		}

		@Override
		public void onProgress(String res, int cur, int total) {

		}

		@Override
		public void onDataArrive(ApiResult response) {
			// Re-enabled on any reply; the progress dialog may stay open because sharing or
			// auto-login follows.
			enAbleFlyButton();
			if (response.isSuccess()) {
				KakaLog.logDebug("gen private:"
						+ new String(response.bytedata));
				CodeApiResponse apiResponse = new CodeApiResponse();
				apiResponse.parseResult(new String(response.bytedata));
				if (!apiResponse.success) {
					boolean sidinvaild=false;
					List<String> ret = apiResponse.ret;
					// Any ret entry containing ERR_SID_INVALID sends the item to autoLogin and
					// keeps the dialog open until the retry ends.
					for (String s : ret) {
						if (s.contains("ERR_SID_INVALID")) {
							sidinvaild=true;
							break;
						}
					}
					if (sidinvaild) {
						autoLogin(flyItem, FlyButterFlysMainActivity.this.getApplicationContext());
						return;
					}
					dismissProgressDialog();
					Utils.makeToast(getString(R.string.fly_nav_setproterties_toast_flyservererror));
					return;
				}
				onFlySuccess(flyItem);
			} else {
				dismissProgressDialog();
				Utils.makeToast(getString(R.string.fly_nav_setproterties_toast_flyservererror));
			}
		}
	}

	private void enAbleFlyButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnFly.setEnabled(true);
			}
		});
	}

	private void disableFlyButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnFly.setEnabled(false);
			}
		});
	}

	private boolean needShareSina() {
		return check_sina.isChecked();
	}

	private boolean needShareWX() {
		// Both the checkbox and an installed client are needed.
		return check_wx_scene.isChecked() && isWXInstalled();
	}

	private boolean isWXInstalled() {
		IClientAuthShareProcesser wx = ProcesserFactory.getClientAuthProcesser(
				ShareConfig.TYPE_SHARE.WEIXING, this);
		return wx.isInstalled();
	}

	/**
	 * Builds a jigsaw image from the two local files and the description. Sina is tried first and
	 * chains to WX in its callbacks; WX alone is shared directly; if no box is checked it
	 * finishes. A null jigsaw path ends with a failure toast but still finishes.
	 */
	private void onFlySuccess(FlysItem flyItem) {
		ShareData data = new ShareData();
		data.content = getString(R.string.fly_share_content);
		String flyPath = flyItem.getButterFlyPath();
		String picPath = flyItem.getPicPath();
		String path = Utils.createFlyJigsaw(this, flyPath, picPath,
				flyItem.getButterflyDesc(), "");
		data.pic = path;
		data.butterFlyUrl = flyItem.getButterflyUrl();
		if (needShareSina()) {
			if (path == null) {
				dismissProgressDialog();
				onComplate();
				Utils.makeToast(R.string.share_fail);
			} else {
				// Same check as shareM.shareSina; with an invalid token it stores the pending data
				// itself and binds.
				if (!ShareHandler.isAccessTokenValid(ShareConfig.TYPE_SHARE.SINA,
						0, this)) {
					shareM.request_type = SinaShareManager.TYPE_SHARE_SINA;
					shareM.waitShareData = data;
					ShareHandler.bind(ShareConfig.TYPE_SHARE.SINA,
							0, FlyButterFlysMainActivity.this,
							null, null);
				} else {
					shareM.shareSina(data);
				}
			}
		} else if (needShareWX()) {
			if (path == null) {
				dismissProgressDialog();
				onComplate();
				Utils.makeToast(R.string.share_fail);
			} else {
				shareWX(data);
			}
		} else {
			onComplate();
		}
	}

	void onComplate() {
		// Returns current under KEY_PRO with RESULT_FLY_SUCESS and closes the screen.
		Intent intent = new Intent();
		intent.putExtra("KEY_PRO", current);
		setIntent(intent);
		setResult(RESULT_FLY_SUCESS, intent);
		finish();
	}

	/**
	 * 
	 * 拿到设置的开始时间
	 * 
	 * @return
	 */
	private String getStartTime() {
		// A null start means "now", formatted with the server format string.
		if (current.startTime == null) {
			SimpleDateFormat format = new SimpleDateFormat(
					getString(R.string.fly_nav_setproterties_t_format_server));
			Calendar calendar = Calendar.getInstance(Locale.CHINA);
			Date d = calendar.getTime();
			return format.format(d);
		}
		return current.startTime;
	}

	private Date getCurrentDate() {
		Date d;
		// Gives the parsed start time, or now when none is set; a start string that does not parse
		// yields null.
		if (current.startTime == null) {
			Calendar calendar = Calendar.getInstance(Locale.CHINA);
			d = calendar.getTime();
			return d;

		} else {
			SimpleDateFormat format = new SimpleDateFormat(
					getString(R.string.fly_nav_setproterties_t_format_server));
			try {
				d = format.parse(current.startTime);
				return d;
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}

		}

	}

	/**
	 * 拿到设置的结束时间
	 * 
	 * @return
	 */
	private String getEndTime() {

		// A null end defaults to start plus 7 days; e.g. a start of 28 December becomes 4 January,
		// because Calendar.add carries over months and years.
		if (current.endTime == null) {
			SimpleDateFormat format = new SimpleDateFormat(
					getString(R.string.fly_nav_setproterties_t_format_server));
			Date d = getCurrentDate();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(d);
			calendar.add(Calendar.DAY_OF_YEAR, 7);
			return format.format(calendar.getTime());
		}
		return current.endTime;
	}

	/**
	 * 拿到蝴蝶的描述
	 * 
	 * @return
	 */
	private String getButterflyDesc() {
		return edit.getText().toString();
	}

	/**
	 * 拿到蝴蝶的名字
	 * 
	 * @return
	 */
	private String getButterflyName() {
		// With no name set, it uses the logged-in user name followed by the name format string.
		return StringUtils.isEmpty(current.butterflyName) ? Login.getInstance(
				KakaApplication.getContext()).getUserName()
				+ getResources()
						.getString(
								R.string.fly_butterfly_literal_butterfly_name_format)
				: current.butterflyName;
	}

	/**
	 * 拿到蝴蝶的半径
	 * 
	 * @return
	 */
	private String getRadius() {
		// Boundless butterflies send "-1"; otherwise the radius, e.g. 500 gives "500".
		return String.valueOf((current.boundlessness) ? (-1) : current.radius);
	}

	/**
	 * 拿到微博用户名
	 * 
	 * @return
	 */
	private String getUserWeibo() {
		return leaveSina.getScreenName();
	}

	/**
	 * 拿到蝴蝶的总量
	 * 
	 * @return
	 */
	private String getButterFlyTotal() {
		return String.valueOf(current.butterflyTotal);
	}

	void btnSetProperties() {
		TBS.Page
				.buttonClicked("page_fanghudie_shezhi");
		// Sends current and config; the screen's KAKA_PRO result replaces current in
		// onActivityResult.
		Intent intent = new Intent();
		intent.setClass(this, FlyButterProperties.class);
		intent.putExtra("KEY_PRO", current);
		intent.putExtra("KEY_CONFIG", config);
		startActivityForResult(intent, REQUEST_PROPERTIES);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PROPERTIES) {
			// A missing intent or KEY_PRO extra keeps the old properties.
			if (data != null) {
				Object obj = data.getSerializableExtra("KEY_PRO");
				if (obj != null) {
					current = (FlyButterProperties.Properties) obj;
					updateProperties(linear_properties);
				}
			}
		} else if (requestCode == REQUEST_LOGIN) {
			stateOnLogin = false;
			// Any positive result code counts as a successful login and shows a toast.
			if (resultCode > 0) {
				Utils.makeToast(getResources().getString(
						R.string.fly_butterfly_literal_login_success));
			}
		} else {
			// Every other request code is taken as a picker or camera result.
			TaoLog.Logd("_share", "flyButterfly.onActivityResult(...)");
			switch (resultCode) {
			case RESULT_OK:
				TaoLog.Logd("_share",
						"flyButterflyMainActivity.onActivityResult(...):RESULT_OK");
				// Any picture already in the selector is removed before the new one is loaded.
				if(selector.isSelectPicture()){
					selector.removePicture();
				}
				switch (requestCode) {
				
				// Gallery picks return their path in the intent; for other codes mCurMediaSrc
				// keeps the camera target set in onActionEvent.
				case 10010: {
					String imgPath = Utils
							.getImagePathFromActivityResultIntent(this, data);
					if (!TextUtils.isEmpty(imgPath)) {
						mMediaPicker.mCurMediaSrc = null;
						mMediaPicker.mCurMediaSrc = imgPath;
					}
				}
					break;
				}
				TaoLog.Logd("_share", "curr img path: "
						+ mMediaPicker.mCurMediaSrc);
				// Cropping runs off the UI thread to a 400x400 JPEG at quality 85, and the new
				// path is posted back through handler to the selector.
				new Thread(new Runnable() {
					@Override
					public void run() {

						final String newSrcPath = mMediaProv.getChopped2(
								mMediaPicker.mCurMediaSrc, Bitmap.CompressFormat.JPEG,
								400,
								400, true,
								85);
						handler.post(new Runnable() {
							@Override
							public void run() {
								selector.setPicture(newSrcPath);
								checkEditState();
							}
						});
					}
				}, "chopimg_thread").start();
				break;
			case RESULT_CANCELED:
				TaoLog.Logd("_share", "back from cam cancelled by user");
				// Cancelling drops the target path, so the next pick starts clean.
				mMediaPicker.mCurMediaSrc = null;
				break;
			}
		}
	}

	/**
	 * Fills the summary line. Radii of 1000 or more use the second region format with a converted
	 * value; e.g. 500 shows with the first format as "500", while 1500 goes through converRadiis.
	 * Unset times show the default texts.
	 */
	private void updateProperties(TextView properties) {
		if (current != null) {
			String flysNumber = String.valueOf(current.butterflyTotal);
			String regions = null;
			int radius = current.radius;
			int regionStringFormatId = R.string.fly_nav_setproterties_region;
			regions = String.valueOf(radius);
			if (radius >= 1000) {
				regionStringFormatId = R.string.fly_nav_setproterties_region_1;
				//转化半径值
				regions = Utils.converRadiis(regions);
			}
			regions = String.format(getString(regionStringFormatId), regions);
			
			String startText = getString(R.string.fly_nav_setproterties_t_start_default);
			if(current.startTime!=null){
				startText=Utils.convertServerToClientDate(current.startTime, this);
				startText=startText+getResources().getString(R.string.fly_butterfly_literal_start);
			}
			String endText = getString(R.string.fly_nav_setproterties_t_end_default);
			if(current.endTime!=null){
				endText=Utils.convertServerToClientDate(current.endTime, this);
			}
			
			String txtProperties=getResources().getString(R.string.fly_txt_properties);
			// The format string takes count, region, start and end in this order.
			String txt=String.format(txtProperties, flysNumber,regions,startText,endText);
			properties.setText(txt);			
		}
	}

	/********************* 登录相关 start ************************/
	private void startLoginActivity(Context context, FlysItem items) {
		Intent intent = new Intent(context, LoginActivity.class);
		// The result comes back as REQUEST_LOGIN, which clears stateOnLogin.
		startActivityForResult(intent, REQUEST_LOGIN);

	}

	/**
	 * 自动登录，这个属于异常情况
	 * 
	 * @param items
	 */
	private void autoLogin(FlysItem items, Context context) {
		// The stored SID is cleared before auto-login, so the retry uses a new session.
		Handler autoLoginHandler = new AutoLoginHandler(items, context);
		Login.getInstance(context).cleanSID();
		Login.getInstance(context).autologin(
				12, autoLoginHandler);
	}

	/**
	 * what 1 sends the same item again through handleGenPrivate; any other message opens the login
	 * screen.
	 */
	class AutoLoginHandler extends Handler {

		FlysItem result;
		Context context;

		public AutoLoginHandler(FlysItem result, Context context) {
			this.result = result;
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				handleGenPrivate(result);
			} else {
				startLoginActivity(context, result);
			}
		}

	}

	/** ******************* 登录相关 end **************************/
	@Override
	public void onStateChanged(int state) {
		// State 0 looks up and shows the Weibo name; any other state clears it.
		if (state == 0) {
			TBS.Page
					.buttonClicked("page_fanghudie_lianxi");
			shareM.requestSinaWeiBoScreenName();
		} else {
			updateLeaveSina(null);
		}
	}

	/********* class *************/
	private static class ShareData {
		/**
		 * content is the share text, pic the local jigsaw path, and butterFlyUrl the uploaded DIY
		 * image URL.
		 */
		public String content;
		public String pic;
		public String butterFlyUrl;

		public String getShareWXContent() {
			// Joins content, content again and the URL, with Utils.getSplit between each part.
			StringBuilder sb = new StringBuilder();
			sb.append(content);
			sb.append(Utils.getSplit());
			sb.append(content);
			sb.append(Utils.getSplit());
			sb.append(butterFlyUrl);
			return sb.toString();
		}
	}

	@Override
	public void onDismiss() {
		dismissMask();
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open picker sheet first, and only leaves the screen when none is showing.
		if(mMediaPicker.isShow()){
			mMediaPicker.dismissSheet();
		}
		else{
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public String getNickName(String url) {
		return url;
	}

	public boolean dispatchTouchEvent(MotionEvent event) {
		// Hides the keyboard for any touch outside the edit box's bounds, then always passes the
		// event on.
		final Rect rect = new Rect();
		final int x = (int) event.getRawX();
		final int y = (int) event.getRawY();
		int[] location = new int[2];
		edit.getLocationInWindow(location);
		rect.left = location[0];
		rect.top = location[1];
		rect.right = rect.left + edit.getMeasuredWidth();
		rect.bottom = rect.top + edit.getMeasuredHeight();
		if (!rect.contains(x, y)) {
			disapearInput();
		}
		return super.dispatchTouchEvent(event);
	}
	
	public void disapearInput() {
		mImm.hideSoftInputFromWindow(edit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Set once a WX share is launched; onPause then finishes the fly as done.
	 */
	boolean isShareWX = false;

	/************************ wei xin*******************************/
	private void shareWX(ShareData data) {
		isShareWX = true;
		ShareConfig.TYPE_SHARE type = ShareConfig.TYPE_SHARE.WXSCENE_TIME_LINE;
		IClientAuthShareProcesser weiXinShareProcesser = ProcesserFactory.getClientAuthProcesser(type, this);
		// Only the image path is sent; the dialog is closed right after the hand-off.
		weiXinShareProcesser.sharePic(data.pic);
		dismissProgressDialog();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// When the WX client takes focus this pause triggers onComplate, so the screen returns its
		// result without waiting for the share.
		if(isShareWX)  onComplate();
	}
}
