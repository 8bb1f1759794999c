/*
 * Pulls pending push messages from a server on a repeating alarm, for one app key. The constructor
 * registers this receiver for an action tied to that app key and builds the PendingIntent the
 * AlarmManager fires. start() schedules the first pull 100 ms ahead; onReceive runs
 * getMessageList, whose async response either hands messages to MsgCenter or reports an error
 * code, then schedules the next pull mInterval seconds later. mLastAlarmSet doubles as a running
 * flag: stop() sets it to -1 so no further alarms are set.
 */
package android.taobao.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.taobao.agoo.client.DO.Message;
import android.taobao.apirequest.ApiProxy;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.MultiTaskAsyncDataListener;
import android.taobao.push.util.PushUtils;
import android.taobao.util.StringHelper;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

import com.taobao.statistic.TBS;

import java.util.List;

import mtop.push.msg.neww.Data;
import mtop.push.msg.neww.Request;
import mtop.push.msg.neww.Response;

public class PullControl extends BroadcastReceiver {
	private final static String TAG = "Push_PullControl";
	private final static String ACTION_START_PULL_MSG_PREFIX = "action_start_pull_msg:";
	/**
	 * Kept in seconds and multiplied by 1000 wherever an alarm delay is computed.
	 */
	private int mInterval = 60 * 60; // sec 默认间隔一小时
	
	private AlarmManager mAlarmManager = null;
	private PendingIntent mPI = null;
	private final String ACTION_START_PULL_MSG; 
	private MsgCenter mMsgCenter;

	/**
	 * AppKey在此不可变，不能运行更新此AppKey的操作。
	 * @param msgCenter
	 */
	public PullControl(MsgCenter msgCenter) {
		mMsgCenter = msgCenter;
		// The action carries the app key, so instances for different app keys each receive only
		// their own alarm broadcasts.
		ACTION_START_PULL_MSG = ACTION_START_PULL_MSG_PREFIX + mMsgCenter.mAppKey;

		IntentFilter filter = new IntentFilter(ACTION_START_PULL_MSG);
		mMsgCenter.mContext.registerReceiver(this, filter);

		mAlarmManager = (AlarmManager) mMsgCenter.mContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ACTION_START_PULL_MSG);
		// The same action and request code 0 yield a matching PendingIntent, so cancel(mPI)
		// removes an alarm set earlier with it.
		mPI = PendingIntent.getBroadcast(mMsgCenter.mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public synchronized void start() {
		TaoLog.Logd(TAG, "start");

		if (mAlarmManager != null && mPI != null) {
			// Clears any pending alarm before the first pull is scheduled 100 ms from now.
			mAlarmManager.cancel(mPI);
		}

		startAlarm(100);
	}

	private void startAlarm(long interval) {
		TaoLog.Logd(TAG, "setAlarm: interval---" + interval);

		// A non-positive delay, for example when the remaining time has already passed, becomes
		// 100 ms so the pull fires almost at once.
		if (interval <= 0) {
			interval = 100;
		}
		// The set time lets startAlarmMaybe() work out how much of the interval is left, and a
		// value other than -1 marks scheduling as active.
		mLastAlarmSet = System.currentTimeMillis();
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, mLastAlarmSet + interval, mPI);
	}

	private void startAlarmMaybe(long interval) {
		// -1 means stopped or never started, so response callbacks do not revive a stopped
		// schedule.
		if (mLastAlarmSet != -1) { 
			startAlarm(interval);
		}
	}

	
	void stop() {
		TaoLog.Logd(TAG, "stop");
		if (mAlarmManager != null && mPI != null) {
			TaoLog.Logd(TAG, "am.cancel(pi)");
			mAlarmManager.cancel(mPI);
		}
		
		mLastAlarmSet = -1;
	}
	
	void destroy() {
		TaoLog.Logd(TAG, "onDestroy");
		stop();

		mAlarmManager = null;
		mPI = null;

		if (mMsgCenter != null && mMsgCenter.mContext != null) {
			mMsgCenter.mContext.unregisterReceiver(this);
		}
		mMsgCenter = null;
		
		mSetInterval = true;
	}

	/**
	 * Once true, polling intervals sent by the server no longer replace mInterval.
	 */
	private boolean mSetInterval = false;
	
	
	void setPullInterval(int interval) {
		if (mInterval != interval) {
			mInterval = interval;
			
			startAlarmMaybe();
		}
		
		mSetInterval = true;
	}

	private void startAlarmMaybe() {
		if (mLastAlarmSet != -1) {
			long time = System.currentTimeMillis();
			long ellapse = time - mLastAlarmSet;
			// Example: interval 3600 s and 1,000,000 ms elapsed gives left = 3,600,000 − 1,000,000
			// = 2,600,000 ms; a new interval shorter than the elapsed time gives a negative value,
			// which startAlarm turns into 100 ms.
			long left = mInterval * 1000 - ellapse;

			if (mAlarmManager != null && mPI != null) {
				mAlarmManager.cancel(mPI);
			}
			
			startAlarm(left);
		}
	}

	private long mLastAlarmSet = -1;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_START_PULL_MSG.equals(action)) {
			TaoLog.Logd(TAG, "onReceive " + ACTION_START_PULL_MSG);
			getMessageList();
		}
	}

	/**
	 * 从网络获取msg id列表
	 */
	private void getMessageList() {
		TaoLog.Logd(TAG, "getMessageList");

		String deviceId = mMsgCenter.mIDeviceID.getDeviceId();
		// The token is signgbk applied to app key, device id and stored push key joined together.
		String pushToken = StringHelper.signgbk(mMsgCenter.mAppKey + deviceId + PushUtils.getPushKey(mMsgCenter.mContext));

		if (TextUtils.isEmpty(deviceId)) {
			TaoLog.Loge(TAG, "getMessageList deviceId is null");
			// Parameter failures are reported through onMessages with a null array; no request is
			// sent, and the next alarm is set only from the response callback.
			mMsgCenter.onMessages("ER_PARAM_DEVICE_ID", null);
		} else if (TextUtils.isEmpty(pushToken)) {
			mMsgCenter.onMessages("ER_PUSHKEY_INVALID", null);
		} else {

			Request request = new Request();
			
			request.setDevice_id(deviceId);
			// Asks for at most 10 messages per pull in short polling mode.
			request.setNum(10);
			request.setPolling_mode("short");
			request.setPush_token(pushToken);

			if (!TextUtils.isEmpty(mMsgCenter.mMessageTypes)) {
				request.setType(mMsgCenter.mMessageTypes);
			}

			ApiProxy proxy = new ApiProxy(null);
			proxy.asyncApiCall(mMsgCenter.mPullUrl, request, Response.class,
					new MultiTaskAsyncDataListener() {
				@Override
				public void onProgress(Object apicontext, String desc, int current, int size) {
				}
				@Override
				public void onDataArrive(Object apicontext, ApiResult apiResult) {
					// The callback can arrive after destroy() cleared mMsgCenter; returning here
					// also skips rescheduling.
					if (mMsgCenter == null) {
						return;
					}
					if (apiResult != null) {
						if (apiResult.isSuccess()) {
							if (apiResult.isApiSuccess()) {
								TaoLog.Logd(TAG, "getMessagesId success");

								Response response = (Response)apiResult.data;
								Data data = (Data)response.getData();
								if (data != null) {
									// The server sends minutes, e.g. 30 becomes 1800 seconds; -1
									// means no interval was given.
									if (data.getPolling_interval() != -1) {
										if (!mSetInterval) {
											mInterval = data.getPolling_interval() * 60;
										}
										TaoLog.Logd(TAG, "server interval--" + mInterval);
									}

									List<Message> messages = data.getMessage_list();
									if (messages != null && messages.size() > 0) {
										for (Message message : messages) {
											// Records one statistics event per received message,
											// keyed by its task.
											TBS.Ext.commitEvent("agoo", 20005, message.getTask(), 1);
										}

										// In head-only mode messages go straight to the listener;
										// otherwise PushBusiness fetches their content.
										if (mMsgCenter.mMsgHeadOnly) {
											// head only
											Message[] messageAll = new Message[messages.size()];
											messages.toArray(messageAll);
											mMsgCenter.onMessages("SUCCESS", messageAll);
										} else {
											mMsgCenter.mPushBusiness.getMessageContent(messages);
										}
									}
								}
							} else {
								TaoLog.Logd(TAG, "getMessagesId fail:" + apiResult.errCode);

								// Internal error codes clear the stored push info before the code
								// is reported.
								if (PushUtils.isInternalError(apiResult.errCode)) {
									PushUtils.clearPushInfo(mMsgCenter.mContext);
								}
								mMsgCenter.onMessages(apiResult.errCode, null);
							}
						} else {
							TaoLog.Logd(TAG, "getMessagesId network fail:" + apiResult.errCode);
							mMsgCenter.onMessages("ERROR_NETWORK", null);
						}
					}
					
					// Runs after every response, failed or null results included, using the
					// interval possibly just updated; it does nothing once stopped.
					startAlarmMaybe(mInterval * 1000);
				}
			});
		}
	}

}
