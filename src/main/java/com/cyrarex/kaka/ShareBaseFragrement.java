/*
 * Routes share results from ShareListener callbacks to the screen: onCreate builds a ShareHandler
 * whose handleMessage dismisses the progress dialog and toasts the string carried in msg.obj, and
 * each callback posts a numbered message to that handler. onCreate must run before any callback,
 * since the callbacks use handler directly. onActivityResult passes results on to ShareHandler
 * with the same handler. onError either starts a bind or reports a failure, depending on the
 * return code and on whether onDestroy has set isOnDestory.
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

public class ShareBaseFragrement extends KaFragment implements ShareListener {

	// 分享接口
	public ShareHandler handler;
	/**
	 * Set once in onDestroy and never cleared; onError checks it so that no bind starts for a
	 * fragment that is already being destroyed.
	 */
	boolean isOnDestory = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new ShareHandler(getActivity()) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 3:
				case 7:
					ShareBaseFragrement.this.dismissProgressDialog();
					Utils.makeToast((String) msg.obj);// 分享结果（成功或失败）
					break;
				// Unlike what 3, 7 and 6, what 4 also finishes the host activity; the null check
				// covers a fragment that is no longer attached.
				case 4:
					ShareBaseFragrement.this.dismissProgressDialog();
					Utils.makeToast((String) msg.obj);
					if (ShareBaseFragrement.this.getActivity() != null)
						ShareBaseFragrement.this.getActivity().finish();
					break;
				case 6:
					ShareBaseFragrement.this.dismissProgressDialog();
					Utils.makeToast((String) msg.obj);
					break;
				}
			}
		};
	}
	
	public void shareContentWithPic(int sharetype, ShareConfig.TYPE_SHARE type,
			Context context, String weiboData, String picPath) {
		ShareHandler.shareContentWithPic(sharetype, type, context, weiboData,
				picPath, this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		isOnDestory = true;
	}
	
	public ShareHandler getShareHandler() {
		return this.handler;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ShareHandler.OnActivityResult(requestCode, resultCode, data, handler,
				this.getActivity());
	}

	@Override
	public void onComplete(String response) {
		KakaLog.logDebug("onComplete:" + response);
		// Sends what 4, so a completed share shows the response text and then closes the host
		// activity.
		handler.obtainMessage(4, response)
				.sendToTarget();
	}

	@Override
	public void onIOException(IOException e, String tokenKey) {
		KakaLog.logDebug("onComplete:" + e.toString());
		handler.obtainMessage(3,
				tokenKey).sendToTarget();
	}

	@Override
	public void onError(int retNumber, ShareConfig.TYPE_SHARE rtnsharetype, int sharetype,
			String context) {
		// A return code of 0 starts a bind with a null last argument instead of showing an error;
		// any other code posts what 3 with the text in context.
		if (retNumber == 0) {
			if(!this.isOnDestory)
			ShareHandler.bind(rtnsharetype, sharetype, getActivity(), handler,
					null);
		} else {
			handler.obtainMessage(3,
					context).sendToTarget();
		}
	}

}
