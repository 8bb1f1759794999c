package android.taobao.agoo.client;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.PowerManager;
import android.taobao.agoo.client.DO.Message;
import android.taobao.agoo.client.DO.Subscibe;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

import com.taobao.statistic.TBS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * {@link IntentService}, which handles asynchronously Agoo messages and
 * registration status.
 * <p>
 * Intents are started by {@link AgooBroadcastReceiver}, which holds a wake
 * lock until the intent has been handled here.
 * </p>
 * <p>
 * Also in the manifest, developers must define a {@code IntentService}
 * subclass, whose name by default must be called {@code AgooIntentService}.
 * <p>
 * Example:
 * 
 * <pre class="prettyprint">
 * &lt;service android:name=&quot;.AgooIntentService&quot; android:exported="false" /&gt;
 * </pre>
 * 
 * </p>
 */
public abstract class AgooBaseIntentService extends IntentService {

	private static final String TAG = "AgooBaseIntentService";

	private static final String EXTRA_FROM_RECEIVER = "extra_from_receiver";

	/**
	 * Generated once per process, so only intents stamped by runIntentInService in this process
	 * carry a matching value; onHandleIntent ignores any other start of the service.
	 */
	private static final String RECEIVER_TOKEN = UUID.randomUUID().toString();

	private static final String WAKELOCK_KEY = "AGOO_LIB";

	/**
	 * One lock shared by all intents; it is created lazily on first receive and never cleared, so
	 * the null branches below only log.
	 */
	private static PowerManager.WakeLock sWakeLock;

	/**
	 * Guards the lazy creation and release of the shared wake lock, which receiver and service
	 * threads both touch.
	 */
	private static final Object LOCK = AgooBaseIntentService.class;

	/**
	 * 实例化提供给subclass
	 * 
	 * @param appKey
	 *            name passed to the {@link IntentService}
	 */
	public AgooBaseIntentService(String appKey) {
		super(appKey);
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		// An intent without the token (started directly rather than through the receiver) is
		// dropped here, and no wake lock is released for it, because none was acquired for it.
		boolean from_reciver = RECEIVER_TOKEN.equals(intent.getStringExtra(EXTRA_FROM_RECEIVER));

		if (from_reciver == true) {
			try {
				Context context = getApplicationContext();
				String intentAction = intent.getAction();
				String ret_code = intent.getStringExtra(AgooConstants.EXTRA_RET_CODE);

				if (TextUtils.equals(intentAction, AgooConstants.INTENT_FROM_AGOO_REGISTRATION_CALLBACK))
					handleRegistration(context, intent, ret_code);
				else if (TextUtils.equals(intentAction, AgooConstants.INTENT_FROM_AGOO_UNREGISTRATION_CALLBACK))
					handleUnregistration(context, intent, ret_code);
				else if (TextUtils.equals(intentAction, AgooConstants.INTENT_FROM_AGOO_GET_SUBSCIRBE_CALLBACK))
					handleGetSubscribe(context, intent, ret_code);
				else if (TextUtils.equals(intentAction, AgooConstants.INTENT_FROM_AGOO_UPDATE_SUBSCIRBE_CALLBACK))
					handleUpdateSubscribe(context, intent, ret_code);
				else if (TextUtils.equals(intentAction, AgooConstants.INTENT_FROM_AGOO_MESSAGE))
					handleMessage(context, intent, ret_code);
				else if (TextUtils.equals(intentAction, AgooConstants.INTENT_FROM_AGOO_UPDATE_CONFIG))
					handleUpdateConfig(context, intent, ret_code);
				else if (TextUtils.equals(intentAction, AgooConstants.INTENT_FROM_AGOO_BIND_USER))
					handleBind(context, intent, ret_code);
				else if (TextUtils.equals(intentAction, AgooConstants.INTENT_FROM_AGOO_UNBIND_USER))
					handleUnbind(context, intent, ret_code);
				else if (TextUtils.equals(intentAction, AgooConstants.INTENT_FROM_AGOO_MESSAGE_CONTENT))
					handleMsgContent(context, intent, ret_code);
			} finally {
				// Each intent that passed the token check had one acquire in runIntentInService,
				// so exactly one release here keeps the reference-counted lock balanced even when
				// a callback throws.
				synchronized (LOCK) {
					if (sWakeLock != null) {
						TaoLog.Logv(TAG, "Releasing wakelock");
						try {
							// Release can throw if the lock is already fully released; the
							// exception is reported and swallowed so the service keeps running.
							sWakeLock.release();
						} catch (RuntimeException e) {
							// try-catch to allow execution of the rest of the
							// features
							TBS.Ext.commitEvent(TAG, 20006, "onHandleIntent", e.toString());
						}

					} else {
						// should never happen during normal workflow
						TaoLog.Loge(TAG, "Wakelock reference is null");
					}
				}
			}
		}
	}

	/**
	 * Turns the parcelable array into Message[]. A missing or empty extra gives null, not an empty
	 * array; entries of another type stay null at their index, so the array keeps the original
	 * length.
	 */
	private void handleMessage(Context context, Intent intent, String ret_code) {
		Message[] messages = null;
		Parcelable[] messageArr = intent.getParcelableArrayExtra(AgooConstants.EXTRA_MESSAGES);
		if (messageArr != null && messageArr.length > 0) {
			messages = new Message[messageArr.length];

			for (int i = 0; i < messageArr.length; i++) {
				if (messageArr[i] instanceof Message) {
					messages[i] = (Message) messageArr[i];
				}
			}
		}

		// The return code is passed in the parameter the callbacks call deviceId.
		onMessage(context, ret_code, messages);
	}

	private void handleGetSubscribe(Context context, Intent intent, String ret_code) {

		ArrayList<Subscibe> list = intent.getParcelableArrayListExtra(AgooConstants.EXTRA_SUBSCRIBE_LIST);

		// The status string is parsed by getStatus; a missing extra passes null to it.
		Subscibe.SUBSCRIBE_STATUS status = Subscibe.SUBSCRIBE_STATUS.getStatus(intent.getStringExtra(AgooConstants.EXTRA_SUBSCRIBE_STATUS));

		onGetSubscribe(context, ret_code, status, list);
	}

	private void handleUpdateSubscribe(Context context, Intent intent, String ret_code) {

		ArrayList<Subscibe> list = intent.getParcelableArrayListExtra(AgooConstants.EXTRA_SUBSCRIBE_LIST);

		Subscibe.SUBSCRIBE_STATUS status = Subscibe.SUBSCRIBE_STATUS.getStatus(intent.getStringExtra(AgooConstants.EXTRA_SUBSCRIBE_STATUS));

		onUpdateSubscribe(context, ret_code, status, list);
	}

	@SuppressWarnings("unchecked")
	private void handleUpdateConfig(Context context, Intent intent, String ret_code) {
		// The unchecked cast matches what the registrar puts under the same key; a missing extra
		// yields null config.
		HashMap<String, String> config = (HashMap<String, String>) intent.getSerializableExtra(AgooConstants.EXTRA_CONFIG);

		onUpdateConfig(context, ret_code, config);
	}

	private void handleRegistration(final Context context, Intent intent, String ret_code) {

		TaoLog.Logd(TAG, "handleRegistration:  + code = " + ret_code);

		onRegistered(context, ret_code);

	}

	private void handleUnregistration(final Context context, Intent intent, String ret_code) {
		TaoLog.Logd(TAG, "handleUnregistration:  + code = " + ret_code);
		onUnregistered(context, ret_code);
	}

	private void handleBind(final Context context, Intent intent, String ret_code) {
		TaoLog.Logd(TAG, "handleRegistration:  + code = " + ret_code);

		onBind(context, ret_code);
	}

	private void handleUnbind(final Context context, Intent intent, String ret_code) {
		TaoLog.Logd(TAG, "handleRegistration:  + code = " + ret_code);

		onUnbind(context, ret_code);
	}

	/**
	 * Same conversion as handleMessage, including null for a missing or empty array.
	 */
	private void handleMsgContent(final Context context, Intent intent, String ret_code) {
		Message[] messages = null;
		Parcelable[] messageArr = intent.getParcelableArrayExtra(AgooConstants.EXTRA_MESSAGES);
		if (messageArr != null && messageArr.length > 0) {
			messages = new Message[messageArr.length];

			for (int i = 0; i < messageArr.length; i++) {
				if (messageArr[i] instanceof Message) {
					messages[i] = (Message) messageArr[i];
				}
			}
		}

		TaoLog.Logd(TAG, "handleMsgContent:  + code = " + ret_code);

		onMessageContent(context, ret_code, messages);

	}

	/**
	 * Called after a registration intent is received.
	 * <p>
	 * This is called in the context of a service.
	 * 
	 * @param context
	 *            application's context.
	 * @param deviceId
	 *            the return code sent with the registration callback.
	 */
	protected abstract void onRegistered(Context context, String deviceId);

	/**
	 * Called after the device has been unregistered.
	 * <p>
	 * This is called in the context of a service.
	 * 
	 * @param context
	 *            application's context.
	 * @param deviceId
	 *            the return code sent with the unregistration callback.
	 */
	protected abstract void onUnregistered(Context context, String deviceId);

	/**
	 * Called when a message is received.
	 * <p>
	 * This is called in the context of a service.
	 * 
	 * @param context
	 *            application's context.
	 * @param messages
	 *            messages received
	 */
	protected abstract void onMessage(Context context, String deviceId, Message[] messages);

	/**
	 * Receives the message array built by handleMsgContent, which may be null or hold null
	 * entries.
	 */
	protected abstract void onMessageContent(Context context, String deviceId, Message[] messages);

	/**
	 * ret_status and list come straight from the intent extras and may be null.
	 */
	protected abstract void onGetSubscribe(Context context, String deviceId, Subscibe.SUBSCRIBE_STATUS ret_status, List<Subscibe> list);

	protected abstract void onUpdateSubscribe(Context context, String token, Subscibe.SUBSCRIBE_STATUS ret_status, List<Subscibe> list);

	protected abstract void onUpdateConfig(Context context, String deviceId, HashMap<String,String> config);

	protected abstract void onBind(Context context, String deviceId);

	protected abstract void onUnbind(Context context, String deviceId);

	/**
	 * Called from the broadcast receiver.
	 * <p>
	 * Acquires the wake lock and starts the intent service, which then calls
	 * the respective callbacks.
	 */
	static void runIntentInService(Context context, Intent intent, String className) {
		synchronized (LOCK) {
			
			// Created here, not at class load, because the first caller is a broadcast receiver
			// with only a Context at hand.
			if (sWakeLock == null) {
				// This is called from BroadcastReceiver, there is no init.
				PowerManager pm = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
			}
		}
		
		TaoLog.Logv(TAG, "Acquiring wakelock");
		// Acquired before startService so the device cannot sleep between the receiver returning
		// and onHandleIntent running; the matching release is in onHandleIntent's finally block.
		sWakeLock.acquire();

		try {
			
			intent.setClassName(context, className);
			// Marks the intent as coming through this path; onHandleIntent checks it before doing
			// any work.
			intent.putExtra(EXTRA_FROM_RECEIVER, RECEIVER_TOKEN);
			if (context.startService(intent) == null) {
				throw new IllegalStateException("Service not found: " + className);
			}
		} catch (Exception e) {
			// startService failed, so onHandleIntent will never release this acquire; it is
			// released here instead.
			synchronized (LOCK) {
				if (sWakeLock != null) {
					TaoLog.Logv(TAG, "Releasing wakelock");
					try {
						sWakeLock.release();
					} catch (RuntimeException runtimeE) {
						// try-catch to allow execution of the rest of the
						// features
						TBS.Ext.commitEvent(TAG, 20006, "runIntentInService", runtimeE.toString());
					}
				} else {
					// should never happen during normal workflow
					TaoLog.Loge(TAG, "Wakelock reference is null");
				}
			}
		}
		
	}

}
