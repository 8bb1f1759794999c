/*
 * Base activity that sends share results back to the UI through a ShareHandler. ShareListener
 * callbacks post numbered messages to the handler; handleMessage dismisses the progress dialog and
 * shows the message text as a toast, and message 4 also finishes the page. An error with code 0
 * starts binding instead, unless the page has been destroyed. Subclasses may replace the handler
 * field with their own.
 */
package com.cyrarex.kaka;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.cyrarex.kaka.share.ShareConfig;
import com.cyrarex.kaka.share.ShareHandler;
import com.cyrarex.kaka.share.ShareListener;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.Utils;

import java.io.IOException;

public class ShareBase0Activity extends KakaLoadActivity implements ShareListener{

	public ShareHandler handler;
	boolean isOnDestory = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Page_Name = "page_fanghudie";
		handler=new ShareHandler(this){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Messages 3, 6 and 7 all carry a String and only show it as a toast.
				case 3:
				case 7:{
					dismissProgressDialog();
					Utils.makeToast((String)msg.obj);
				}break;
				case 6:{
					dismissProgressDialog();
					Utils.makeToast((String)msg.obj);
				}break;
              
				case 4:{
					// share succeeded: close the page
					dismissProgressDialog();
					Utils.makeToast((String)msg.obj);
					finish();
				}break;

				default:
					break;
				}		
			}
		};
	};
	public void shareContentWithPic(int SpeicalAuthType,ShareConfig.TYPE_SHARE type,
			 Context context, String text,String picPath) {
		// Passes this activity as the listener, so the result comes back through onComplete,
		// onIOException or onError.
		ShareHandler.shareContentWithPic(SpeicalAuthType,type, context, text,picPath,this);
	}
	
	public void shareContent(int SpeicalAuthType,ShareConfig.TYPE_SHARE type,
			 Context context, String text) {
		ShareHandler.shareContent(SpeicalAuthType,type, context, text,this);
	}
	
	protected void onDestroy() {			
		super.onDestroy();
		// Checked by onError so that binding is not started once the page is gone.
		isOnDestory = true;
	};
	
	public ShareHandler getShareHandler() {
		return handler;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is forwarded to ShareHandler along with the message handler.
		ShareHandler.OnActivityResult(requestCode, resultCode, data,handler,this);
	}
	@Override
	public void onComplete(String response) {
	      KakaLog.logDebug("onComplete:"+response);
	      // Success is posted as message 4, which closes this page.
	      handler.obtainMessage(4,response).sendToTarget();
	}
	@Override
	public void onIOException(IOException e,String msg) {
	      KakaLog.logDebug("onComplete:"+e.toString());
	      // IO failures are posted as message 3, which only shows the text.
	      handler.obtainMessage(3,msg).sendToTarget();
	}
	@Override
	public void onError(int errCode, ShareConfig.TYPE_SHARE type, int SpeicalAuthTp,String msg) {
		// error code 0: not bound yet, start binding
		if (errCode==0) {
			if (!isOnDestory) {
			  ShareHandler.bind(type,SpeicalAuthTp,this, handler,null);
			}
			
		}else {
			 handler.obtainMessage(3,msg).sendToTarget();
		}
	}
	
}
