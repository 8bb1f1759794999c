/*
 * Builds one explicit intent per request to a service whose class name is formed from
 * AGOO_SERVICE_PACKAGE plus ".AgooService", fills it with the extras for that request and calls
 * startService. The methods share no state and need no particular order. Because
 * setClassName(Context, String) takes the package from the given context, the service is looked up
 * inside the calling app's own package. Results come back as broadcasts with the INTENT_FROM_AGOO
 * actions, which AgooBroadcastReceiver passes on to the AgooBaseIntentService subclass.
 */
package android.taobao.agoo.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.taobao.agoo.client.DO.Subscibe;
import android.taobao.util.TaoLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Methods for registering applications and sending other requests to
 * {@link AgooService}.
 * <p>
 * The methods in this class send an intent to the service to perform the
 * actual work.
 */
public class AgooRegistrar {
	/**
	 * Only a name prefix; with ".AgooService" appended it gives the fully qualified service class
	 * name used by every method here.
	 */
	private static final String AGOO_SERVICE_PACKAGE = "android.taobao.agoo.service";
		
	private static final String TAG = "AgooRegistrar";

	/**
	 * Initiate application registration.
	 */
	public static void register(Context context, String appKey, String version, HashMap<String, String> config) {
		TaoLog.Logd(TAG, "register appKey:" + appKey);
		Intent intent = new Intent(AgooConstants.INTENT_TO_AGOO_REGISTRATION);
		intent.setClassName(context, AGOO_SERVICE_PACKAGE + ".AgooService");
		intent.putExtra(AgooConstants.EXTRA_APP_KEY, appKey);
		intent.putExtra(AgooConstants.EXTRA_VERSION, version);
		// The whole config map travels as a Serializable extra, and the device id is also copied
		// out of it into its own extra. config must be non-null, or the get call below throws
		// NullPointerException before any intent is sent.
		intent.putExtra(AgooConstants.EXTRA_CONFIG, config);
		intent.putExtra(AgooConstants.EXTRA_DEVICE_ID, config.get(AgooConstants.EXTRA_DEVICE_ID));
		// Each request attaches a broadcast PendingIntent built from an empty Intent with request
		// code 0. Since the intent and code are the same every time, the system returns the same
		// PendingIntent token on each call rather than a new one per request.
		intent.putExtra(AgooConstants.EXTRA_APPLICATION_PENDING_INTENT,PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(intent);
	}

	/**
	 * Initiate application unregistration. {@link AgooConstants}
	 */
	public static void unregister(Context context, String appkey) {
		TaoLog.Logd(TAG, "unregister");
		Intent intent = new Intent(AgooConstants.INTENT_TO_AGOO_UNREGISTRATION);
		intent.setClassName(context, AGOO_SERVICE_PACKAGE + ".AgooService");
		intent.putExtra(AgooConstants.EXTRA_APPLICATION_PENDING_INTENT,PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(intent);
	}

	/**
	 * Initiate update subscribe. {@link AgooConstants}
	 */
	public static void updateSubscribe(Context context, Subscibe.SUBSCRIBE_STATUS status, ArrayList<Subscibe> subs) {
		TaoLog.Logd(TAG, "updateSubscribe ");
		Intent intent = new Intent(AgooConstants.INTENT_TO_AGOO_UPDATE_SUBSCIRBE);
		intent.setClassName(context, AGOO_SERVICE_PACKAGE + ".AgooService");
		// The status is sent as its string form, which the callback side turns back into an enum
		// with SUBSCRIBE_STATUS.getStatus. A null status throws NullPointerException here.
		intent.putExtra(AgooConstants.EXTRA_SUBSCRIBE_STATUS, status.toString());
		intent.putParcelableArrayListExtra(AgooConstants.EXTRA_SUBSCRIBE_LIST, subs);
		intent.putExtra(AgooConstants.EXTRA_APPLICATION_PENDING_INTENT,
				PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(intent);
	}

	/**
	 * Initiate get Subscribe. {@link AgooConstants}
	 */
	public static void getSubscribe(Context context, Subscibe.SUBSCRIBE_TYPE type) {
		TaoLog.Logd(TAG, "getSubscribe ");
		Intent intent = new Intent(AgooConstants.INTENT_TO_AGOO_GET_SUBSCIRBE);
		// The type is sent as a string; a null type throws NullPointerException before the intent
		// is sent.
		intent.putExtra(AgooConstants.EXTRA_SUBSCRIBE_TYPE, type.toString());
		intent.setClassName(context, AGOO_SERVICE_PACKAGE + ".AgooService");
		intent.putExtra(AgooConstants.EXTRA_APPLICATION_PENDING_INTENT,PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(intent);
	}

	/**
	 * Initiate update config. {@link AgooConstants}
	 */
	public static void updateConfig(Context context, HashMap<String, String> config) {
		TaoLog.Logd(TAG, "updateMode");
		Intent intent = new Intent(AgooConstants.INTENT_TO_AGOO_UPDATE_CONFIG);
		intent.setClassName(context, AGOO_SERVICE_PACKAGE + ".AgooService");
		// The map is sent as a Serializable HashMap; AgooBaseIntentService.handleUpdateConfig
		// casts an EXTRA_CONFIG value back to HashMap<String, String>.
		intent.putExtra(AgooConstants.EXTRA_CONFIG, config);
		intent.putExtra(AgooConstants.EXTRA_APPLICATION_PENDING_INTENT,PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(intent);
	}


	/**
	 * Initiate bind user. {@link AgooConstants}
	 */
	public static void bindUser(Context context, String user) {
		Intent intent = new Intent(AgooConstants.INTENT_TO_AGOO_BIND_USER);
		intent.setClassName(context, AGOO_SERVICE_PACKAGE + ".AgooService");
		intent.putExtra(AgooConstants.EXTRA_APPLICATION_PENDING_INTENT,PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		// The user string is sent under the EXTRA_TOKEN key, not under a separate user key.
		intent.putExtra(AgooConstants.EXTRA_TOKEN,user);
		context.startService(intent);

	}

	/**
	 * Initiate unbind user. {@link AgooConstants}
	 */
	public static void unbindUser(Context context, String user) {
		Intent intent = new Intent(AgooConstants.INTENT_TO_AGOO_UNBIND_USER);
		intent.setClassName(context, AGOO_SERVICE_PACKAGE + ".AgooService");
		intent.putExtra(AgooConstants.EXTRA_TOKEN,user);
		intent.putExtra(AgooConstants.EXTRA_APPLICATION_PENDING_INTENT,PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(intent);
	}

	/**
	 * Initiate get message content. {@link AgooConstants}
	 */
	public static void getMsgContent(Context context, String[] messsageIds) {
		Intent intent = new Intent(AgooConstants.INTENT_TO_AGOO_GET_MSG_CONTENT);
		intent.setClassName(context, AGOO_SERVICE_PACKAGE + ".AgooService");
		// The ids go under EXTRA_MESSAGE_IDS; the reply arrives as
		// INTENT_FROM_AGOO_MESSAGE_CONTENT and reaches onMessageContent.
		intent.putExtra(AgooConstants.EXTRA_MESSAGE_IDS, messsageIds);
		intent.putExtra(AgooConstants.EXTRA_APPLICATION_PENDING_INTENT,PendingIntent.getBroadcast(context, 0, new Intent(),0));
		context.startService(intent);
	}
	
	/**
	 * Initiate read messages for the given task ids. {@link AgooConstants}
	 */
	public static void readMessages(Context context, String[] messsageIds){
		Intent intent = new Intent(AgooConstants.INTENT_TO_AGOO_READ_MESSAGES);
		intent.setClassName(context, AGOO_SERVICE_PACKAGE + ".AgooService");
		// Unlike getMsgContent, this method sends its id array under EXTRA_TASK_IDS.
		intent.putExtra(AgooConstants.EXTRA_TASK_IDS, messsageIds);
		intent.putExtra(AgooConstants.EXTRA_APPLICATION_PENDING_INTENT,PendingIntent.getBroadcast(context, 0, new Intent(),0));
		context.startService(intent);
	
	}

	

}
