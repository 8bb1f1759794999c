package android.taobao.agoo.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.taobao.util.TaoLog;

/**
 * {@link BroadcastReceiver} for receiving messages and status from Agoo. 处理Agoo服务发送过来的Intent消息。
 * <p>
 * The broadcast receiver (this class or a subclass of
 * {@link AgooBroadcastReceiver}) must be declared in the Android manifest.
 * Subclasses must have a no-arg constructor.
 * <p>
 * Subclasses may override the
 * {@link #getIntentServiceClassName(Context)} method to provide the class name
 * of the {@link AgooBaseIntentService} subclass; by default it is
 * {@code <package name>.AgooIntentService}.
 * 
 * 
 * 需要在AndroidManifest.xml 中添加：
 * 
 * <receiver android:name=".MyAgooBroadcastReceiver" android:exported="false">
 * <intent-filter> <action android:name="android.taobao.agoo.intent.REGISTRATION"/>
 * <action android:name="android.taobao.agoo.intent.MESSAGE"/> </intent-filter>
 * </receiver>
 */
public class AgooBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "AgooBroadcastReceiver";
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		// Called for every action in the manifest filter; the action is only matched later, inside
		// the service.
		TaoLog.Logd(TAG,"onReceive" + intent.getAction());
				// finds the name of the intent service class
		String intentServiceClass = getIntentServiceClassName(context);
		TaoLog.Logd(TAG, "Agoo IntentService class: " + intentServiceClass);
		AgooBaseIntentService.runIntentInService(context, intent,intentServiceClass);
		// Result is set to OK before the service has done any work, since all handling is
		// asynchronous.
		setResult(Activity.RESULT_OK, null /* data */, null /* extra */);
	}

	/**
	 * Gets Agoo-BaseIntentService intent service class name.
	 *
	 * 
	 * @param context Context object.
	 * @return Intent service class name
	 */
	protected String getIntentServiceClassName(Context context) {
		return getDefaultIntentServiceClassName(context);
	}

	/**
	 * 获取默认的Agoo-IntentService 类名
	 * @param context Context
	 * @return The name of intent service class
	 */
	private static final String getDefaultIntentServiceClassName(Context context) {
		// Appends a relative name, e.g. package com.example.app gives
		// com.example.app.AgooIntentService.
		String className = context.getPackageName() + AgooConstants.DEFAULT_INTENT_SERVICE_CLASS_NAME;
		return className;
	}
	
}
