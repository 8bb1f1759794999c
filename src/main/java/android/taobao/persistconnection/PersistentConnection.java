/*
 * Keeps a long-lived HTTP GET open on the calling thread, reads the body in chunks and passes each
 * completed message to registered observers. startPersistentConn loops until disconnPersistence
 * clears the shared running flag, a 502 reply arrives, or too many failures pile up. Each pass
 * checks connectivity, connects (through the system proxy on mobile networks) and, on failure,
 * waits a delay that depends on the network type. PersistStat counters build up over the whole run
 * and are sent as one statistics event when the loop ends.
 */
package android.taobao.persistconnection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.taobao.util.TaoLog;

import com.taobao.statistic.TBS;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class PersistentConnection {
	
	private static final String TAG = "push_PersistentConnection";
	/**
	 * The check at the top of the loop is mRetryTime > 3, so the fourth failure in a row ends the
	 * run; a received message or keep-alive resets the count to 0.
	 */
	private static final int MAX_RETRY_TIME = 3;
	public static final int PERSISTENT_OK = 0x01;
	public static final int PERSISTENT_RETRYFAIL = 0x02;
	public static final int PERSISTENT_BADGATEWAY = 0x03;
	/**
	 * Read by the loop and cleared by disconnPersistence or when retries run out; nothing in this
	 * class sets it back to true.
	 */
	private boolean mIsPersistentConn = true;
	// default interval is 1s, when no-wifi
	private long mRetryInterval = 1000;
	private int mRetryTime = 0;
	private Vector<PersistentConnectionObserver> mObsList;
	private static final int DEFAULT_2G_CONNECT_TIMEOUT = 1000;
	private static final int MAX_GPRS_INTERVAL = 80000;
	// wait some interval
	private static final int WIFI_INTERVAL = 5000;
	private static final int NETWORK_AVAILABLE_INTERVAL = 10000;	
	//Context
	private Context mContext;
	enum NETWORK_STATUS{NO_NETWORK, WIFI, MOBILE};
	//persist stat    
    PersistStat mStat=new PersistStat();
    /**
     * Kept as a field so disconnPersistence can disconnect the connection the loop is using.
     */
    HttpURLConnection mUrlConn = null;
	
	/**
	 * start a persistence get data
	 * @param url
	 * @param context
	 */
    public void startPersistentConn(String url, Context context){
    	int responseCode = 0;
    	TaoLog.Logd(TAG, "startPersistentConn");
    	DataInputStream dis = null;
    	InputStream in = null;
    	GZIPInputStream is = null;
    	ByteArrayOutputStream bs = null;
    	// Resets the counters and the start time, so each call reports its own run.
    	mStat.init();
    	mRetryTime =0 ;

        long start=0,end=0,connTime=0,sumConnTime=0;
    	
    	mContext = context;
    	
    	// keep reconnecting until stopped or retries run out
    	while(mIsPersistentConn){
    		
    		//check retry
    		if(mRetryTime>MAX_RETRY_TIME){
    			notifyPersistConnDone(PERSISTENT_RETRYFAIL, "fail", null);
    			mIsPersistentConn =false;
    			break;
    		}
    		
    		//multinetwork
			NETWORK_STATUS status = getNetworkStatus(mContext);
			// No usable network counts as a failure and waits 10 s, so about 40 s without a
			// network ends the run.
			if(status == NETWORK_STATUS.NO_NETWORK ){
				TaoLog.Logd(TAG, "sleep wait for network!");
				try {
					mRetryTime++;
					Thread.sleep(NETWORK_AVAILABLE_INTERVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			
			try {
				URL connUrl = null;
				// A malformed URL fails on every pass, so this path only uses up retries, waiting
				// according to the network type.
				try {
					connUrl = new URL(url);
				} catch (Exception e1) {
					e1.printStackTrace();
					TaoLog.Logd(TAG, "persistentException:" + e1.toString());
						
						if(status == NETWORK_STATUS.NO_NETWORK){
							TaoLog.Logd(TAG, "network error into sleep loop!");
						}
						else if(status == NETWORK_STATUS.WIFI){
							try {
								Thread.sleep(WIFI_INTERVAL);
							} catch (InterruptedException e) {
								e1.printStackTrace();
							}
						}
						else if(status == NETWORK_STATUS.MOBILE){
							mRetryInterval*=2;
							if(mRetryInterval>MAX_GPRS_INTERVAL)
								mRetryInterval = MAX_GPRS_INTERVAL;
							
							try {
								Thread.sleep(mRetryInterval);
							} catch (InterruptedException e) {
								e1.printStackTrace();
							}
						}
						
						mRetryTime++; 
						continue;
				}
				
				TaoLog.Logd(TAG, "persistent url:"+connUrl);
                
                start=System.currentTimeMillis();
                
        		// The system-wide proxy is applied only on mobile networks, and only when both
        		// host and port are set.
        		String host=Proxy.getDefaultHost();
        		int port=Proxy.getDefaultPort();
				
				TaoLog.Logd(TAG, "host :"+host+" port:"+port);
				
				if(status == NETWORK_STATUS.MOBILE && host!=null&& port!=-1){
        			java.net.Proxy proxy=new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(host,port));
        			mUrlConn = (HttpURLConnection) connUrl.openConnection(proxy);
        		}
        		else{
        			mUrlConn = (HttpURLConnection) connUrl.openConnection();
        		}
				mUrlConn.setRequestProperty("Connection", "Keep-Alive");
				mStat.connTimes++;
				
				mUrlConn.connect();
				// Blocks until the response headers arrive, so connTime measures the time from
				// opening to headers and feeds the max and the average.
				responseCode = mUrlConn.getResponseCode();
				
				end=System.currentTimeMillis();
                connTime=end-start;
                sumConnTime +=connTime;
                if(connTime>mStat.maxConnTime)
                	mStat.maxConnTime=connTime;
                TaoLog.Logd(TAG, "persist response time:"+connTime);
                
				TaoLog.Logd(TAG, "persistent HttpURLConnection.responseCode :"+responseCode);
				// Both 200 and 203 are accepted. A 502 leaves the loop at once. Any other code
				// counts as a failure and reconnects with no wait.
				if(HttpURLConnection.HTTP_OK != responseCode && HttpURLConnection.HTTP_NOT_AUTHORITATIVE != responseCode){
					if(HttpURLConnection.HTTP_BAD_GATEWAY == responseCode){
						//need stop request
						TaoLog.Logd(TAG, "persistent PERSISTENT_BADGATEWAY");
			        	notifyPersistConnDone(PERSISTENT_BADGATEWAY, "fail", null);
			        	break;
					}
					TaoLog.Logd(TAG, "persistent HttpURLConnection.responseCode fail:" + responseCode);
						
						mRetryTime++;
						continue;
				}
					
				mStat.connSuccessTimes++;
				mRetryInterval = 1000;
				
	        	in = mUrlConn.getInputStream();
	        	// Decompresses only when the header is exactly "gzip".
	        	if(mUrlConn.getContentEncoding() != null && "gzip".compareTo(mUrlConn.getContentEncoding()) == 0){
	        	   is = new GZIPInputStream(in);
	        	   dis = new DataInputStream(is);
	        	}else{
	        	    dis = new DataInputStream(in);
	        	}
	        	
	        	// Collects the bytes of one message across several reads.
	        	bs = new ByteArrayOutputStream();
	        	// data len
	        	int len = 2048;
	        	int ll = 0;
	        	byte[] b = new byte[len];
	        	// Runs until the server ends the stream or the flag is cleared; a normal end of
	        	// stream reconnects without counting a failure.
	        	while((ll=dis.read(b, 0, len))!=-1 && mIsPersistentConn){
	        		TaoLog.Logd(TAG, "read:"+ll);
	        		bs.write(b, 0, ll);
	        		mStat.dataSize+=ll;

	        		// a single space is a keep-alive packet
	        		if(ll ==1 && b[0] == 32){
	        			mStat.emptyPackageTimes++;
		    			TaoLog.Logd(TAG, "receive a empty push");
		    			bs.reset();
		    		    mRetryTime =0;
		    			continue;
		    		}
		    			
		    	    // A read shorter than the 2048-byte buffer marks the end of a message, while a
		    	    // full read keeps buffering. Example: reads of 2048 and then 500 bytes deliver
		    	    // one 2548-byte message.
		    	    if (ll < len) {
		    	    	byte[] data = bs.toByteArray();
		    	    	
		    			if(TaoLog.getLogStatus())
		    				TaoLog.Logd(TAG, "persistent result:" + new String(data));

		    			notifyPersistConnDone(PERSISTENT_OK, "success",data);
		    			bs.reset(); 
		    			mRetryTime =0;
		    			continue;
		    	    }else{
		    	    	TaoLog.Logi(TAG, "go on reading");
		    	    }
	        	}

				
			} catch (Exception e) {
					
					// Any connection or read failure ends up here, including one caused by
					// disconnPersistence. Wi-Fi waits 5 s, mobile doubles its back-off, and then a
					// failure is counted.
					e.printStackTrace();
					TaoLog.Logd(TAG, "persistentException:" + e.toString());
						
						if(status == NETWORK_STATUS.NO_NETWORK){
							TaoLog.Logd(TAG, "network error into sleep loop!");
						}
						else if(status == NETWORK_STATUS.WIFI){
							try {
								Thread.sleep(WIFI_INTERVAL);
							} catch (InterruptedException ee) {
								e.printStackTrace();
							}
						}
						else if(status == NETWORK_STATUS.MOBILE){
							mRetryInterval*=2;
							if(mRetryInterval>MAX_GPRS_INTERVAL)
								mRetryInterval = MAX_GPRS_INTERVAL;
							
							try {
								Thread.sleep(mRetryInterval);
							} catch (InterruptedException ee) {
								e.printStackTrace();
							}
						}
						
						mRetryTime++; 
						continue;
				
			} finally {
				// Runs on every pass, including continue and break. The stream variables keep
				// their values from earlier passes, and any exception while closing is swallowed.
				try {
					if(dis!=null)
						dis.close();
					
					if(is!=null)
						is.close();
					
	                if(in!=null)
	                    in.close();
	                
	                if(bs!=null)
	                	bs.close(); 
	                
	                if(mUrlConn != null)
	                	mUrlConn.disconnect();
					
				} catch (Exception e) {
				   // close failures are ignored
				}
			}
    	}
    	
    	// Average = sumConnTime / connTimes; for example, 3 connects totalling 900 ms give 300.
    	// The guard avoids dividing by zero when nothing connected.
    	mStat.closeTime= System.currentTimeMillis();
    	mStat.duration= mStat.closeTime-mStat.startTime;
    	if(mStat.connTimes>0)
    	mStat.averalConnTime=sumConnTime/mStat.connTimes;
    	
        if(mStat!= null){
        	TBS.Ext.commitEvent(TAG,28006,mStat.toString());
        	TaoLog.Logd(TAG, "upload data:" + mStat.toString());
        }
    }
    
    /**
     * disconnect
     */
    public void disconnPersistence(){
    	// Disconnecting first makes a blocked read fail, so the loop reaches its flag check
    	// without waiting for more data.
    	if(mUrlConn != null){
    		mUrlConn.disconnect();
    	}
    	mIsPersistentConn = false;
    	TaoLog.Logd(TAG, "persistent disconnPersistence:"+mIsPersistentConn);
    }
    
    /**
     * check whether the persistent connection is active
     *
     */
    public boolean isConnect(){
    	// Reports the running flag, not the socket state; it is true even before any start call.
    	return mIsPersistentConn;
    }
        
    /**
	 * registerPersistConnObserver
	 * 
	 * @param observer
	 */
	public void registerPersistConnObserver(PersistentConnectionObserver observer) {
		// Null observers and duplicates are ignored, and the list is created on first use.
		if(observer != null){
			if (mObsList == null) {
				mObsList = new Vector<PersistentConnectionObserver>();
			}
			if (!mObsList.contains(observer)) {
				mObsList.addElement(observer);
			}
		}

	}

	/**
	 * unregisterPersistConnObserver
	 * 
	 * @param observer
	 */
	public void unregisterPersistConnObserver(
			PersistentConnectionObserver observer) {
		if(mObsList!=null){
			mObsList.removeElement(observer);
		}
		
	}
    
    /**
	 * notifyPesistConnDone
	 * 
	 * @param result
	 * @param responseString
	 */
	private void notifyPersistConnDone(int result, String responseString,
			byte[] result_data) {
		TaoLog.Logd(TAG, "notifyPersistConnDone:" + result);
		if (mObsList != null) {
			// Observers are called on a snapshot copy, so they may register or unregister during a
			// callback. An exception from one observer is caught, so the rest are still notified.
			PersistentConnectionObserver obs_array[] = new PersistentConnectionObserver[mObsList
					.size()];
			synchronized (this) {
				mObsList.copyInto(obs_array);
			}
			int count = obs_array.length;
			for (int i = 0; i < count; ++i) {
				PersistentConnectionObserver obs = (PersistentConnectionObserver) obs_array[i];
				try {
					obs.onGetPersistentMsgDone(result, responseString,
							result_data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Multi-Network support 
	 */
	
	/**
	 * @return network status
	 */	
	private NETWORK_STATUS getNetworkStatus(final Context context) {
		// No active network, or one that is neither connected nor connecting, gives NO_NETWORK;
		// Wi-Fi gives WIFI, and any other connected type gives MOBILE.
		ConnectivityManager conn= (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		if (null != info) {
			TaoLog.Logd(TAG, "getNetworkStatus"
					+ info.toString()
					+ "---" + info.isConnectedOrConnecting());
		}
		NETWORK_STATUS status= null;
		if(info==null){ //no active network
			status = NETWORK_STATUS.NO_NETWORK;
		}else{
			int type=info.getType();
			TaoLog.Logd(TAG, "getNetworkStatus"+type);
			if(info.isConnectedOrConnecting()){//connected or connecting
				if(type==ConnectivityManager.TYPE_WIFI){//wifi
					status = NETWORK_STATUS.WIFI;
				}else{//others
					status = NETWORK_STATUS.MOBILE;
				}
			}else{//no network
				status = NETWORK_STATUS.NO_NETWORK;	
			}	
		}	
		return status;
	}
	
	/**
	 * Counters for one run: init() must run at its start, and toString gives comma-separated
	 * name,value pairs for upload.
	 */
	class PersistStat
	{
		/**
		 * connTimes is incremented before each connect attempt, so it includes successes;
		 * connSuccessTimes counts only 200/203 replies.
		 */
		int connTimes;// retry times
		int connSuccessTimes;// retry success time
		long startTime;
		long emptyPackageTimes;
		/**
		 * Includes keep-alive bytes.
		 */
		long dataSize;
		long duration;
		long maxConnTime;
		long averalConnTime;
		long closeTime = 0;

		void init(){
			connTimes = 0;
			connSuccessTimes=0;
			startTime = System.currentTimeMillis();
			emptyPackageTimes = 0;
			dataSize = 0;
			duration=0;
			maxConnTime=0;
			averalConnTime=0;
			closeTime = 0;
		}
		public String toString() {
			StringBuilder sb = new StringBuilder("connTimes,");
			
			sb.append(connTimes).append(", connSuccessTimes,")
			.append(connSuccessTimes).append(", startTime,")
			.append(startTime).append(", emptyPackageTimes,")
			.append(emptyPackageTimes).append(", dataSize,")
			.append(dataSize).append(", duration,")
			.append(duration).append(", maxConnTime,")
			.append(maxConnTime).append(", averalConnTime,")
			.append(averalConnTime).append(", closeTime,")
			.append(closeTime);
			return sb.toString();
		}
		
	}				

}
