package android.taobao.agoo.client;

/**
 * Keys and action names shared with the service; their string values form the wire contract and
 * must match the other side exactly, misspellings included.
 */
public class AgooConstants {

	/**
	 * Default IntentService class name.
	 */
	public static final String DEFAULT_INTENT_SERVICE_CLASS_NAME = ".AgooIntentService";

	/**
	 * Intent's extra set by taobao-agoo-service when sending messages.
	 * <p>
	 * Object : Message
	 */
	public static final String EXTRA_MESSAGES = "messages";


	/**
	 * Intent's extra set by taobao-agoo-service when sending subscribe message.
	 * <p>
	 * Object : ArrayList<Subscibe>
	 */
	public static final String EXTRA_SUBSCRIBE_LIST = "subcribe_list";

	/**
	 * Intent's extra set by taobao-agoo-lib when getting Subscribe
	 * <p>
	 * String : Type
	 */
	public static final String EXTRA_SUBSCRIBE_TYPE = "subcribe_type";

	/**
	 * Intent's extra for the subscribe status, used when updating Subscribe
	 * <p>
	 * String : status
	 */
	public static final String EXTRA_SUBSCRIBE_STATUS = "subcribe_status";

	/**
	 * Intent's extra set by taobao-agoo-android-client on every request to
	 * the service.
	 * <p>
	 * PendingIntent : Pending
	 */
	public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	
	/**
	 * Intent's extra for the device id.
	 * <p>
	 * String : deviceId
	 */
	public static final String EXTRA_DEVICE_ID = "device_id";

	/**
	 * Intent's extra set by taobao-agoo-android-client when binding or
	 * unbinding a user.
	 * <p>
	 * String : token
	 */
	public static final String EXTRA_TOKEN = "token";

	/**
	 * Intent's extra set by taobao-agoo-android-client when registering.
	 * <p>
	 * String : appkey
	 */
	public static final String EXTRA_APP_KEY = "app_key";

	/**
	 * Intent's extra set by taobao-agoo-android-client when registering.
	 * <p>
	 * String : version
	 */
	public static final String EXTRA_VERSION = "version";

	/**
	 * Intent's extra set by taobao-agoo-android-client when registering or
	 * updating config.
	 * <p>
	 * HashMap<String,String> : config
	 */
	public static final String EXTRA_CONFIG = "config";

	/**
	 * Intent's extra set by taobao-agoo-android-client when updating config
	 * <p>
	 * boolean : appBackGround
	 */
	public static final String EXTRA_AGOO_APP_BACKGROUND = "app_background";

	/**
	 * Intent's extra set by taobao-agoo-android-client when updating config
	 * <p>
	 * int : pullInterval
	 */
	public static final String EXTRA_AGOO_PULL_INTERVAL = "pull_interval";

	/**
	 * Intent's extra set by taobao-agoo-android-client when updating config
	 * <p>
	 * startTime
	 */
	public static final String EXTRA_AGOO_START_TIME = "start_time";

	/**
	 * Intent's extra set by taobao-agoo-android-client when updating config
	 * <p>
	 * endTime
	 */
	public static final String EXTRA_AGOO_END_TIME = "end_time";

	/**
	 * Intent's extra set by taobao-agoo-android-client when updating config
	 * <p>
	 * String : push mode
	 */
	@Deprecated
	public static final String EXTRA_AGOO_PUSH_MODE = "push";

	/**
	 * Intent's extra set by taobao-agoo-android-client when updating config
	 * <p>
	 * String : head msg only
	 */
	public static final String EXTRA_AGOO_MSG_HEAD_ONLY = "msg_head_only";

	/**
	 * Intent's extra set by taobao-agoo-service when send return code.
	 * <p>
	 * String : ret_code
	 */
	public static final String EXTRA_RET_CODE = "ret_code";
	
	/**
	 * Intent's extra set by taobao-agoo-android-client when getting message
	 * content.
	 * <p>
	 * String[] : message ids
	 */
	public static final String EXTRA_MESSAGE_IDS = "message_ids";
	
	/**
	 * Intent's extra set by taobao-agoo-android-client when reading messages.
	 * <p>
	 * String[] : task ids
	 */
	public static final String EXTRA_TASK_IDS = "task_ids";

	/**
	 * Type of intent originated from the taobao-agoo-android-client library to
	 * perform a registration with the taobao-agoo-service
	 * <p>
	 * Receiver: {@link AgooService}
	 * 
	 * Arguments: extra message ({@link #EXTRA_APPLICATION_PENDING_INTENT}).
	 */
	public static final String INTENT_TO_AGOO_REGISTRATION = "android.taobao.agoo.intent.TO_REGISTER";


	/**
	 * Type of intent originated from the taobao-agoo-android-client library to
	 * perform a unregistration with the taobao-agoo-service
	 * <p>
	 * Receiver: {@link AgooService}
	 * 
	 * Arguments: extra message ({@link #EXTRA_APPLICATION_PENDING_INTENT}).
	 */
	public static final String INTENT_TO_AGOO_UNREGISTRATION = "android.taobao.agoo.intent.TO_UNREGISTER";

	/**
	 * Type of intent originated from taobao-agoo-android-client library on read
	 * message intent. It sends out the intent to taobao-agoo-service to read
	 * mesage.
	 * <p>
	 * Receiver: {@link AgooService}
	 * 
	 * Arguments: extra {@value #EXTRA_TASK_IDS} {@value #EXTRA_APPLICATION_PENDING_INTENT}.
	 */
	public static final String INTENT_TO_AGOO_READ_MESSAGES = "android.taobao.agoo.intent.TO_READ_MESSAGES";

	/**
	 * Type of intent originated from the taobao-agoo-android-client library to
	 * perform a get subscribe with the taobao-agoo-service
	 * <p>
	 * Receiver: {@link AgooService}
	 * 
	 * Arguments: extra message ({@link #EXTRA_APPLICATION_PENDING_INTENT}).
	 */
	public static final String INTENT_TO_AGOO_GET_SUBSCIRBE = "android.taobao.agoo.intent.TO_GET_SUBSCIRBE";

	/**
	 * Type of intent originated from the taobao-agoo-android-client library to
	 * perform a update subscribe with the taobao-agoo-service
	 * <p>
	 * Receiver: {@link AgooService}
	 * 
	 * Arguments: extra message ({@link #EXTRA_APPLICATION_PENDING_INTENT}).
	 */
	public static final String INTENT_TO_AGOO_UPDATE_SUBSCIRBE = "android.taobao.agoo.intent.TO_UPDATE_SUBSCIRBE";

	/**
	 * Type of intent originated from the taobao-agoo-android-client library to
	 * perform a update config with the taobao-agoo-service
	 * <p>
	 * Receiver: {@link AgooService}
	 * 
	 * Arguments: extra message ({@link #EXTRA_APPLICATION_PENDING_INTENT}).
	 */
	public static final String INTENT_TO_AGOO_UPDATE_CONFIG = "android.taobao.agoo.intent.TO_UPDATE_CONFIG";

	/**
	 * Type of intent originated from the taobao-agoo-android-client library to
	 * perform a bind user with the taobao-agoo-service
	 * <p>
	 * Receiver: {@link AgooService}
	 * 
	 * Arguments: extra message ({@link #EXTRA_APPLICATION_PENDING_INTENT}).
	 */
	public static final String INTENT_TO_AGOO_BIND_USER = "android.taobao.agoo.intent.TO_BIND_USER";

	/**
	 * Type of intent originated from the taobao-agoo-android-client library to
	 * perform a unbind user with the taobao-agoo-service
	 * <p>
	 * Receiver: {@link AgooService}
	 * 
	 * Arguments: extra message ({@link #EXTRA_APPLICATION_PENDING_INTENT}).
	 */
	public static final String INTENT_TO_AGOO_UNBIND_USER = "android.taobao.agoo.intent.TO_UNBIND_USER";

	/**
	 * Type of intent originated from the taobao-agoo-android-client library to
	 * perform a get message content with the taobao-agoo-service
	 * <p>
	 * Receiver: {@link AgooService}
	 * 
	 * Arguments: extra message ({@link #EXTRA_APPLICATION_PENDING_INTENT}).
	 */
	public static final String INTENT_TO_AGOO_GET_MSG_CONTENT = "android.taobao.agoo.intent.TO_GET_MSG_CONTENT";


	/**
	 * Type of intent originated from taobao-agoo-service on registration
	 * callback (data: {@link #EXTRA_RET_CODE}).
	 * <p>
	 * Receiver: {@link AgooBroadcastReceiver}
	 */
	public static final String INTENT_FROM_AGOO_REGISTRATION_CALLBACK = "android.taobao.agoo.intent.REGISTRATION";

	/**
	 * Type of intent originated from taobao-agoo-service on unregistration
	 * callback (data: {@link #EXTRA_RET_CODE}).
	 * <p>
	 * Receiver: {@link AgooBroadcastReceiver}
	 */
	public static final String INTENT_FROM_AGOO_UNREGISTRATION_CALLBACK = "android.taobao.agoo.intent.UNREGISTRATION";

	/**
	 * Type of intent originated from taobao-agoo-service on get subscribe
	 * callback (data: {@link #EXTRA_SUBSCRIBE_LIST} and
	 * {@link #EXTRA_SUBSCRIBE_STATUS}).
	 * <p>
	 * Receiver: {@link AgooBroadcastReceiver}
	 */
	public static final String INTENT_FROM_AGOO_GET_SUBSCIRBE_CALLBACK = "android.taobao.agoo.intent.GET_SUBSCIRBE";

	/**
	 * Type of intent originated from taobao-agoo-service on update subscribe
	 * callback (data: {@link #EXTRA_SUBSCRIBE_LIST} and
	 * {@link #EXTRA_SUBSCRIBE_STATUS}).
	 * <p>
	 * Receiver: {@link AgooBroadcastReceiver}
	 */
	public static final String INTENT_FROM_AGOO_UPDATE_SUBSCIRBE_CALLBACK = "android.taobao.agoo.intent.UPDATE_SUBSCIRBE";

	/**
	 * Type of intent originated from taobao-agoo-service on a message to be
	 * received by the application.
	 * <p>
	 * Receiver: {@link AgooBroadcastReceiver}
	 * <p>
	 * Data: {@link #EXTRA_MESSAGES}
	 */
	public static final String INTENT_FROM_AGOO_MESSAGE = "android.taobao.agoo.intent.MESSAGE";


	/**
	 * Type of intent originated from taobao-agoo-service on update config
	 * callback (data: {@link #EXTRA_RET_CODE} and {@link #EXTRA_CONFIG}).
	 * <p>
	 * Receiver: {@link AgooBroadcastReceiver}
	 */
	public static final String INTENT_FROM_AGOO_UPDATE_CONFIG = "android.taobao.agoo.intent.UPDATE_CONFIG";

	/**
	 * Type of intent originated from taobao-agoo-service on bind user
	 * callback (data: {@link #EXTRA_RET_CODE}).
	 * <p>
	 * Receiver: {@link AgooBroadcastReceiver}
	 */
	public static final String INTENT_FROM_AGOO_BIND_USER = "android.taobao.agoo.intent.BIND_USER";

	/**
	 * Type of intent originated from taobao-agoo-service on unbind user
	 * callback (data: {@link #EXTRA_RET_CODE}).
	 * <p>
	 * Receiver: {@link AgooBroadcastReceiver}
	 */
	public static final String INTENT_FROM_AGOO_UNBIND_USER = "android.taobao.agoo.intent.UNBIND_USER";

	/**
	 * Type of intent originated from taobao-agoo-service on message content
	 * callback (data: {@link #EXTRA_MESSAGES} and {@link #EXTRA_RET_CODE}).
	 * <p>
	 * Receiver: {@link AgooBroadcastReceiver}
	 */
	public static final String INTENT_FROM_AGOO_MESSAGE_CONTENT = "android.taobao.agoo.intent.MESSAGE_CONTENT";
}
