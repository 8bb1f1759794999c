/*
 * Holds the app-wide startup and shutdown work in a lazily created singleton. initSync sets up
 * user tracking, server time and push registration. initASync fetches the device ID and registers
 * mHandler as a login listener. Each of the two runs its body at most once, guarded by its own
 * flag under the instance lock. Messages on the handler bind the current login session to push or
 * unbind a given one, and destroy shuts tracking down and removes the listener that initASync
 * added.
 */
package com.cyrarex.kaka;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taobao.agoo.client.AgooRegistrar;
import android.taobao.deviceid.DeviceIDManager;
import android.taobao.util.SafeHandler;
import android.taobao.util.TaoLog;
import android.util.DisplayMetrics;

import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.push.AgooPushConfig;
import com.cyrarex.kaka.util.BuiltConfig;
import com.cyrarex.kaka.util.Constants;
import com.taobao.statistic.TBS;

import java.util.HashMap;

/**
 * A singleton class that manage initialization and destruction of resources used by the application.
 * 
 */
public class AppLifecycle implements Handler.Callback {
	
	
	
	static final int mode = 1;
	static final int only = 0;
	static final int start = 9 * 60 * 60;	//09:00 in seconds
	static final int end = 21 * 60 * 60;         //21:00 in seconds
	static final int interval = 60;
	
	
	private static AppLifecycle sInstance = null;
	private boolean mInited = false;
	private boolean mAsyncInited = false;
	public SafeHandler mHandler = null;
	
	private Context mContext = null; 
	private BroadcastReceiver mReceiver = null;
	private AppLifecycle() {
		mContext = KakaApplication.getContext();
		// Created with the main looper and this object as its callback, so handleMessage below
		// receives the messages sent to it.
		mHandler = new SafeHandler(Looper.getMainLooper(), this);
		mReceiver = new BroadcastReceiver() {
			
			public void onReceive(Context context, Intent intent) {
				
				TaoLog.Logd("Taobao", "LBS location info updated.");
				
			}
		};
	}
	
	
	private void initPushConfig(){
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("start_time", String.valueOf(AgooPushConfig.AGOOPUSH_STARTTIME));
        param.put("end_time", String.valueOf(AgooPushConfig.AGOOPUSH_ENDTIME));
        param.put("pull_interval", String.valueOf(AgooPushConfig.AGOOPUSH_INTERVAL));
        param.put("msg_head_only", String.valueOf(AgooPushConfig.AGOOPUSH_HEADONLY));
        param.put("app_background", "1");
        // The device ID is looked up with the same app key that registration uses.
        param.put("device_id", DeviceIDManager.getInstance().getLocalDeviceID(KakaApplication.getContext(),KakaApiProcesser.MTOP_APPKEY));
        AgooRegistrar.register(KakaApplication.getContext(),KakaApiProcesser.MTOP_APPKEY,AgooPushConfig.AGOOPUSH_VERSION,param);
	}
	/**
	 * A message with what 1 binds push to the sid the Login instance currently holds. A message
	 * with what 2 unbinds the sid carried in msg.obj and ignores a null one. Returning false marks
	 * the message as not fully handled by this callback.
	 */
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
        case 1:
        {
        	     
        	      AgooRegistrar.bindUser(KakaApplication.getContext(), Login.getInstance(KakaApplication.getContext()).getSid());
        		  
        	      break;
        }
        
        case 2:
        {	   
        	String sid = (String) msg.obj;
 		    if(sid !=null){
                AgooRegistrar.unbindUser(KakaApplication.getContext(), sid);
 			}
        }        
		  
        }
		
		return false;
	}
	
	public static AppLifecycle getInstance() {
		// Created on the first call and returned unchanged on later ones.
		if (sInstance == null) {
			sInstance = new AppLifecycle();
		}
		return sInstance;
	}
	
	/**
	 * Initialize objects that won't block UI
	 */
	public synchronized void initASync() {
		if (!mAsyncInited) {
			DeviceIDManager.getInstance().getDeviceID(KakaApplication.getContext(),KakaApiProcesser.MTOP_APPKEY);
			// Key 10 is the same key that destroy passes to deleteLoadedListener, so the two calls
			// pair up.
			Login.getInstance(KakaApplication.getContext()).addLoadedListener(10, mHandler);;
			mAsyncInited = true;
		}
	}
	
	/**
	 * 
	 * Initialize objects that may block UI
	 */
	public synchronized void initSync() {
		if (!mInited) {

			// Tracking is set up first, then server time, then push registration, all before the
			// flag is set.
			initUserTrack();
			KakaApplication.initServerTime();
			initPushConfig();
			mInited = true;
		}
	}
	
	private void initUserTrack(){
        //Initialize user track
        if(BuiltConfig.getBoolean(R.string.userTrackEnabled)){
 
	       // Environment, security support and channel are all set before TBS.init is called.
	       TBS.setEnvironment(KakaApplication.getContext());
	       TBS.turnOnSecuritySDKSupport();
	       TBS.setChannel(KakaApiProcesser.MTOP_TTID);
		   // Debug logging is turned on only when the separate log flag is also set.
		   if(BuiltConfig.getBoolean(R.string.userTrackLogEnable)){
				TBS.turnDebug();
				TBS.Adv.turnOffLogFriendly();
			}
		   TBS.init();
		   // The crash handler stays on unless crashHandlerEnabled is false.
		   if(!BuiltConfig.getBoolean(R.string.crashHandlerEnabled)){
			   TBS.CrashHandler.turnOff();	
		   }  
         
        }
		
	}
	
	
	
	public void destroy() {
	 
		// Nothing here resets mInited or mAsyncInited, so later init calls on this instance do
		// nothing.
		TBS.uninit();
		Login.getInstance(KakaApplication.getContext()).deleteLoadedListener(10);
	}
	
	
	
	private void initScreenConfig() {

		DisplayMetrics temp = mContext.getResources().getDisplayMetrics();
		Configuration config = mContext.getResources().getConfiguration();
		// In landscape the display's height and width are swapped, so screen_width takes the
		// height. For example, a 1920×1080 landscape display gives screen_width 1080,
		// screen_height 1920, half_screen_width 540 and screen_widthmul2 2160.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Constants.half_screen_width = temp.heightPixels / 2; // half screen

			Constants.screen_density = temp.density;
			Constants.screen_width = temp.heightPixels;
			Constants.screen_height = temp.widthPixels;
			Constants.screen_widthmul2 = Constants.screen_width * 2;
			TaoLog.Logd("tao","config width:" + Constants.screen_width
							+ " height:" + Constants.screen_height);

		} else {
			Constants.half_screen_width = temp.widthPixels / 2; // half screen
																// width
			Constants.screen_density = temp.density;
			Constants.screen_width = temp.widthPixels;
			Constants.screen_height = temp.heightPixels;
			Constants.screen_widthmul2 = Constants.screen_width * 2;
			TaoLog.Logd("tao","config width:" + Constants.screen_width
							+ " height:" + Constants.screen_height);
			
		}

	}
	
	
}
