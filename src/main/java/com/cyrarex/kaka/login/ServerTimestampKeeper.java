/*
 * Fetches the server timestamp on a background task each time startGetServerTimer is called, and
 * reports success or failure to the listener given at construction.
 */
package com.cyrarex.kaka.login;

import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.threadpool2.SingleTask;

/**
 * Utilize basic API service to get current server timestamp
 */
public class ServerTimestampKeeper {
	public static final int ServerTimestampERROR=-1;
	public static final int ServerTimestampIDLE=1;
	public static final int ServerTimestampOK=0;
	
	public static final String USERAGENTSTR ="anclient";
	private ServerTimestampListener stlistener =null;
	public ServerTimestampKeeper(ServerTimestampListener listener) {
		stlistener  =listener;
	}
	
	/**
	 * A request still running after this finishes without notifying anyone, because run reads the
	 * listener field only when the result arrives.
	 */
	public void destroy(){
		stlistener=null;
	}
	
	
	public void startGetServerTimer(){
		SingleTask stimer = new SingleTask(new GetServerTimeStamp(),1);
		stimer.start();
	}
	
	public class GetServerTimeStamp implements  Runnable{
		@Override
		public void run() {

			ServerTimestampConnectorHelper stch= new ServerTimestampConnectorHelper();
			ApiProperty prop =new ApiProperty();
			prop.setPriority(1);
			// Runs synchronously on this worker thread; the result is whatever syncPaser returned.
			ServerTimestampDO stdo=(ServerTimestampDO) ApiRequestMgr.getInstance().syncConnect(stch,prop);
			
			// A null object and a missing timestamp are both reported as ServerTimestampERROR with
			// a null string.
			if(stdo==null || stdo.timestamp==null){
				if(stlistener!=null)
					stlistener.onFinish(ServerTimestampERROR,null);
			}else{
				if(stlistener!=null)
					stlistener.onFinish(ServerTimestampOK,stdo.timestamp);
			}
			
		}
	 		
	}

	
	public interface ServerTimestampListener {
		/**
		 * 
		 * @param state
		 * @param timeStr milli second now
		 */
		public void onFinish(int state,String timeStr);
	}
	
	
	
	
	
}
