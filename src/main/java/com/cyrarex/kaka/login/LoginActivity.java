/*
 * Drives the interactive login screen. A button click validates the fields, then run performs a
 * two-step network login on the thread page and posts the LoginInfo result through handler to
 * handleMessage. On success the session fields are stored in Login, the server clock is synced, an
 * SSO token is shared, and loginOkFinish syncs the member record before finishing with a result
 * code. When the server demands a check code, handleMessage reveals the check-code box and queues
 * ChangeCheckCode, whose decoded bitmap comes back as MSG_CHANGEIMAGE. The username, password and
 * checkCode fields carry the click's input to the background login.
 */
package com.cyrarex.kaka.login;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.TaoApiRequest;
import android.taobao.imagebinder.ImageBinder;
import android.taobao.threadpool2.ThreadPage;
import android.taobao.util.Base64;
import android.taobao.util.NetWork;
import android.taobao.util.PhoneInfo;
import android.taobao.util.SafeHandler;
import android.taobao.util.StringUtils;
import android.taobao.util.TaoLog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrarex.kaka.AppLifecycle;
import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.KakaLoadActivity;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.RegisterActivity;
import com.cyrarex.kaka.privilege.Member;
import com.cyrarex.kaka.ssologin.KakaSSOLoginInfo;
import com.cyrarex.kaka.ssologin.KakaSSOShareTask;
import com.cyrarex.kaka.util.Utils;
import com.taobao.statistic.TBS;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Desc: 登录界面
 * </p>
 * 
 */
public class LoginActivity extends KakaLoadActivity implements Runnable,
		Handler.Callback {
	public final static String USERAGENTSTR = "anclient";
	public final static String LOGIN_SF_FILE_NAME = "LoginInfoSharedPreferences";
	/**
	 * These are static, so they outlive the activity instance; the click handler writes them on
	 * the UI thread and run reads them on a worker thread.
	 */
	private static String username = null, password = null;
	private EditText usernameET, passwordET;
	/**
	 * Message codes handled in handleMessage: MSG_LOGINFINISH carries a LoginInfo or null, and
	 * MSG_CHANGEIMAGE carries a Bitmap or null.
	 */
	public final static int MSG_LOGINFINISH = 0, MSG_CHANGEIMAGE = 2;
	public static final int SSO_LOGINRET = 100;
	public static final String SSO_LOGINRET_KEY = "login_ret_key";
	private ImageBinder mImageBinder;
	private Handler handler;
	/**
	 * Bitmap now shown in the check-code view; it is replaced and recycled in MSG_CHANGEIMAGE and
	 * recycled again in onDestroy.
	 */
	private Bitmap checkcode_bitmap = null;
	/**
	 * Id of the current check code, sent back with the typed code; it is set only when a response
	 * carries both a check-code URL and an id.
	 */
	private String checkCodeId = null;
	private String checkCodeUrl = null;
	/**
	 * Typed check code, read only while the check-code box is visible; otherwise it keeps its
	 * previous value, which is null until the first read.
	 */
	private String checkCode = null;
	private ThreadPage threadpage;
	private View mAuthCodeContainer;
	private ImageView mAuthCodeImg;
	private EditText mEdtAuthCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// This single ThreadPage is shared by the login in run, the check-code fetches in
		// ChangeCheckCode, and the member sync in loginOkFinish.
		threadpage = new ThreadPage(1);
		threadpage.setSimulTask(2);
		// The activity is the callback, so every message sent to this handler is processed in
		// handleMessage.
		handler = new SafeHandler(this);

		usernameET = (EditText) findViewById(R.id.editText_login_username);
		passwordET = (EditText) findViewById(R.id.editText_login_password);
		mAuthCodeContainer = findViewById(R.id.authCodeContainer);
		mAuthCodeImg = (ImageView) findViewById(R.id.imgAuthCode);
		mEdtAuthCode = (EditText) findViewById(R.id.edtAuthCode);

		// Prefill the last stored user name and move focus to whichever field still needs typing.
		String userName = Login.getInstance(this).getUserName();
		if (StringUtils.isEmpty(userName)) {
			usernameET.requestFocus();
		} else {
			usernameET.setText(userName);
			passwordET.requestFocus();
		}
		// The check-code box starts hidden and appears only after a response asks for a code.
		showCheckCode(false);

		TextView tvRegister = (TextView) findViewById(R.id.tbRegister);
		tvRegister.setText(Html.fromHtml("<U>"
				+ getString(R.string.huoyan_login_reg) + "</U>"));
		tvRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						RegisterActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void run() {
		// Stays null without network or when the token step fails, which handleMessage reports as
		// a network error; the message is posted either way, so the progress dialog is dismissed
		// in every case.
		LoginInfo logininfo = null;
		if (NetWork.isNetworkAvailable(getApplicationContext())) {
			// 进行登录操作
			String imei= PhoneInfo.getImei(KakaApplication.getContext());
			String imsi=PhoneInfo.getImsi(KakaApplication.getContext());
			String imei2=  new String(Base64.encodeBase64(imei.getBytes()));
			String imsi2= new String(Base64.encodeBase64(imsi.getBytes()));

			
			logininfo = login(username, password, imei2,imsi2,
					checkCode,checkCodeId);
		}
		TaoLog.Logi("LoginActivity", "login finshed");
		Message msg = Message.obtain();
		msg.obj = logininfo;
		msg.what = MSG_LOGINFINISH;
		handler.sendMessage(msg);
	}

	@Override
	public boolean handleMessage(Message msg) {

		switch (msg.what) {
		case MSG_LOGINFINISH:
			// A null result means no network, a failed app-token step, or a ClassCastException in
			// login. A non-null result without a sid is a rejection from the server.
			LoginInfo logininfo = (LoginInfo) msg.obj;
			if (logininfo == null) {
				// 无网络或获取token失败
				dismissProgressDialog();
				Utils.makeToast(getResources().getString(R.string.net_error));
				break;
			}
			if (StringUtils.isEmpty(logininfo.sid)) {
				dismissProgressDialog();
				if(!StringUtils.isEmpty(logininfo.errinfo)){
					// && binds tighter than ||, so this branch runs when the server asked for a
					// code or when the check-code box is already showing, which lets each failed
					// attempt fetch a fresh image.
					if(logininfo.errCode!=null&&logininfo.errCode.equals("ERROR_NEED_CHECK_CODE")
							||(mAuthCodeContainer.getVisibility() == View.VISIBLE)){
						// This local shadows the field. It stays null unless the response carries
						// both a URL and an id, in which case the box is hidden again, but
						// ChangeCheckCode is queued with it in both cases.
						String checkCodeUrl = null;
						if(logininfo.checkCodeUrl!=null&&logininfo.checkCodeId!=null){
							checkCodeId = logininfo.checkCodeId;
							checkCodeUrl =logininfo.checkCodeUrl;
							showCheckCode(true);
						}else{
							showCheckCode(false);
						}
						if(NetWork.isNetworkAvailable(this)){
							threadpage.execute(new ChangeCheckCode(checkCodeUrl), 1);
						}else{
							// Without network no image is fetched, and the toast below shows the
							// network error instead of the server's message.
							logininfo.errinfo=getResources().getString(R.string.net_error);
						}
					}
					Utils.makeToast(logininfo.errinfo);
				}else{
					Utils.makeToast(logininfo.errinfo);
				}
			} else {
				// Persist every session field first, because the steps that follow read the nick
				// and user name back from Login.
				Login.getInstance(getApplicationContext()).setSid(logininfo.sid);
				Login.getInstance(getApplicationContext()).setTopsession(
						logininfo.topsession);
				Login.getInstance(getApplicationContext()).setEcode(
						logininfo.ecode);
				Login.getInstance(getApplicationContext()).setUserId(
						logininfo.userid);
				Login.getInstance(getApplicationContext()).setUserName(
						logininfo.username);			
				Login.getInstance(getApplicationContext()).setToken(
						logininfo.token);
				Login.getInstance(getApplicationContext()).setNick(
						logininfo.nick);
				String usernick = Login.getInstance(KakaApplication.getContext()).getNick();	
				TaoLog.Logd("pp_login", "usernick: "+usernick);
				TBS.updateUserAccount(usernick);
				String serverTime = logininfo.time;
				try {
					// Server time arrives in seconds, so "120" becomes 120000 ms. A null or
					// non-numeric value throws and is ignored, and updateTimeInfo is not called.
					long temp = Long.parseLong(serverTime) * 1000L;
					KakaApplication.updateTimeInfo(temp);
				} catch (Exception e) {
				}
				ssoShare(logininfo);
				AppLifecycle.getInstance().mHandler.sendEmptyMessage(1);
				loginOkFinish();
			}
			break;
		case MSG_CHANGEIMAGE:
			// Hold the old bitmap so it is recycled only after the view has switched to the new
			// image or the error drawable; recycling it first would leave the view drawing a
			// recycled bitmap.
			Bitmap bitmap = checkcode_bitmap;
			if(msg.obj!=null){
				checkcode_bitmap=(Bitmap) msg.obj;
			}else{
				checkcode_bitmap=null;
			}
			if (checkcode_bitmap ==null) {
				mAuthCodeImg.setImageResource(R.drawable.checkcodeerr);
			} else {
				mAuthCodeImg.setImageBitmap(checkcode_bitmap);
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			break;
		}
		return false;
	}

	private void showCheckCode(boolean isshow){
		if(isshow){
			mAuthCodeContainer.setVisibility(View.VISIBLE);
		}else{
			mAuthCodeContainer.setVisibility(View.GONE);
		}

	}
	
	public void buttonLoginOnClickListener(View theView) {
		if(!NetWork.isNetworkAvailable(this)){
			Toast t = Toast.makeText(this, R.string.cm_label_no_network, Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);	
			t.show();
		}else{			
			Log.d("Login:", "Login button clicked");
			// The user name is trimmed, but the password is taken exactly as typed, so leading or
			// trailing spaces are sent.
			username = usernameET.getText().toString().trim();
			password = passwordET.getText().toString();
			if (mAuthCodeContainer.getVisibility() == View.VISIBLE) {
				checkCode = mEdtAuthCode.getText().toString();
			}
			// Empty fields stop here with a warning; only a complete form shows the progress
			// dialog and queues run.
			if (username == null || username.length() == 0 || password == null
					|| password.length() == 0) {
				Toast.makeText(this,
						getString(R.string.login_username_password_warning),
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				showProgressDialog();
				threadpage.execute(this, 1);
			}
		}
	}

	@Override
	protected void onDestroy() {
		dismissProgressDialog();
		// The isRecycled guard keeps the bitmap from being recycled a second time.
		if (checkcode_bitmap != null && !checkcode_bitmap.isRecycled()) {
			checkcode_bitmap.recycle();
		}
		super.onDestroy();
	}

	public void buttonBackOnClickListener(View theView) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public void buttonLoginExit(View theView) {
	}

	private void loginOkFinish() {
		// Runs on the thread page rather than the UI thread. Result 1 means the account was
		// unchanged or the member sync succeeded; 2 means a needed sync failed.
		threadpage.execute(new Runnable() {

			@Override
			public void run() {
				String userName = Login.getInstance(LoginActivity.this)
						.getUserName();
                TBS.userRegister(userName);
				// A different account from the one Member holds triggers syncMemSearch; the same
				// account finishes at once with result 1.
				if (!userName
						.equals(Member.getInstance(LoginActivity.this).account)) {
					boolean success = Member.getInstance(LoginActivity.this)
							.syncMemSearch(userName);
					setResult(success ? 1 : 2);
					finish();
				}else {
					setResult(1);
					finish();
				}
			}
		}, 2);
	}

	/**
	 * Two-step login: first fetch an app token and RSA public key for this user, then send the
	 * credentials with them. Returns null when the token step yields no token or key, or when a
	 * response has the wrong type.
	 */
	public LoginInfo login(String username, String password,String imei , String imsi, String checkcode,String checkcodeid) {
		LoginInfo info = null;
		try {
			String serviceTime = KakaApplication.getServerTimeString();   //从本地数据得到(不依赖网络)
			ApiProperty prop = new ApiProperty();
			prop.setPriority(1);
			AppKeyConnectorHelper AppKeyCH=new AppKeyConnectorHelper(username,serviceTime);
			AppKeyConnectorHelper.AppTokenInfo apptoken = 
				(AppKeyConnectorHelper.AppTokenInfo)ApiRequestMgr.getInstance().syncConnect(AppKeyCH, prop);
			if (apptoken != null && apptoken.token!=null && apptoken.pubkey!=null) {
				TaoLog.Logi("LoginActivity", "getapptoken success");
				LoginConnectorHelper LoginCH = new LoginConnectorHelper(apptoken.pubkey, username,
						password,imei, imsi,serviceTime,checkcode,checkcodeid, apptoken.token);
				info = (LoginInfo)ApiRequestMgr.getInstance().syncConnect(LoginCH, prop);
				// A non-null result is forced here so that the caller reads a missing sid as a
				// rejected login rather than a network failure.
				if (info == null) {
					info = new LoginInfo();
				}
				info.username = username;
			}

		} catch (ClassCastException e) {
			TaoLog.Logi("Login Error:", e.getMessage());
			info = null;
		}
		return info;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void ssoShare(LoginInfo loginInfo) {
		// Sharing needs a non-empty ssoToken, which the login request asks for through
		// needSSOToken.
		if (loginInfo != null && !TextUtils.isEmpty(loginInfo.ssotoken)) {
			KakaSSOLoginInfo li = new KakaSSOLoginInfo();
			li.mUserName = loginInfo.username;
			li.mSsoToken = loginInfo.ssotoken;

			if (li != null) {
				// Above API level 11 the task goes to the shared thread-pool executor so it can
				// run alongside other AsyncTasks; lower levels use plain execute.
				if (android.os.Build.VERSION.SDK_INT > 11) {
					new KakaSSOShareTask(li, this).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
				} else {
					new KakaSSOShareTask(li, this).execute(new String[] {});
				}
			}
		} else {
			TaoLog.Logd("PP - ssoLogin", "logininfo is null or ssotoken null");
		}
	}
	
	/*getapptoken by rest api, not used*/
	private AppKeyConnectorHelper.AppTokenInfo getAppTokenInfo(String username,String time) {
		AppKeyConnectorHelper.AppTokenInfo appTokenInfo = null;
		TaoApiRequest request = new TaoApiRequest();
		request.addParams("api", getString(R.string.str_kaka_api_GetAppToken));
		request.addParams("v", "v2");
	
		String imei= PhoneInfo.getImei(KakaApplication.getContext());
		String imsi=PhoneInfo.getImsi(KakaApplication.getContext());
		String imei2=  new String(Base64.encodeBase64(imei.getBytes()));
		String imsi2= new String(Base64.encodeBase64(imsi.getBytes()));
		request.addParams("imei", imei2);
		request.addParams("imsi", imsi2);
		
		String api = request
				.generalRequestUrl("http://api.mobile.example/rest/api3.do?");
		ApiResult result = ApiRequestMgr.getInstance().syncConnect(api);
		String respStr = null;
		if (result.isSuccess()) {
			try {
				respStr = new String(result.bytedata, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				appTokenInfo = null;
			}
			ApiResponse resp = new ApiResponse().parseResult(respStr);
			JSONObject jo = resp.data;
			if (jo != null) {
				try {
					if (jo.has("token")) {
						appTokenInfo.token = jo.getString("token");
					}
					if (jo.has("pubKey")) {
						appTokenInfo.pubkey = jo.getString("pubKey");
					}					
				} catch (JSONException e) {
					e.printStackTrace();
					appTokenInfo = null;
				}
			}
		}
		return appTokenInfo;
	}
	
    /*get service time by rest api*/
	private String  getServiceTime(){
		String serviceTime = null;
		TaoApiRequest request = new TaoApiRequest();
		request.addParams("api", getString(R.string.str_kaka_api_GetServiceTime));
		request.addParams("v", "*");
	
		String imei= PhoneInfo.getImei(KakaApplication.getContext());
		String imsi=PhoneInfo.getImsi(KakaApplication.getContext());
		String imei2=  new String(Base64.encodeBase64(imei.getBytes()));
		String imsi2= new String(Base64.encodeBase64(imsi.getBytes()));
		request.addParams("imei", imei2);
		request.addParams("imsi", imsi2);
		
		String api = request
				.generalRequestUrl("http://api.mobile.example/rest/api3.do?");
		ApiResult result = ApiRequestMgr.getInstance().syncConnect(api);
		String respStr = null;
		if (result.isSuccess()) {
			try {
				respStr = new String(result.bytedata, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ApiResponse resp = new ApiResponse().parseResult(respStr);
			JSONObject jo = resp.data;
			if (jo != null) {
				if (jo.has("t")) {
					try {
						serviceTime = jo.getString("t");
					} catch (JSONException e) {
						e.printStackTrace();
						serviceTime = null;
					}
				}
			}
		} 	
		// Any network or parse failure leaves serviceTime null, and the locally kept server time
		// string is used instead.
		if (serviceTime == null) {
			serviceTime = KakaApplication.getServerTimeString();
		}
		return serviceTime;
	}
    
 
	class ChangeCheckCode implements Runnable {
		String imageurl = null;

		public ChangeCheckCode(String url) {
			imageurl = url;
		}

		@Override
		public void run() {
			ApiProperty prop = new ApiProperty();
			prop.setPriority(1);
			byte[] imageData = (byte[]) ApiRequestMgr.getInstance()
					.syncConnect(new LoginCheckcodeConnHelper(imageurl), prop);
			Bitmap bitmap = null;
			if (imageData != null && imageData.length > 0) {
				// 修改图片颜色配置
				android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
				// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, which halves the
				// decoded image's memory.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeByteArray(imageData, 0,
						imageData.length, options);
			}
			Message msg = handler.obtainMessage();
			msg.what = MSG_CHANGEIMAGE;
			msg.obj = bitmap;
			handler.sendMessage(msg);
		}

	}

}
