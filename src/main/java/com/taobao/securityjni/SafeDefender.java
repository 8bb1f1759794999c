/*
 * Fetches an app token on a background thread, hands results to a caller callback on the main
 * thread, and lets a blocking caller wait for the token's public key. GetAppTokenThread runs the
 * network request, stores the result in appTokenTransient, meets getAppKeyLocked through the
 * locked monitor and the IsGetSuccess flag, then posts a message. The main-thread handler relays
 * token results and signature strings to SuccessNotify.
 */
package com.taobao.securityjni;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.taobao.securityjni.connector.ApiConnector;
import com.taobao.securityjni.connector.ApptokenConnectorHelper;
import com.taobao.securityjni.tools.PhoneInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;

public class SafeDefender 
{	
	/**
	 * Message codes for the main-thread handler; in this class only the token and network-error
	 * codes are posted.
	 */
	private static final int APP_TOKEN_GETTED = 0x53414646;
	private static final int APP_SIGNATURE_GETTED = 0x53414647;
	private static final int NETWORK_ERROR = 0x53414645;

    public interface SuccessNotify{
    	void  onTokenDataGetted(MtopTokenInfo appToken);
    	
    	void  onSignatureDataGetted(String signature);
    }
    
    private ContextWrapper context = null;
    private SuccessNotify notify = null;
    
    public SafeDefender(ContextWrapper context,SuccessNotify callBack)
    {
    	super();
    	this.context = context;

    	notify = callBack;
    	
    	// This must be set in the constructor because the token thread reads the ttid from it.
    	staticData = new StaticDataStore(this.context);
    }
    
	public native String getSignatureLocked(String appKey); 
	
	public native String getSignatureAsyn(String appKey);
	
	/**
	 * Each run performs one GET through ApiConnector and then always posts APP_TOKEN_GETTED, even
	 * after it has posted NETWORK_ERROR.
	 */
	private class GetAppTokenThread implements Runnable
	{
		
		private String userNick = null;
		
		private GetAppTokenThread(String userNick)
		{
			this.userNick = userNick;
		}
		
		public void run() 
		{
			String ttid = staticData.getTtid();
	    	// The fixed ttid is used when the store has none or an empty one.
	    	if(ttid ==null || "".equals(ttid))
	    	{		
	    		ttid = "202020";	    		
	    	}	    	
	    	
	    	ApptokenConnectorHelper helper = new ApptokenConnectorHelper(userNick,SafeDefender.this.context,ttid);
	    	ApiConnector connector = new ApiConnector();  
	    	connector.setHelper(helper);
	    	connector.setMethod("GET");
	    	Log.i("-----------------GetAppTokenThread-----------------","connector.connector() begin");
	        Object obj = connector.connector();
	        Log.i("-----------------GetAppTokenThread-----------------","connector.connector() success");
	    	// A String response is either the unknown-host marker or raw data that the helper
	    	// parses; any other non-null object is cast directly to MtopTokenInfo, and a null
	    	// result leaves the field null.
	    	if(obj != null && obj instanceof String)
	    	{
	    		if(((String)obj).equals("UNKNOWNHOST"))
	    		{
	    			Message msg = new Message();		    			
	    	    	msg.what = NETWORK_ERROR;
	    	    	// On an unknown host, appTokenTransient keeps whatever value it had before.
	    	    	SafeDefender.this.innerSendMessage(msg, 0); 
	    		}
	    		else
	    		{
	    			appTokenTransient = (MtopTokenInfo)helper.syncPaser(obj);
	    		}
	    	}
	    	else
	    	{	    		
	    		appTokenTransient = (MtopTokenInfo)obj;
	    	}	    	
            
            Log.i("GetAppTokenThread","GetAppTokenThread success");
            
            // IsGetSuccess records which side reached the monitor first: if the waiter has not
            // arrived, setting the flag tells it not to wait; if it has, it is already inside
            // wait() and is woken here.
            synchronized(locked)
            {
            	if(!IsGetSuccess)
            	{
            		IsGetSuccess = true;
            		Log.i("GetAppTokenThread","IsGetSuccess = true;");
            	}
            	else
            	{
            		locked.notify();	
            		Log.i("GetAppTokenThread","locked.notify()");
            	}  
            		
            }
            
            Message msg = new Message();		    			
	    	msg.what = APP_TOKEN_GETTED;
	    	SafeDefender.this.innerSendMessage(msg, 0);  
            
		}
	}
	
	/**
	 * A null or empty nick starts nothing; each valid call starts a new thread.
	 */
	private void getMtopToken(String userNick) {

		if(userNick!= null && !"".equals(userNick))
	    {		
		    	new Thread(new GetAppTokenThread(userNick)).start();	    
	    }
	}
	
    public static class MtopTokenInfo
    {
    	public String token = null;
    	
    	public String pubkey = null;
    }
	
    public MtopTokenInfo getMtopTokenInfo()
    {
    	return 	appTokenTransient;
    }
   
    private MtopTokenInfo appTokenTransient = null;
    
    private StaticDataStore staticData = null;
    
    private boolean IsGetSuccess = false;
    
    private Object locked = new Object();
    
    /**
     * Bound to the main looper, so SuccessNotify callbacks run on the UI thread whichever thread
     * posts the message.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new innerhandleMessage());
    
    private void innerSendMessage(Message msg, long delayMillis){
    	if (handler != null) {
    		handler.sendMessageDelayed(msg, delayMillis);
 		}
    }
    
    private class innerhandleMessage implements Handler.Callback
    {
 		public boolean handleMessage(Message msg) {
 			switch (msg.what) {
 			case APP_TOKEN_GETTED:
 				if(notify != null)
 				{
 					notify.onTokenDataGetted(appTokenTransient);
 				}
 				break;
 			case APP_SIGNATURE_GETTED:
 				if(notify != null)
 				{
 					notify.onSignatureDataGetted((String)(msg.obj));
 				}
 				break;
 			case NETWORK_ERROR:

 				break;
 			}
 			// Returning false lets the Handler's own handleMessage run after this callback.
 			return false;
 		}
 	}
    
    // Waits for the token thread to finish, then returns the converted public key
    private  String getAppKeyLocked()
    {
		synchronized(locked)
		{
			// Arriving first, the caller sets the flag so the token thread knows to notify, then
			// waits; arriving second means the thread already finished, so there is no wait.
			if(!IsGetSuccess)
	    	{
	    		IsGetSuccess = true;
	    		
	    		try 
	    		{
	    			Log.i("getAppKeyLocked","locked.wait()");
					locked.wait();
				} 
	    		catch (InterruptedException exp) 
				{					
					exp.printStackTrace();
				}
	    	}
	    	// The flag is reset so the next fetch-and-wait pair starts fresh.
	    	IsGetSuccess = false;
		}
		
    	Log.i("getAppKeyLocked","IsGetSuccess = true;");
		// Gives null when there is no token or no public key, for example after an unknown host
		// with no earlier token.
		if(appTokenTransient != null && appTokenTransient.pubkey != null)
		{
    		return PublicKeyProcess(appTokenTransient.pubkey);
		}
		return null;
    }
    
    private void InitGlobalData() 
    {
    	new GlobalInit().InitData(this.context);
    }
    
    private String GetImeiPR()
    {
    	return PhoneInfo.getImei(SafeDefender.this.context);
    }
    
    private String GetImsiPR()
    {
    	return PhoneInfo.getImsi(SafeDefender.this.context);
    }
    
    /**
     * Expects the key as two decimal lines, modulus then exponent, and returns both in lowercase
     * hex joined by a newline; for example "255\n65537" gives "ff\n10001".
     */
    private String PublicKeyProcess(String pubKey){
    	if(pubKey == null || pubKey.equals(""))
    	{
    		return null;
    	}
    	BufferedReader br = new BufferedReader(new StringReader(pubKey));
    	String readstr = "";
    	BigInteger modulus = null, publicExponent = null;
    	try {
    		readstr = br.readLine();
			modulus = new BigInteger(readstr, 10);
			readstr = br.readLine();
			publicExponent = new BigInteger(readstr, 10);
		} catch (IOException e) {
	    	// An IOException from the StringReader gives null rather than a partial key.
	    	return null;
		}
		String Hexmodule = modulus.toString(16);
		String HexExponent = publicExponent.toString(16);
		return Hexmodule + "\n"+ HexExponent;
    }
}
