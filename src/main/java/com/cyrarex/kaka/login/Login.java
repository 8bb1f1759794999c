/*
 * Keeps the app's login session in one static instance. The session id, top session, auto-login
 * token, user id and error code are kept in a private SharedPreferences file, each encrypted with
 * DESede using the device IMSI bytes as key and then Base64-encoded; nick and user name are stored
 * as plain text. When no sid is stored, login() and autologin() register the caller's Handler
 * under an index and start a background task that replays the saved token against the auto-login
 * API. Results come back as Messages to a main-looper handler, and handleMessage relays them to
 * every registered Handler and clears the in-progress flag. syncAutoLogin does the same exchange
 * on the calling thread, and userLoginCB and setWeedOut feed outside results into the same
 * listener pool.
 */
package com.cyrarex.kaka.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.threadpool2.SingleTask;
import android.taobao.util.Base64;
import android.taobao.util.DESede;
import android.taobao.util.NetWork;
import android.taobao.util.PhoneInfo;
import android.taobao.util.SafeHandler;
import android.taobao.util.StringUtils;
import android.taobao.util.TaoLog;

import com.cyrarex.kaka.KakaApplication;
import com.taobao.statistic.TBS;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Implements Runnable so that login() can hand itself to a SingleTask, and Handler.Callback so
 * that the main-looper handler built in the constructor delivers posted results to handleMessage.
 */
public class Login implements Runnable, Handler.Callback {
	public static final String SID="sid";
	public static final String USERINFO="userinfo";
	public static final String AUTO_CHECK="auto_check";
	public static final String ECODE="ecode";
	/**
	 * Used as Message.what both on the internal handler and towards listeners; NOTIFY_LOGINCANCEL
	 * has the same value, -1, as AUTO_LOGIN_TOKENERR below.
	 */
	public static final int NOTIFY_LOGINFAILED = 0;
	public static final int NOTIFY_LOGINSUCESS = 1;
	public static final int NOTIFY_WEEDOUT = 2;
	public static final int NOTIFY_LOGINCANCEL = -1;
	public static final int NOTIFY_USERLOGIN=100;
	public static final int NOTIFY_WRITESID=101;
	/**
	 * Result codes of autoLogin(). AUTO_LOGIN_TIMEOUT is also posted as a Message.what, which
	 * handleMessage turns into NOTIFY_USERLOGIN, and syncAutoLogin returns these codes as text.
	 */
	private final int AUTO_LOGIN_TOKENERR = -1;
	private final int AUTO_LOGIN_TIMEOUT = -2;
	private final int AUTO_LOGIN_SUCCESS = 1;
	private final int AUTO_LOGIN_NOTOKEN = -3;
	/**
	 * Preferences key of the stored auto-login token; its presence alone makes isAutoLogin() true.
	 */
	public static final String AUTO_LOGIN_STR="auto_login";
	
	public static final String TOPSESSION = "topSession";
	public static final String USERNAME = "username";
	public static final String HANDLER_LOGIN = "handler_login";
	private Context context;
	/**
	 * Listener Handlers keyed by caller index. A second put with the same index replaces the
	 * earlier Handler. Entries stay until deleteLoadedListener removes them, so they also hear
	 * every later result.
	 */
	Hashtable<Integer, Handler> handerPool;
	private String sid;
	private Handler handler;
	private static Login login;
	/**
	 * When false, a NOTIFY_USERLOGIN or NOTIFY_LOGINCANCEL message ends in NOTIFY_LOGINFAILED
	 * instead of calling userLogin().
	 */
	private boolean userLogin=true;
	/**
	 * Set by closeLogin() in login() and cleared when a result handler or destroy() calls
	 * openLogin(); while it is set, login() and autologin() only queue the caller's Handler and
	 * return null.
	 */
	private boolean loging=false;
	private SharedPreferences storage;
	private String topsession;
	private Context maincontext;
	private String token;
	/**
	 * Sent as the "service" parameter of the auto-login request; syncAutoLogin sets it to "1" for
	 * search callers and puts it back to "0" when that call fails.
	 */
	private String isFromSearce="0";
	
	/**
	 * Messages posted through the SafeHandler on the main looper are handled on the main thread,
	 * whichever thread posted them.
	 */
	protected Login(Context context){
		storage=context.getSharedPreferences(USERINFO, Context.MODE_PRIVATE);
		TaoLog.Logd("Login", "new login handle ");
		handler = new SafeHandler(android.os.Looper.getMainLooper(),this);
		this.context=context;
		handerPool = new Hashtable<Integer, Handler>();
	}
	/**
	 * Builds the instance from the application context, or from KakaApplication's context when
	 * null is passed. It clears any stored sid and ecode at that point, so each process starts
	 * without a sid.
	 */
	public static synchronized Login getInstance(Context context){
		if(login==null){
			if (context==null){
				login = new Login(KakaApplication.getContext());
			} else {
				login = new Login(context.getApplicationContext());
			}
			if (login!=null){
				login.cleanSID();
			}
		}
		return login;
	}
	/**
	 * 重置正在登录标志
	 */
	public void destroy(){
		TaoLog.Logd("Login", "Login destroy open login"+login);
		this.openLogin();
	}
	/**
	 * 清理sid
	 */
	public void cleanSID(){
		SharedPreferences.Editor editor=storage.edit();
		editor.remove(SID);
		editor.commit();
		this.sid=null;
		cleanEcode();
		TaoLog.Logi("Login","CleanSID");
		// Resets the account reported to the statistics library.
		TBS.updateUserAccount("");
	}
	/**
	 * 同步自动登录
	 * @return 成功时返回sid，失败时返回错误码字符串，正在登录时返回null
	 */
	synchronized public String syncAutoLogin(boolean isFormSearch) {
		String result = null;
		// With no stored token, both flags are reset and "-3" is returned without any request.
		if (!isAutoLogin()) {
			openLogin();
			openUserLogin();
			result = String.valueOf(AUTO_LOGIN_NOTOKEN);
		} else {
			if(isFormSearch){
				isFromSearce = "1";
			}
			if (loging) {
				result = null;
			} else {
				int res = autoLogin();
				if (res == AUTO_LOGIN_SUCCESS) {
					Message msg = Message.obtain();
					msg.what = NOTIFY_LOGINSUCESS;
					msg.obj = sid;
					// Posting NOTIFY_LOGINSUCESS lets handleMessage store the sid again, notify
					// every queued listener and clear loging.
					handler.sendMessage(msg);
					TaoLog.Logd("Login", " syncAutoLogin sid obtained:" + (sid != null));
					result = sid;
				} else {
					// A token error (-1) or a missing token (-3) re-enables user login; a timeout
					// (-2) leaves both flags unchanged, and "-2" is returned.
					if (res == AUTO_LOGIN_TOKENERR) {
						openLogin();
						openUserLogin();
					} else if (res == AUTO_LOGIN_NOTOKEN) {
						openLogin();
						openUserLogin();
					}
					isFromSearce = "0";
					result = String.valueOf(res);
				}
			}
		}
		return result;
	}
	
	/**
	 * 获取当前的sid,返回为null的时候后进入自动登录 
	 * @param index 传人handler的id   
	 * @param handler 登录结果 回调的handler
	 * @return 非null是登录成功，null 失败
	 */
	synchronized public String login(int index,Handler handler){
		TaoLog.Logv("Login", "login 1:"+loging);
		TaoLog.Logv("Login", "userlogin:"+userLogin);
		String loginsid=null;
		if(loging){
			// A login is already running, so the caller is only queued and will hear the outcome
			// from handleMessage.
			this.handerPool.put(new Integer(index), handler);
		}else{
			// A stored, decryptable sid is returned at once, and no listener is registered.
			loginsid=getSid();
			if(loginsid==null){
				
				this.handerPool.put(new Integer(index), handler);
				// Marks the login as running before run() is started, so concurrent callers queue
				// instead of starting another task.
				closeLogin();
		
				new SingleTask(this,1).start();
			}
		}
		return loginsid;
	}
	/**
	 * 获取当前的sid,返回为null且有自动登录token的时候进入自动登录 
	 * @param index 传人handler的id
	 * @param handler 登录结果 回调的handler
	 * @return 非null是登录成功，null 失败
	 */
	synchronized public String autologin(int index, Handler handler){
		TaoLog.Logv("Login", "login:"+loging);
		TaoLog.Logv("Login", "userlogin:"+userLogin);
		String loginsid=null;
		if(loging){
			this.handerPool.put(new Integer(index), handler);
		}else{
			loginsid=getSid();
			if(loginsid==null){
				// Hashtable rejects null values, so a null handler is skipped here.
				if(handler!=null)
					this.handerPool.put(new Integer(index), handler);
				// Unlike login(), this path never sets loging; without a stored token nothing
				// starts, and the caller just gets null.
				if(!this.isAutoLogin()){
					TaoLog.Logv("Login", "autologin return because noautologin");
				}else{
					TaoLog.Logd("Login","pp >>>>> start auto login");
					new SingleTask(new autologinrun(),1).start();
				}
					
			}
		}
		return loginsid;
	}
	
	/**
	 * Background body for autologin(). On success it posts NOTIFY_LOGINSUCESS with the new sid.
	 * Every other result, token error included, is posted as AUTO_LOGIN_TIMEOUT, which
	 * handleMessage turns into NOTIFY_USERLOGIN.
	 */
	public class autologinrun implements Runnable{

		@Override
		public void run() {
			TaoLog.Logv("Login", "login auto run ");
			int res=autoLogin();
			TaoLog.Logv("Login","login auto run ret"+res);
			if(res==AUTO_LOGIN_SUCCESS){
				Message msg=Message.obtain();
				msg.what=NOTIFY_LOGINSUCESS;
				msg.obj=sid;
				handler.sendMessage(msg);
			}else{
				handler.sendEmptyMessage(AUTO_LOGIN_TIMEOUT);
			}
		}
		
	}
	
	/**
	 * 是否需要自动登录
	 * @return
	 */
	public boolean isAutoLogin(){
		// Only checks that some token text is stored; it neither decrypts nor validates it.
		String token = storage.getString(AUTO_LOGIN_STR, null);
		return token!=null;
	}
	/**
	 * 获取sid
	 * @return
	 */
	public String getSid(){
		// Base64-decodes the stored sid and decrypts it with the IMSI-derived key; any exception
		// while decoding or decrypting yields null, which login() treats as having no sid.
		String sid=null;
		try{
		if(storage==null){
			storage=context.getSharedPreferences(USERINFO, Context.MODE_PRIVATE);
		}
		sid=storage.getString(SID, null);
		if(sid!=null){
			byte[] sidbyte = DESede.decryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(),Base64.decodeBase64(sid.getBytes("ISO-8859-1")));
			sid=new String(sidbyte,"ISO-8859-1");
		}
		}catch (Exception e){
			e.printStackTrace();
			sid = null;
		}
		return sid;
	}
	
	/**
	 * Reverse of getSid: DESede with the IMSI bytes as key, then Base64, kept as ISO-8859-1 text
	 * so each byte maps to one char. A null sid is written as null, which SharedPreferences treats
	 * as removing the key.
	 */
	public void setSid(String sid){
		if(sid!=null){
			try{
			byte[] sidbyte = DESede.encryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(),sid.getBytes("ISO-8859-1"));
			sid=new String(Base64.encodeBase64(sidbyte),"ISO-8859-1");
			}catch (Exception e){
		
			}
		}
		SharedPreferences.Editor editor=storage.edit();
		editor.putString(SID, sid);
		editor.commit();
	}
	
	/**
	 * Mirrors getSid for the top session; a missing or undecryptable value returns null.
	 */
	public String getTopsession(){
		String temp = storage.getString(TOPSESSION, null);
		String topsession = null;
		if (temp != null) {
            try {
            byte[] sessionbyte = DESede.decryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(),Base64.decodeBase64(temp.getBytes("ISO-8859-1")));

            topsession = new String(sessionbyte, "ISO-8859-1");
            } catch (Exception e) {

        }
        }
		return topsession;
	}
	
	public void setTopsession(String sid){
		if(sid!=null){
			try{
			byte[] sidbyte = DESede.encryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(),sid.getBytes("ISO-8859-1"));
			sid=new String(Base64.encodeBase64(sidbyte),"ISO-8859-1");
			}catch (Exception e){
				
			}
		}
		SharedPreferences.Editor editor=storage.edit();
		editor.putString(TOPSESSION, sid);
		
		editor.commit();
	}

	
	/**
	 * A missing nick reads as an empty string, never null; getUserName follows the same rule.
	 */
	public String getNick(){
		String nick= storage.getString("nick", null);
		if(nick==null)
			return "";
		return nick;
	}
	
	/**
	 * 获取用户名
	 * @return
	 */
	public String getUserName(){
		String username= storage.getString(USERNAME, null);
		if(username==null)
			return "";
		return username;
	}
	
	/**
	 * Returns the stored token still encrypted and Base64-encoded, or "" when there is none;
	 * autoLogin() decrypts it itself.
	 */
	public String getToken(){
		String token = storage.getString(AUTO_LOGIN_STR, null);
		if(token==null){
			token = "";
		}
		return token;
	}
	/**
	 * Encrypts the token like setSid; isAutoLogin() and autoLogin() later read this value.
	 */
	public void setToken(String token){
		try{
		byte[] tokenbyte = DESede.encryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(),token.getBytes("ISO-8859-1"));
		token=new String(Base64.encodeBase64(tokenbyte),"ISO-8859-1");
		}catch (Exception e){
		}
		SharedPreferences.Editor editor=storage.edit();
		editor.putString(AUTO_LOGIN_STR, token);
		editor.commit();
	}
	
	/**
	 * Any exception while decoding or decrypting returns null, so callers must handle null as well
	 * as text.
	 */
	public String getUserId(){
		String userId = storage.getString("userId", null);
		if (userId == null){
			userId = "";
		}
		String id = null;
		try {
			byte[] tokenbyte = DESede.decryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(),Base64.decodeBase64(userId.getBytes("ISO-8859-1")));
			id = new String(tokenbyte,"ISO-8859-1");
		} catch (Exception e){
		}
		return id;
	}
	public void setUserId(String userId){
		if(userId!=null){
			try{
			byte[] tokenbyte = DESede.encryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(),userId.getBytes("ISO-8859-1"));
			userId=new String(Base64.encodeBase64(tokenbyte),"ISO-8859-1");
			}catch (Exception e){
			}
		}
		SharedPreferences.Editor editor=storage.edit();
		editor.putString("userId", userId);
		editor.commit();
	}
	
	public void setUserName(String userName){
		SharedPreferences.Editor editor=storage.edit();
		editor.putString(USERNAME, userName);
		editor.commit();
	}
	
	public void setNick(String usernick){
		SharedPreferences.Editor editor=storage.edit();
		editor.putString("nick", usernick);
		editor.commit();
	}
	
	public void closeUserLogin(){
		TaoLog.Logd("Login", "login closeUserLogin");
		userLogin=false;
	}
	public void openUserLogin(){
		TaoLog.Logd("Login", "login openUserLogin");
		userLogin=true;
	}
	
	/**
	 * 自动登录
	 * @return
	 */
	private int autoLogin(){
		String token = storage.getString(AUTO_LOGIN_STR, null);
		String nick = storage.getString("nick", null);
		int result = AUTO_LOGIN_TIMEOUT;
		if(token == null){
			result = AUTO_LOGIN_NOTOKEN;
		}else{
			try {
				byte[] tokenbyte = DESede.decryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(),Base64.decodeBase64(getToken().getBytes("ISO-8859-1")));
				token = new String(tokenbyte,"ISO-8859-1");
				//auto login
				if(!NetWork.isNetworkAvailable(context)){
					return result;
				}
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("token", token);
				param.put("nick", nick);
				param.put("service", this.isFromSearce);
				
				ApiProperty property = new ApiProperty();
		        property.setPriority(1);
				
				HashMap<String, String> map = (HashMap<String, String>)ApiRequestMgr.getInstance().syncConnect(new AutoLoginConnectorHelper(param), property);
				// For example, a response with ret "FAIL" and errInfo "TIMEOUT" gives -2, so
				// nothing is stored and callers treat it as a timeout.
				result = getLoginFailRet(map);
				if (AUTO_LOGIN_SUCCESS == result) {
					sid = map.get("sid");
					String ecode = map.get("ecode");
					// A success without a sid is turned into -2, so this method does not report
					// success with a null sid.
					if (sid != null) {
						topsession = map.get(TOPSESSION);
						setSid(sid);
						setEcode(ecode);
						setTopsession(topsession);
					} else {
						result = AUTO_LOGIN_TIMEOUT;
						TaoLog.Loge("AutoLogin", "auto login success, but sid is null");
					}
				}
		} catch (Exception e) {
			result = AUTO_LOGIN_TOKENERR;
		}
	}
	return result;
}
	
	
	/**
	 * 自动登录
	 * @return
	 */
	public int autoLogin(String token, String inick){
		cleanSID();
		cleanEcode();
		String nick = inick;
		int result = AUTO_LOGIN_TIMEOUT;
		if(token == null){
			result = AUTO_LOGIN_NOTOKEN;
		} else {
			try {
				//auto login
				if(!NetWork.isNetworkAvailable(context)){
					return result;
				}
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("token", token);
				param.put("nick", nick);
				param.put("service", this.isFromSearce);
				String time = KakaApplication.getServerTimeString();
				ApiProperty property = new ApiProperty();
		        property.setPriority(1);
		        
		        
		        AppKeyConnectorHelper.AppTokenInfo apptoken = null;
		        AppKeyConnectorHelper AppKeyCH = new AppKeyConnectorHelper(nick,time);
				apptoken = (AppKeyConnectorHelper.AppTokenInfo) ApiRequestMgr.getInstance().syncConnect(AppKeyCH, property);
		        // topToken is added only when the app token came back with both its token and its
		        // pubkey; otherwise the request goes without it.
		        if (apptoken != null && apptoken.token != null && apptoken.pubkey != null){
		        	param.put("topToken", apptoken.token);
		        }
				HashMap<String, String> map = (HashMap<String, String>)ApiRequestMgr.getInstance().syncConnect(new AutoLoginConnectorHelper(param), property);
				result = getLoginFailRet(map);
				if (AUTO_LOGIN_SUCCESS == result) {
					sid = map.get("sid");
					String ecode = map.get("ecode");
					if (sid != null) {
						topsession = map.get(TOPSESSION);
						nick = map.get("nick");
						setNick(nick);
						setUserName(nick);
						String userid = map.get("userId");
						setUserId(userid);
						setSid(sid);
						setEcode(ecode);
						setTopsession(topsession);
					} else {
						result = AUTO_LOGIN_TIMEOUT;
						TaoLog.Loge("AutoLogin", "auto login success, but sid is null");
					}
				}
		} catch (Exception e) {
			result = AUTO_LOGIN_TOKENERR;
		}
	}
	return result;
}
	
	/**
	 * A null map or an unknown ret gives -2, and ret "SUCCESS" gives 1. Ret "FAIL" gives -1 unless
	 * errInfo is "TIMEOUT", which keeps -2. These literals equal AUTO_LOGIN_SUCCESS,
	 * AUTO_LOGIN_TOKENERR and AUTO_LOGIN_TIMEOUT.
	 */
	private int getLoginFailRet(HashMap<String, String> map) {
		int result = -2;
		if (map != null) {
			String ret = map.get("ret");
			String info = map.get("errInfo");
			if ("SUCCESS".equals(ret)) {
				result = 1;
			} else if ("FAIL".equals(ret)) {
				if (!"TIMEOUT".equals(info)) {
					result = -1;
				}
			}
		}
		return result;
	}
	
	private void userLogin(){
		TaoLog.Logv("Login", "login user login:");
	}
	/**
	 * 标记当前正在登录
	 */
	private void closeLogin(){
		loging=true;
	}
	/**
	 * 清除当前正在登录标志
	 */
	public void openLogin(){
		loging=false;
	}
	
	/**
	 * 给当前类添加一个登录完成的回调
	 */
	public void addLoadedListener(int index,Handler handler){
		// Reusing an index replaces the earlier handler; a null handler throws, since Hashtable
		// rejects null values.
		this.handerPool.put(new Integer(index), handler);
	}
	
	/**
	 * 消除回调对象
	 */
	public void deleteLoadedListener(int index){
		this.handerPool.remove(new Integer(index));
	}
	/**
	 * Task body started by login(). It maps each autoLogin() result to a message for
	 * handleMessage: success carries the sid, -1 becomes NOTIFY_LOGINCANCEL, -2 is posted as is,
	 * and -3 re-enables user login and posts NOTIFY_USERLOGIN.
	 */
	public void run() {
		int res=autoLogin();
		TaoLog.Logv("Login","login auto run2 ret"+res);
		if(res==AUTO_LOGIN_SUCCESS){
			Message msg=Message.obtain();
			msg.what=NOTIFY_LOGINSUCESS;
			msg.obj=sid;
			handler.sendMessage(msg);
		}else{
			if(res==AUTO_LOGIN_TOKENERR){
				handler.sendEmptyMessage(NOTIFY_LOGINCANCEL);
			}else if(res==AUTO_LOGIN_TIMEOUT){
				handler.sendEmptyMessage(AUTO_LOGIN_TIMEOUT);
			}else if(res==AUTO_LOGIN_NOTOKEN){
				this.openUserLogin();
				TaoLog.Logv("Login","login NOTIFY_USERLOGIN "+res);
				handler.sendEmptyMessage(NOTIFY_USERLOGIN);
			}
		}
	}
	/**
	 * Each branch that notifies listeners obtains a fresh Message per listener, because a single
	 * Message instance cannot be queued twice.
	 */
	public boolean handleMessage(Message msg) {
		TaoLog.Logv("Login", "login NOTIFY msg:"+msg.what);
		String sid;
		if(msg.what == NOTIFY_LOGINSUCESS){
	    	this.sid=(String) msg.obj;
	      Enumeration<Handler> emu=handerPool.elements();
	      while(emu.hasMoreElements()){
	    	Message m=Message.obtain();
			m.what=NOTIFY_LOGINSUCESS;
			m.obj=this.sid;
	        Handler hd=emu.nextElement();
	        if(hd!=null)
	        	hd.sendMessage(m);
	      }
	      // Stores the sid again in encrypted form, then reports the nick, or "-" when it is
	      // empty, to the statistics library.
	      this.setSid(this.sid);
	      String nick=this.getNick();
	      if(nick==null||nick.length()==0){
	    	  nick="-";
	      }
	      String userId = getUserId();
	      if (userId != null && userId.length() == 0){
	      }
	      TaoLog.Logd("pp_login", "Login - usernick: "+ nick);
	      TBS.updateUserAccount(nick);
	      TaoLog.Logv("Login", "NOTIFY_LOGINSUCESS open login:"+loging);
	      this.openLogin();
	      return false;
	    } else if(msg.what == NOTIFY_LOGINFAILED){
	      Enumeration<Handler> emu=handerPool.elements();
	      while(emu.hasMoreElements()){
	    	  Message m=Message.obtain();
				m.what=NOTIFY_LOGINFAILED;
				Handler hd=emu.nextElement();
				if(hd!=null)
					hd.sendMessage(m);
	      }
	      TaoLog.Logv("Login", "NOTIFY_LOGINFAILED open login:"+loging);
	      this.openLogin();
	      return false;
	    } else if(msg.what == NOTIFY_USERLOGIN){
	    	// With user login enabled, userLogin() is called and loging stays set until
	    	// userLoginCB or destroy clears it; otherwise the request becomes NOTIFY_LOGINFAILED.
	    	if(this.userLogin){
	    		userLogin();
	    	}else{
	    		handler.sendEmptyMessage(NOTIFY_LOGINFAILED);
	    		TaoLog.Logv("Login", "NOTIFY_USERLOGIN open login:"+loging);
	    		this.openLogin();
	    	}
	    } else if(msg.what == NOTIFY_WEEDOUT){
	    	// The sid is read before cleanSID() so that listeners receive the session being
	    	// dropped; the auto-login token is removed as well, so later calls cannot log in
	    	// without the user.
	    	sid = getSid();
	    	cleanSID();
	    	cleanAutoLogin();
	    	Enumeration<Handler> emu=handerPool.elements();
	    	 while(emu.hasMoreElements()){
	    	   Message m=Message.obtain();
	    	   m.what=NOTIFY_WEEDOUT;
               m.obj=sid;
	    	   Handler hd=emu.nextElement();
	    	   if(hd!=null)
	    		   hd.sendMessage(m);
	    	 }
	    	 TaoLog.Logv("Login", "NOTIFY_WEEDOUT open login:"+loging);
	    	 this.openLogin();
	    	 return false;
	    } else if(msg.what == AUTO_LOGIN_TIMEOUT){
	    	// A timeout, or any failure from autologinrun, falls back to NOTIFY_USERLOGIN.
	    	this.handler.sendEmptyMessage(NOTIFY_USERLOGIN);
	    } else if (msg.what == NOTIFY_LOGINCANCEL){
	    	//自动登录返回tokenError时清掉自动登录token
	    	SharedPreferences share = context.getSharedPreferences(USERINFO, Context.MODE_PRIVATE);
	    	SharedPreferences.Editor e = share.edit();
	    	e.remove(AUTO_LOGIN_STR);
	    	e.commit();
	    	// After the token is removed, this branch behaves like NOTIFY_USERLOGIN.
	    	if(this.userLogin){
	    		userLogin();
	    	} else {
	    		TaoLog.Logv("Login", "NOTIFY_WEEDOUT open login:" + loging);
	    		handler.sendEmptyMessage(NOTIFY_LOGINFAILED);
	    		this.openLogin();
	    	} 
		}
		return false;
	}
	/**
	 * Takes a result from outside the auto-login path. Codes 0 and -1 are relayed to every
	 * listener as empty messages. Code 1 keeps the sid in memory only, without setSid, and relays
	 * it. Each of these clears loging; other codes do nothing.
	 */
	public void userLoginCB(int code,String sid){
		if(code==NOTIFY_LOGINFAILED){
			Enumeration<Handler> emu=handerPool.elements();
			while(emu.hasMoreElements()){
				Handler hd=emu.nextElement();
				if(hd!=null)
					hd.sendEmptyMessage(NOTIFY_LOGINFAILED);
			}
			TaoLog.Logv("Login", "userLoginCB LOGINFAILED open login:"+loging);
			this.openLogin();
		}else if(code==NOTIFY_LOGINSUCESS){
			this.sid=sid;
			Enumeration<Handler> emu=handerPool.elements();
			while(emu.hasMoreElements()){
				Message m=Message.obtain();
				m.what=NOTIFY_LOGINSUCESS;
				m.obj=sid;
				Handler hd=emu.nextElement();
				if(hd!=null)
					hd.sendMessage(m);
			}
			TaoLog.Logv("Login", "userLoginCB LOGINSUCESS open login:"+loging);
			this.openLogin();
		}else if(code == NOTIFY_LOGINCANCEL){
			Enumeration<Handler> emu=handerPool.elements();
			while(emu.hasMoreElements()){
				Handler hd=emu.nextElement();
				if(hd!=null)
					hd.sendEmptyMessage(NOTIFY_LOGINCANCEL);
			}
			TaoLog.Logv("Login", "userLoginCB LOGINCANCEL open login:"+loging);
			this.openLogin();
		}
	}
	/**
	 * Removing the token makes isAutoLogin() return false and autoLogin() return -3.
	 */
	public void cleanAutoLogin(){
		TaoLog.Logi("Login", "cleanAutoLogin");
	    SharedPreferences.Editor editor=storage.edit();
	    editor.remove(AUTO_LOGIN_STR);
	    editor.commit();
	}
	/**
	 * Posts NOTIFY_WEEDOUT so that clearing and listener notification run on the main looper
	 * rather than on the caller's thread.
	 */
	public void setWeedOut(){
		Message msg=Message.obtain();
		msg.what=NOTIFY_WEEDOUT;
		handler.sendMessage(msg);
	}

	/**
	 * Cached plain ecode, shared by all instances because it is static; getEcode prefers it, and
	 * cleanEcode sets it to null.
	 */
	private static String ecode = "";

	/**
	 * Caches the plain value first, then stores it encrypted like the sid; null clears both the
	 * cache and the stored entry.
	 */
	public void setEcode(String myecode){
		ecode = myecode;
		if(myecode!=null){
			try{
			byte[] ecodebyte = DESede.encryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(),myecode.getBytes("ISO-8859-1"));
			myecode=new String(Base64.encodeBase64(ecodebyte),"ISO-8859-1");
			}catch (Exception e){}
		}
		SharedPreferences.Editor editor=storage.edit();
		editor.putString(ECODE, myecode);
		editor.commit();
	}
	
	/**
	 * Uses the cache unless it is null or empty; otherwise it decrypts the stored copy and refills
	 * the cache. Returns null when neither source yields a value.
	 */
	public String getEcode(){
		String e = null;
		if (!StringUtils.isEmpty(ecode)) {
			e = ecode;
		} else {
			String e_code = storage.getString(ECODE, null);
			if (e_code != null) {
				try {
					byte[] ebyte = DESede.decryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(),
							Base64.decodeBase64(e_code.getBytes("ISO-8859-1")));
					ecode = new String(ebyte, "ISO-8859-1");
					e = ecode;
				} catch (Exception ee) {
				}
			}
		}
		return e;
	}
	
	public void cleanEcode() {
		SharedPreferences.Editor editor=storage.edit();
		editor.remove(ECODE);
		editor.commit();
		ecode = null;
	}
	
}
