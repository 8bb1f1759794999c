/*
 * Receives push callbacks from the Agoo client library and turns message payloads into system
 * notifications. onMessage and onMessageContent each parse every message's content as a JSON
 * object and read its "title" and "msg" fields. They pass these to notifyMessage, which posts a
 * notification that opens the app's launch activity with the text as an extra. mNotificationId is
 * set to 0 in onCreate and advanced for each notification, so notifications don't replace one
 * another. The remaining callbacks only log.
 */
package com.cyrarex.kaka;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.taobao.agoo.client.AgooBaseIntentService;
import android.taobao.agoo.client.DO.Message;
import android.taobao.agoo.client.DO.Subscibe;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyrarex.kaka.util.KakaLog;

import java.util.HashMap;
import java.util.List;

public class AgooIntentService extends AgooBaseIntentService{
	private NotificationManager mNM;
	private int mNotificationId;
	
	public AgooIntentService(){
    	super("AgooIntentService");   	
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	mNotificationId = 0;
    	mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);  // 获得通知管理器
    }
	
    @Override
    protected void onBind(Context context, String arg1) {
    	TaoLog.Logi("Etao", "AgooIntentService onBind");
    }

    @Override
    protected void onGetSubscribe(Context context, String arg1,
    		Subscibe.SUBSCRIBE_STATUS arg2, List<Subscibe> arg3) {
    	TaoLog.Logi("Etao", "AgooIntentService onGetSubscribe");
    }

    @Override
    protected void onMessage(Context context, String code, Message[] messages) {
    	// Exits when there are no messages or when the result code is anything other than
    	// "success", compared ignoring case.
    	if (messages == null || messages.length <= 0 || !code.equalsIgnoreCase("success")) {
			return;
		}
    	
    	for (Message message : messages) {
			String content = message.getContent();
			TaoLog.Logd("pp_", "message content: " + content);
			// Content must parse as a JSON object; a missing title or msg field yields null.
			JSONObject obj = JSON.parseObject(content);
			String title = obj.getString("title");
			String msg = obj.getString("msg");
			notifyMessage(title, msg);
		}
    }
    
    private void notifyMessage(String title, String content) {
    	// A message without a title posts nothing and leaves the notification id unchanged.
    	if (TextUtils.isEmpty(title)) {
			return;
		}
    	
    	// Ids run 1, 2, and so on up to Integer.MAX_VALUE, then the next call resets to 0 instead
    	// of overflowing to a negative value.
    	if (mNotificationId != Integer.MAX_VALUE) {
			mNotificationId++;
		} else {
			mNotificationId = 0;
		}
    	
    	Notification n = new Notification(R.drawable.notication_logo, title, System.currentTimeMillis());  
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;   
        
        new Intent();
        Intent welcomeIntent = getPackageManager().getLaunchIntentForPackage("com.cyrarex.kaka");
        // The message text reaches the launch activity under the "notification_content" extra.
        welcomeIntent.putExtra("notification_content", content);
        TaoLog.Logd("pp_", "content to notify: " + content);
        PendingIntent pi = PendingIntent.getActivity(this, 0, welcomeIntent,
        		Intent.FLAG_ACTIVITY_NEW_TASK); 
        n.setLatestEventInfo(this, title, content, pi);  
        // A fresh id on each call keeps earlier notifications on screen instead of replacing them.
        mNM.notify(mNotificationId, n); 
    }

    @Override
    protected void onMessageContent(Context context, String code, Message[] messages) {
    	TaoLog.Logi("Etao", "AgooIntentService onMessageContent");
    	// Unlike onMessage, this checks only the result code before looping over the messages.
    	if (!code.equalsIgnoreCase("success")) {
			return;
		}
    	
    	for (Message message : messages) {
			String content = message.getContent();
			TaoLog.Logd("pp_", "message content: " + content);
			JSONObject obj = JSON.parseObject(content);
			String title = obj.getString("title");
			String msg = obj.getString("msg");
			notifyMessage(title, msg);
		}
    }

    @Override
    protected void onRegistered(Context context, String appKey) {
    	KakaLog.logDebug("register success!!!!");
    	TaoLog.Logi("Etao", "AgooIntentService onRegistered");
    }

    @Override
    protected void onUnbind(Context context, String arg1) {
    	TaoLog.Logi("Etao", "AgooIntentService onUnbind");
    }

    @Override
    protected void onUnregistered(Context context, String arg1) {
		TaoLog.Logi("Etao", "AgooIntentService onUnregistered");
    }

    @Override
    protected void onUpdateConfig(Context context, String arg1,
    		HashMap<String, String> arg2) {
    	TaoLog.Logi("Etao", "AgooIntentService onUpdateConfig");
    }

    @Override
    protected void onUpdateSubscribe(Context context, String arg1,
    		Subscibe.SUBSCRIBE_STATUS arg2, List<Subscibe> arg3) {
    	TaoLog.Logi("Etao", "AgooIntentService onUpdateSubscribe");
    }
}
