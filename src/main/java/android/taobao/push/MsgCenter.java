/*
 * Singleton that controls how push messages are received and passes every result on to registered
 * observers. init stores the application, service URLs, login, device-id source, version and app
 * key. It also creates PushBusiness, PersistentControl and PullControl, registers this receiver
 * for the daily window alarms and clock changes, and records a device-support event.
 * startReceiveMsg starts the persistent connection or pull polling according to the mode, but only
 * while enabled and inside the daily window; stopReceiveMsg stops both. Results come back through
 * the observer callbacks this class implements and are relayed to the registered observers, and
 * most public calls throw RuntimeException before init.
 */
package android.taobao.push;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.taobao.agoo.client.DO.Message;
import android.taobao.agoo.client.DO.Subscibe;
import android.taobao.common.i.ILogin;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

import com.taobao.statistic.TBS;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * MsgCenter类统一进行消息接收和模式切换管理。 所有消息来源使用{@link #startReceiveMsg()}和{@link #stopReceiveMsg()}
 * 统一管理，使用 {@link #registerMsgCenterObserver(MsgCenterObserver)} 
 * 和{@link #removeMsgCenterObserver(MsgCenterObserver)}实现注册和反注册。
 * Example：<br>
 * 
 * <pre>
 * 1、初始化：<br>
 * MsgCenter.getInstance().init(application, persistUrl, pullUrl, login, deviceId, versionName, appKey);<br>
 * 2、注册消息Observer实例：<br>
 * MsgCenter.getInstance().registerMsgCenterObserver(msgCenterObserver);<br>
 * 3、设置请求模式：<br>
 * MsgCenter.getInstance().setMode(MsgCenter.PUSH_MODE);<br>
 * 4、开始启动接收消息操作：<br>
 * MsgCenter.getInstance().startReceiveMsg();<br>
 * 5、停止接收消息操作：<br>
 * MsgCenter.getInstance().stopReceiveMsg();<br>
 * 6、注销Observer实例：<br>
 * MsgCenter.getInstance().removeMsgCenterObserver(msgCenterObserver);<br>
 * 7、设置接收消息的时间段：<br>
 * MsgCenter.getInstance().setInterval(0 * 60 * 60, 24 * 60 * 60);<br>
 * 8、设置请求时间间隔：<br>
 * MsgCenter.getInstance().setPullInterval(30);<br>
 * 9、注册设备：<br>
 * MsgCenter.getInstance().registerDevice();<br>
 * 10、获取特定消息名称服务：<br>
 * MsgCenter.getInstance().fetchSubscribe(Subscibe.SUBSCRIBE_TYPE.ALL);
 * 11、销毁服务：<br>
 * MsgCenter.getInstance().destroy();<br>
 * </pre>
 * 
 * @see MsgCenterObserver
 * @see PersistentControl
 * @see Message
 */
public class MsgCenter extends BroadcastReceiver implements MsgCenterObserver,
		MessageObserver {
	/**
	 * 推模式
	 */
	public static final int PUSH_MODE = 0;
	/**
	 * 拉模式
	 */
	public static final int PULL_MODE = 1;

	/**
	 * Statistics identifiers passed to TBS.Ext.commitEvent; PersistentControl reports each newly
	 * received message with PUSH_EVENT_PAGE, PUSH_EVENT_ID and PUSH_EVENT_TYPE_NEW.
	 */
	public static final int PUSH_EVENT_ID = 20005;
	public static final String PUSH_EVENT_PAGE = "agoo";
	public static final int AGOO_EXCEPTION_ID = 20006;
	public static final int PUSH_EVENT_TYPE_GET = 3;
	public static final int PUSH_EVENT_TYPE_NEW = 1;
	public static final int PUSH_EVENT_TYPE_READ = 4;

	/**
	 * Created lazily by getInstance; destroy sets it back to null, so the next getInstance builds
	 * a fresh instance that needs init again.
	 */
	private static MsgCenter sInstance = null;

	/**
	 * Seconds in one day, the upper bound for both ends of the window given to setInterval.
	 */
	private static final int MAX_TIME = 24 * 60 * 60;
	/**
	 * Chooses which control startReceiveMsg starts; setMode restarts receiving when this changes
	 * while started.
	 */
	private int mMode = PUSH_MODE;
	/**
	 * Set by init and cleared by destroy; init returns false while it is true, and most public
	 * operations throw while it is false.
	 */
	private boolean mInited = false;
	private PersistentControl mPersistControl;


	private PullControl mPullControl;
	PushBusiness mPushBusiness;
	// notify all msgCenterObservers
	private Vector<MsgCenterObserver> mObsList;
	// notify all apps with push message
	private Vector<MessageObserver> mMsgList;
	/**
	 * True once startReceiveMsg has passed its checks, false after stopReceiveMsg; it blocks a
	 * second start and tells setMode whether a restart is needed.
	 */
	private boolean mIsStarting;
	/**
	 * Each action is suffixed with mAppKey in initAlarm and onReceive, so the alarm broadcasts of
	 * different apps do not match each other's filters.
	 */
	private static final String ACTION_PUSH_START = "action_push_start:";
	private static final String ACTION_PUSH_END = "action_push_end:";
	/**
	 * Daily receive window in seconds since midnight. With the initial -1 values inInterval is
	 * false at every time of day, so startReceiveMsg starts nothing until setInterval has been
	 * called.
	 */
	private int mStart = -1;
	private int mEnd = -1;

	/**
	 * Built in initAlarm; startAlarm schedules both pending intents, and destroy cancels them.
	 */
	private AlarmManager mAlarmManager;
	private PendingIntent mPIStart;
	private PendingIntent mPIEnd;
	/**
	 * Package-visible state set by init and read directly by PersistentControl and the other
	 * controls that receive this object.
	 */
	Application mContext;
	// application key
	String mAppKey;
	// deviceId,
	IDeviceID mIDeviceID;
	ILogin mILogin;
	// service url
	String mPersistUrl;
	String mMessageTypes;
	String mPullUrl;
	String mVersionName;
	/**
	 * Checked only by startReceiveMsg; turning it off does not stop receiving that is already
	 * running.
	 */
	boolean mEnable = true;
	/**
	 * When true, PersistentControl passes the received message heads straight to onMessages;
	 * otherwise it asks PushBusiness for the full content.
	 */
	boolean mMsgHeadOnly = false;
	/**
	 * Package that checkDevice requires to be installed.
	 */
	private static final String GSF_PACKAGE = "com.google.android.gsf";

	private MsgCenter() {
	}

	/**
	 * get instance
	 */
	public static MsgCenter getInstance() {
		if (sInstance == null)
			sInstance = new MsgCenter();
		return sInstance;
	}

	/**
	 * init app context, service urls, login, deviceId, versionname and appkey
	 */
	public boolean init(Application context, String url, String pullUrl,
			ILogin login, IDeviceID iDI, String versionName, String key) {
		// A repeated init changes nothing and returns false.
		if (mInited)
			return false;
		mInited = true;
		mContext = context;
		mILogin = login;
		mIDeviceID = iDI;
		mPersistUrl = url;
		mPullUrl = pullUrl;
		mAppKey = key;
		mVersionName = versionName;

		// Each control gets this object so it can read the fields above and report back through
		// the observer callbacks.
		mPushBusiness = new PushBusiness(this);
		mPersistControl = new PersistentControl(this);
		mPullControl = new PullControl(this);

		// Must come after mContext and mAppKey are assigned, because initAlarm uses both to
		// register receivers and build the action names.
		initAlarm();
		// The device check does not stop init: its outcome is only recorded as a statistics event,
		// and init still returns true.
		boolean supported = true;
		try {
			checkDevice(context);
		} catch (UnsupportedOperationException e) {
			supported = false;
		}
		TBS.Ext.commitEvent(TAG, GSM_SUPPORT_EVENT,
				Boolean.valueOf(supported));
		return true;
	}

	/**
	 * 1、destory the MsgCenter Service 2、unregister all
	 * MsgCenterObservers 3、unregister all MessageObservers 4、all reference
	 * setting null
	 */
	public void destroy() {
		// Receiving is stopped first, while the controls are still referenced.
		stopReceiveMsg();

		if (null != mPersistControl) {
			mPersistControl.detroy();
			mPersistControl = null;
		}

		if (null != mPushBusiness) {
			mPushBusiness = null;
		}

		if (null != mPullControl) {
			mPullControl.destroy();
			mPullControl = null;
		}
		if (null != mContext) {
			// Removes this receiver for all three filters registered in initAlarm; this is skipped
			// when init never ran.
			mContext.unregisterReceiver(this);
		}
		if (null != mAlarmManager) {
			if (null != mPIStart) {
				mAlarmManager.cancel(mPIStart);
			}
			if (null != mPIEnd) {
				mAlarmManager.cancel(mPIEnd);
			}
		}
		if (null != mObsList) {
			mObsList.clear();
		}
		if (null != mMsgList) {
			mMsgList.clear();
		}
		mContext = null;
		mILogin = null;
		mIDeviceID = null;
		mPersistUrl = null;
		mPushBusiness = null;
		mInited = false;
		// Dropping the singleton means later calls must go through getInstance and init again.
		sInstance = null;
	}

	/**
	 * 增加消息接收Observer接口
	 * 
	 * @param observer
	 *            -消息接受的Observer接口
	 * 
	 * @see MsgCenterObserver
	 */
	public void registerMsgCenterObserver(MsgCenterObserver observer) {
		// Null observers are ignored, and an observer already in the list (by equals) is not added
		// twice.
		if (observer == null)
			return;

		if (mObsList == null)
			mObsList = new Vector<MsgCenterObserver>();

		if (!mObsList.contains(observer))
			mObsList.addElement(observer);
	}

	/**
	 * 移除消息接收Observer接口
	 * 
	 * @param observer
	 *            -消息接受的Observer接口
	 * 
	 * @see MsgCenterObserver
	 */
	public void removeMsgCenterObserver(MsgCenterObserver observer) {
		if (mObsList != null) {
			mObsList.removeElement(observer);
		}
	}

	/**
	 * notify device register
	 */
	private void notifyDeviceRegister(String result) {
		TaoLog.Logd(TAG, "notifyDeviceRegisterSuccess");
		if (mObsList == null)
			return;

		// Observers are called on a snapshot copied under the lock, so a callback that registers
		// or removes observers does not disturb the loop. Each exception is printed and the
		// remaining observers are still notified.
		java.lang.Object obsCopy[] = new java.lang.Object[this.mObsList
				.size()];
		synchronized (this) {
			mObsList.copyInto(obsCopy);
		}
		for (int i = 0, length = obsCopy.length; i < length; i++) {
			try {
				MsgCenterObserver o = (MsgCenterObserver) obsCopy[i];
				o.onRegister(result);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * register the Device, invoke after init method
	 */
	public void registerDevice() {
		// Needs init; the device registration result comes back through onRegister.
		if (!mInited) {
			throw new RuntimeException("MsgCenter hasn't been inited");
		}
		if (mPushBusiness != null) {
			mPushBusiness.register();
		}
	}

	/**
	 * Passes the bind request to PushBusiness; the result comes back through onBind.
	 */
	public void bind() {
		if (!mInited) {
			throw new RuntimeException("MsgCenter hasn't been inited");
		}
		mPushBusiness.bind();
	}

	/**
	 * Passes the unbind request to PushBusiness; the result comes back through onUnbind.
	 */
	public void unbind() {
		if (!mInited) {
			throw new RuntimeException("MsgCenter hasn't been inited");
		}
		mPushBusiness.unbind();
	}

	/**
	 * set push msg mode 1、PUSH_MODE:长连接模式 2、PULL_MODE:轮询模式 source:长连接模式和轮询模式的切换；
	 */
	public void setMode(int mode) {
		int currentMode = this.mMode;
		this.mMode = mode;
		// default PUSH_MODE, when switch mode at runtime, stop the old mode and
		// start the new mode
		if (mIsStarting && (mode != currentMode)) {
			this.stopReceiveMsg();
			this.startReceiveMsg();
		}
	}

	/**
	 * get push msg mode
	 * 
	 * @return int PUSH_MODE or PULL_MODE
	 */
	public int getMode() {
		return mMode;
	}

	/**
	 * set the message types to receive
	 */
	public void setMessageTypes(String messageTypes) {
		this.mMessageTypes = messageTypes;
	}

	/**
	 * start receive persistent/pull message source:read setting mode and start
	 * the appropriate method
	 * 
	 * @throws RuntimeException
	 *             init{@link #init} first otherwise exception
	 */
	public void startReceiveMsg() {
		if (!mInited) {
			throw new RuntimeException("MsgCenter hasn't been inited");
		}
		// Returns silently when disabled or already started, so repeated alarm or clock-change
		// broadcasts do not start a second connection.
		if (!mEnable || mIsStarting) {
			return;
		}
		TaoLog.Logi(TAG, "start to recieve msg");

		// Do not request server if out of task interval
		if (!inInterval()) {
			TaoLog.Logd(TAG, "startReceiveMsg out of Interval");
			return;
		}
		if (mMode == PUSH_MODE)

			mPersistControl.start();

		else if (mMode == PULL_MODE)
			mPullControl.start();
		mIsStarting = true;
	}

	/**
	 * stop pull & persist message source:stop persist/pull service
	 * 
	 * @see #PUSH_MODE
	 * @see #PULL_MODE
	 */
	public void stopReceiveMsg() {
		// Both controls are stopped whatever the current mode, so nothing stays running after a
		// mode switch.
		TaoLog.Logi(TAG, "stop recieve msg");
		if (mPersistControl != null)
			mPersistControl.stop();
		if (mPullControl != null)
			mPullControl.stop();
		mIsStarting = false;
	}

	/**
	 * set the pull time interval
	 * 
	 * @throws RuntimeException
	 *             没有调用{@link #init}
	 */
	public void setPullInterval(int time) {
		if (!mInited) {
			throw new RuntimeException("MsgCenter hasn't been inited");
		}
		// Logs instead of throwing when the pull control has already been released by destroy.
		if (mPullControl == null) {
			TaoLog.Logw(TAG, "pull control is null!");
		} else {
			mPullControl.setPullInterval(time);
		}
	}

	/**
	 * Callback that relays the device registration result to every MsgCenterObserver; the return
	 * value is always 0.
	 */
	@Override
	public int onRegister(String status) {
		notifyDeviceRegister(status);
		return 0;
	}

	/**
	 * fetch the subscribe subject,invoke after deviceId register
	 * 
	 * @param type
	 *            the SUBSCRIBE_TYPE to fetch
	 * @throws RuntimeException
	 *             没有调用{@link #init}
	 * 
	 */
	public void fetchSubscribe(Subscibe.SUBSCRIBE_TYPE type) {
		// Needs init; the result comes back through onSubscribe.
		if (!mInited) {
			throw new RuntimeException("MsgCenter hasn't been inited");
		}
		if (null != mPushBusiness) {
			mPushBusiness.fetchSubscribe(type);
		}
	}

	/**
	 * update the subscribe subject,invoke after deviceId register
	 * 
	 * @param status
	 *            SUBSCRIBE_STATUS for Subscribe or UnSubscribe
	 * @param data
	 *            the subscriptions to update
	 * 
	 * @throws RuntimeException
	 *             没有调用{@link #init}
	 * 
	 */
	public void updateSubscribe(Subscibe.SUBSCRIBE_STATUS status, List<Subscibe> data) {
		// Needs init; the result comes back through onUpdateSubscribe.
		if (!mInited) {
			throw new RuntimeException("MsgCenter hasn't been inited");
		}
		if (null != mPushBusiness) {
			mPushBusiness.updateSubscribe(status, data);
		}
	}

	/**
	 * 增加消息接收Observer接口
	 * 
	 * @param observer
	 *            -消息接受的Observer接口
	 * 
	 * @see MessageObserver
	 */
	public void registerMessageObserver(MessageObserver observer) {
		// This list is separate from the MsgCenterObserver list; only these observers receive
		// onMessages.
		if (observer == null)
			return;

		if (mMsgList == null)
			mMsgList = new Vector<MessageObserver>();

		if (!mMsgList.contains(observer))
			mMsgList.addElement(observer);
	}

	/**
	 * 移除消息接收Observer接口
	 * 
	 * @param observer
	 *            -消息接受的Observer接口
	 * 
	 * @see MessageObserver
	 */
	public void removeMessageObserver(MessageObserver observer) {
		if (mMsgList != null) {
			mMsgList.removeElement(observer);
		}
	}

	@Override
	public int onSubscribe(String status, Subscibe.SUBSCRIBE_STATUS type,
			List<Subscibe> data) {
		notifySubscribe(status, type, data);
		return 0;
	}

	/**
	 * Pushed messages, or error statuses with null data from PersistentControl, go to the
	 * MessageObserver list only.
	 */
	@Override
	public int onMessages(String status, Message[] data) {
		notifyMessages(status, data);
		return 0;
	}

	/**
	 * Message content goes to the MsgCenterObserver list, not to the MessageObservers.
	 */
	@Override
	public int onMessagesContent(String status, Message[] data) {
		notifyMessagesContent(status, data);
		return 0;
	}

	@Override
	public int onUpdateSubscribe(String status, Subscibe.SUBSCRIBE_STATUS type,
			List<Subscibe> data) {
		notifyUpdateSubscribe(status, type, data);
		return 0;
	}

	/**
	 * notify subscribe message data from push center
	 */
	private void notifySubscribe(String status, Subscibe.SUBSCRIBE_STATUS type,
			List<Subscibe> data) {
		TaoLog.Logd(TAG, "notifySubsribeMessage");
		if (mObsList == null)
			return;
		// notify all msgCenterObservers with push message
		java.lang.Object obsCopy[] = new java.lang.Object[this.mObsList
				.size()];
		synchronized (this) {
			mObsList.copyInto(obsCopy);
		}

		for (int i = 0, length = obsCopy.length; i < length; i++) {
			try {
				MsgCenterObserver o = (MsgCenterObserver) obsCopy[i];
				o.onSubscribe(status, type, data);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * notify push message from push center
	 */
	private void notifyMessages(String status, Message[] messages) {
		TaoLog.Logd(TAG, "notifyPushMessage");

		if (mMsgList == null)
			return;

		// notify all MessageObservers with push message
		MessageObserver[] obsCopy = new MessageObserver[this.mMsgList
				.size()];
		synchronized (this) {
			mMsgList.copyInto(obsCopy);
		}

		for (MessageObserver o : obsCopy) {
			try {
				o.onMessages(status, messages);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * notify push message from push center
	 */
	private void notifyMessagesContent(String status, Message[] messages) {
		TaoLog.Logd(TAG, "notifyPushMessage");

		if (mObsList == null)
			return;

		// notify all MsgCenterObservers with push message
		MsgCenterObserver[] obsCopy = new MsgCenterObserver[this.mObsList
				.size()];
		synchronized (this) {
			mObsList.copyInto(obsCopy);
		}

		for (MsgCenterObserver o : obsCopy) {
			try {
				o.onMessagesContent(status, messages);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void notifyUpdateSubscribe(String status, Subscibe.SUBSCRIBE_STATUS type,
			List<Subscibe> data) {
		TaoLog.Logd(TAG, "notifySubsribeMessage");
		if (mObsList == null)
			return;
		// notify all msgCenterObservers with push message
		java.lang.Object obsCopy[] = new java.lang.Object[this.mObsList
				.size()];
		synchronized (this) {
			mObsList.copyInto(obsCopy);
		}

		for (int i = 0, length = obsCopy.length; i < length; i++) {
			try {
				MsgCenterObserver o = (MsgCenterObserver) obsCopy[i];
				o.onUpdateSubscribe(status, type, data);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 设置每天接收消息的时间段
	 * 
	 * @param start
	 *            : 任务开始时间,精确到秒， 如每天早上8:00开始,则start为 8*60*60+0
	 * @param end
	 *            : 任务结束时间,精确到秒， 如每天早上10:00结束,则end为 10*60*60+0
	 */
	public void setInterval(int start, int end) {
		// Every invalid case throws the same message: start not below end, a negative value, or a
		// value above one day. For example, setInterval(100, 100) throws.
		if (start >= end || start < 0 || end < 0 || start > MAX_TIME
				|| end > MAX_TIME) {
			throw new IllegalArgumentException("Interval start >= end");
		}
		// An unchanged window leaves the existing alarms as they are.
		if (start == this.mStart && end == this.mEnd)
			return;
		// An end of exactly one day is stored as 86399, so setInterval(0, 86400) keeps the window
		// [0, 86399]. Because of this, calling it again with 86400 does not match the stored end
		// and re-arms the alarms.
		if (end == MAX_TIME)
			end = MAX_TIME - 1;
		TaoLog.Logd(TAG, "setInterval :" + start + "--" + end);
		this.mStart = start;
		this.mEnd = end;
		startAlarm();
	}

	/**
	 * Schedules two daily repeating alarms, one at each boundary of the window. setRepeating with
	 * the same PendingIntent replaces any earlier alarm, so calling this again re-arms rather than
	 * duplicates.
	 */
	private void startAlarm() {
		// the alarm time conversion millisecond
		// (intervalTime = mEnd - mStart or 24*60*60 - mEnd + mStart)*1000
		long intervalTime = (mEnd - mStart) * 1000;
		long rebootTime = (MAX_TIME - mEnd + mStart) * 1000;
		Calendar calendar = Calendar.getInstance();
		// Current local time as seconds since midnight.
		long alarmTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
				+ calendar.get(Calendar.MINUTE) * 60
				+ calendar.get(Calendar.SECOND);
		long currtime = 0;
		// Strictly inside the window, the end alarm comes first. Window 8:00–10:00 (28800–36000)
		// at 9:00 (32400): the end fires today at 10:00, and the start fires 22 hours later at
		// 8:00 the next day. At a boundary or outside the window, the start alarm comes first.
		if (alarmTime > mStart && alarmTime < mEnd) {
			currtime = mEnd;
			intervalTime = rebootTime;
		} else {
			currtime = mStart;
		}

		// Splits the chosen second count into calendar fields; for example 36000 gives 10, 0, 0.
		int hour = (int) (currtime / (60 * 60));
		int min = (int) ((currtime - hour * 60 * 60) / 60);
		int sec = (int) (currtime - hour * 60 * 60 - min * 60);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, sec);
		// The calendar keeps today's date. After the window has ended, the first start trigger is
		// already past, and AlarmManager fires it at once; startReceiveMsg then refuses because
		// inInterval is false.
		if (currtime == mEnd) {
			mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(), (24 * 60 * 60 * 1000),
					mPIEnd);
			mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis() + (long) intervalTime,
					(24 * 60 * 60 * 1000), mPIStart);
		} else if (currtime == mStart) {
			mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(), (24 * 60 * 60 * 1000),
					mPIStart);
			mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis() + (long) intervalTime,
					(24 * 60 * 60 * 1000), mPIEnd);
		}
	}

	/**
	 * register the receivers and prepare the alarm intents
	 */
	private void initAlarm() {
		// The same receiver is registered three times, once per action. ACTION_TIME_CHANGED lets
		// the alarms be rebuilt when the clock is set.
		IntentFilter filter1 = new IntentFilter(ACTION_PUSH_START + mAppKey);
		mContext.registerReceiver(this, filter1);
		IntentFilter filter2 = new IntentFilter(ACTION_PUSH_END + mAppKey);
		mContext.registerReceiver(this, filter2);
		IntentFilter filter3 = new IntentFilter(Intent.ACTION_TIME_CHANGED);
		mContext.registerReceiver(this, filter3);

		mAlarmManager = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);

		Intent startIntent = new Intent(ACTION_PUSH_START + mAppKey);
		// Both pending intents use request code 0 but different actions, so they are distinct and
		// can be cancelled separately.
		mPIStart = PendingIntent.getBroadcast(mContext, 0, startIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Intent endIntent = new Intent(ACTION_PUSH_END + mAppKey);
		mPIEnd = PendingIntent.getBroadcast(mContext, 0, endIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The start alarm calls startReceiveMsg, which still checks the window and the enable flag
		// itself.
		if (TextUtils.equals(ACTION_PUSH_START + mAppKey, action)) {
			TaoLog.Logd(TAG, "onReceive " + ACTION_PUSH_START + mAppKey);
			this.startReceiveMsg();
		} else if (TextUtils.equals(ACTION_PUSH_END + mAppKey, action)) {
			TaoLog.Logd(TAG, "onReceive " + ACTION_PUSH_END + mAppKey);
			this.stopReceiveMsg();
		} else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
			TaoLog.Logd(TAG, "onReceive "
					+ Intent.ACTION_TIME_CHANGED);
			// After a clock change the alarms are recomputed from the new time, and receiving is
			// started or stopped to match the window at once.
			startAlarm();
			if (inInterval()) {
				this.startReceiveMsg();
			} else {
				this.stopReceiveMsg();
			}
		}
	}

	public void setEnable(boolean enable) {
		this.mEnable = enable;
	}

	/**
	 * Both ends are inclusive and use local time; with 8:00–10:00, exactly 10:00:00 (36000) still
	 * counts as inside.
	 */
	private boolean inInterval() {
		Date date = new Date(System.currentTimeMillis());
		int hours = date.getHours();
		int minutes = date.getMinutes();
		int seconds = date.getSeconds();
		int now = hours * 60 * 60 + minutes * 60 + seconds;
		if (now >= mStart && now <= mEnd) {
			return true;
		}
		return false;
	}

	/**
	 * check device must be support"com.google.android.gsf"
	 * 
	 * @param context
	 */
	private static void checkDevice(Context context) {
		// Throws UnsupportedOperationException for API levels below 8 or when the GSF package is
		// not installed; init catches it and only reports it.
		final int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel < 8) {
			throw new UnsupportedOperationException(
					"Device must be at least API Level 8 (instead of "
							+ apiLevel + ")");
		}
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have "
					+ "package " + GSF_PACKAGE);
		}
	}

	/**
	 * Source of the device id; PersistentControl reads it each time a connection thread starts.
	 */
	public interface IDeviceID {
		String getDeviceId();
	}
	
	/**
	 * Relays the bind result to every MsgCenterObserver.
	 */
	@Override
	public int onBind(String status) {
		notifyBind(status);
		return 0;
	}
	
	/**
	 * Relays the unbind result to every MsgCenterObserver.
	 */
	@Override
	public int onUnbind(String status) {
		notifyUnbind(status);
		return 0;
	}
	
	private void notifyBind(String status) {
		TaoLog.Logd(TAG, "notifyBound");
		if (mObsList == null)
			return;
		// notify all msgCenterObservers with push message
		java.lang.Object obsCopy[] = new java.lang.Object[this.mObsList
				.size()];
		synchronized (this) {
			mObsList.copyInto(obsCopy);
		}

		for (int i = 0, length = obsCopy.length; i < length; i++) {
			try {
				MsgCenterObserver o = (MsgCenterObserver) obsCopy[i];
				o.onBind(status);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
	}
	
	private void notifyUnbind(String status) {
		TaoLog.Logd(TAG, "notifyUnbound");
		if (mObsList == null)
			return;
		// notify all msgCenterObservers with push message
		java.lang.Object obsCopy[] = new java.lang.Object[this.mObsList
				.size()];
		synchronized (this) {
			mObsList.copyInto(obsCopy);
		}

		for (int i = 0, length = obsCopy.length; i < length; i++) {
			try {
				MsgCenterObserver o = (MsgCenterObserver) obsCopy[i];
				o.onUnbind(status);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
	}
	
	/**
	 * 只接收消息Head
	 * @param headOnly
	 */
	public void setMsgHeadOnly(boolean headOnly) {
		this.mMsgHeadOnly = headOnly;
	}
	
	/**
	 * 通过Id获取消息内容,用于接收消息只带Head情况
	 * @param msgIds
	 */
	public void getMsgContent(String[] msgIds) {
		// A null or empty array sends no request.
		if (msgIds == null || msgIds.length <= 0) {
			return;
		}
		// Joins the ids with commas; {"a","b"} builds "a,b," and the trailing comma is cut off,
		// giving "a,b" for PushBusiness.
		String mids = "";
		for (String id : msgIds) {
			mids += id + ",";
		}
		if (!TextUtils.isEmpty(mids)) {
			mids = mids.substring(0, mids.length() - 1);
			mPushBusiness.getMessageContent(mids);
		}
		
	}

	public static final String TAG = "push_center";

	/**
	 * Event id used by init to report whether checkDevice passed.
	 */
	public static final int GSM_SUPPORT_EVENT = 28005;

	public static final int PERSISTENT_DATA = 28006;



}
