/*
 * Calls KakaApiProcesser.checkPrivate, reads a remaining count, restCnt, from the response model,
 * and reports the outcome to a CompleteListener as NO_BUTTERFLYS, SUCESS or ERROR. A positive
 * restCnt opens FlyButterFlysMainActivity with that count. An invalid session triggers an
 * automatic login, after which the whole check runs again. Each outcome reaches the listener
 * through a Runnable posted to the activity's main looper, so callbacks run on the UI thread
 * whichever thread delivered the API result.
 */
package com.cyrarex.kaka.catchme.flyButterflys;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;

import com.alibaba.fastjson.JSONObject;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.mtop.CodeApiResponse;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.util.KakaLog;

import java.util.List;

public class CheckPrivater {
	
	public static final int NO_BUTTERFLYS = 0;
	public static final int SUCESS = 1;
	public static final int ERROR = 2;
	
	/**
	 * Set once an automatic login has succeeded and the check has been reissued; after that, an
	 * invalid session is not retried and falls through to NO_BUTTERFLYS.
	 */
	private boolean hasAutoLogin = false;
	public void checkPrivate( final Activity activity,  final CompleteListener listener){
		KakaApiProcesser.getInstance().checkPrivate(new AsyncDataListener(){

			@Override
			public void onProgress(String arg0, int arg1, int arg2) {
				
			}

			@Override
			public void onDataArrive(ApiResult result) {
				 // A failed API call reports ERROR, while a completed call is parsed to see
				 // whether the server itself reported success.
				 if(result.isSuccess()){
					KakaLog.logDebug("gen private:" + new String(result.bytedata));
					CodeApiResponse apiResponse = new CodeApiResponse();
					apiResponse.parseResult(new String(result.bytedata));
					boolean success = false;
					if (!apiResponse.success) {
						List<String> ret = apiResponse.ret;
						boolean sidinvaild = false;
						// Only an ERR_SID_INVALID entry in ret leads to a retry; any other failure
						// code falls through to NO_BUTTERFLYS.
						for(String s : ret){
							if(s.contains("ERR_SID_INVALID")){
								sidinvaild = true;
								break;
							}
						}
						if(sidinvaild){
							// retry
							if(!hasAutoLogin){
								// A login message whose what equals 1 reissues the check with the
								// same activity and listener, and any other value reports ERROR;
								// the return below keeps this call from also notifying the
								// listener.
								Login.getInstance(activity).autologin(14, new Handler(){
									@Override
									public void handleMessage(Message msg) {
										if (msg.what == 1) {
											checkPrivate(activity, listener);
											hasAutoLogin = true;
										} else {
											notifyError(activity, listener);
										}
									}
								});
								return;
							}
						}
					} else {
						JSONObject obj = apiResponse.data.getJSONObject("model");
						if (obj != null) {
							String restCnt = obj.getString("restCnt");
							if (restCnt != null) {
								try {
									// A non-numeric restCnt throws here and the exception is
									// swallowed, so that case ends as NO_BUTTERFLYS, just like a
									// count of zero or less.
									int rest = Integer.valueOf(restCnt);
									if (rest > 0) {
										startFlyButterFlys(activity, rest, listener);
										return;
									}
								} catch (Exception e) {}
							}
						}
					}
					// Reached by every path that neither retried nor started the fly screen, so
					// the listener hears NO_BUTTERFLYS.
					if(!success){
						notifyNoButterFly(activity, listener);
					}
				}else{
					notifyError(activity, listener);
					
				}
			
			}
		});
		
	}
	
	public void startFlyButterFlys(Activity actity, int restCnt,final CompleteListener listener){
		Intent intent = new Intent(actity,FlyButterFlysMainActivity.class);
		intent.putExtra("REST_CNT", restCnt);
		// Request code 8888 identifies this launch in the calling activity's onActivityResult; the
		// listener is told SUCESS once the launch is requested, not when the fly screen closes.
		actity.startActivityForResult(intent, 8888);
		Handler ha = new Handler(actity.getMainLooper());
		ha.post(new Runnable(){

			@Override
			public void run() {
				if(listener != null){
					listener.onComplete(SUCESS);
				}
				
			}
			
		});
	}
	
	
	
	public void notifyNoButterFly(Activity actity,final CompleteListener listener){
		Handler ha = new Handler(actity.getMainLooper());
		ha.post(new Runnable(){

			@Override
			public void run() {
				if(listener != null){
					listener.onComplete(NO_BUTTERFLYS);
				}
				
			}
			
		});
	}
	
	public void notifyError(Activity actity,final CompleteListener listener){
		Handler ha = new Handler(actity.getMainLooper());
		ha.post(new Runnable(){

			@Override
			public void run() {
				if(listener != null){
					listener.onComplete(ERROR);
				}
				
			}
			
		});
	}
	
	
	/**
	 * Receives NO_BUTTERFLYS, SUCESS or ERROR when a check finishes, including a check that went
	 * through a login retry.
	 */
	public interface CompleteListener{
		void onComplete(int result);
	}

}
