/*
 * Runs a background service through which client apps register with a push message center, then
 * relays their requests and the center's results as ordered broadcasts. A request arrives as a
 * start intent carrying a PendingIntent. Its target package keys an in-memory map of per-client
 * records. Each handler looks up that record and calls its MsgCenter, and the observers built in
 * newMsgCenter broadcast the results back to that package. Registered records are serialized into
 * shared preferences and reloaded 90 seconds after creation. A network receiver and a battery
 * receiver, driven through a Handler that calls back into this service, re-apply each client's
 * delivery mode, and pull mode replaces push mode while the battery is low.
 */
package android.taobao.agoo.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.taobao.agoo.client.DO.Subscibe;
import android.taobao.common.i.IDeviceIDManager;
import android.taobao.common.i.ILogin;
import android.taobao.deviceid.DeviceIDManager;
import android.taobao.push.MessageObserver;
import android.taobao.push.MsgCenter;
import android.taobao.push.MsgCenterObserver;
import android.taobao.push.util.PushUtils;
import android.taobao.util.Base64;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

import com.taobao.statistic.TBS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AgooService extends Service implements Handler.Callback{
	private static final String TAG = "AgooService";
	private static final String AGOO_INFO_STORAGE = "agoo_info";
	private static final String KEY_INFO_PREFIX = "info";
	private static final String KEY_COUNT = "count";
	private static final String PERMISSION_POSTFIX = ".permission.agoo";
	private static final String PUSH_URL = "http://api.m.taobao.com:9999/rest/api3.do?";
	private static final String  PULL_URL = "https://api.m.taobao.com/rest/api3.do?";
	/**
	 * Keyed by the requesting client's target package. handleRegister refuses a new entry while
	 * any entry exists, but restoreInfo may load several stored records.
	 */
	private HashMap<String, ClientInfo> mInfoMap = new HashMap<String, ClientInfo>();
	private IDeviceIDManager mDeviceIDManager;
	private NetworkReceiver mNetworkReceiver;
	/**
	 * Counts connectivity broadcasts so NetworkReceiver ignores the first one it receives and
	 * reacts only to later ones.
	 */
	private int mNetRecvCount = 0;
	private BatteryReceiver mBatteryReceiver;
	private Handler mHanlder;
	private static final int MSG_MODE_WHAT = 100;
	private static final int MSG_RESTORE_WHAT = 101;
	private static final int MSG_NET_AVAIALBE_WHAT = 102;
	/**
	 * How long handleUpdateConfig waits before an app_background change is applied by
	 * handleMessage.
	 */
	private static final int MODE_DELAYED_TIME = 90*1000;
	private static final int NET_AVAIALBE_DELAYED_TIME = 15*1000; //延迟15秒
	private static final int RESTORE_DELAYED_TIME = 90*1000; //启动后延迟90秒
	/**
	 * Last app_background mode queued from a client update, shared across all clients. It starts
	 * at -1, which no parsed value equals, so the first such update always queues a message.
	 */
	private int mLastMsgMode = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		TaoLog.Logd(TAG, "onCreate");
		mDeviceIDManager = DeviceIDManager.getInstance();
		mNetworkReceiver = new NetworkReceiver();
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkReceiver, intentFilter);
		mNetRecvCount = 0;
		
		mBatteryReceiver = new BatteryReceiver();
		IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mBatteryReceiver, batteryIntentFilter);
		
		mHanlder = new Handler(this);
		// Restoring is delayed, so mInfoMap is empty for the first 90 seconds. A package that
		// registers in that window is skipped later by restoreInfo.
		mHanlder.sendEmptyMessageDelayed(MSG_RESTORE_WHAT, RESTORE_DELAYED_TIME);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			// The caller is identified by the PendingIntent's target package, not by a plain
			// string extra. An intent with no PendingIntent under "app" is dropped without a
			// reply, as is any unknown action.
			Parcelable par = intent.getParcelableExtra("app");
			String packagePath = null;
			if (par instanceof PendingIntent) {
				packagePath = ((PendingIntent)par).getTargetPackage();
			}
			if (packagePath != null) {
				String action = intent.getAction();
				if (TextUtils.equals(action, "android.taobao.agoo.intent.TO_REGISTER")) {
					handleRegister(intent, packagePath);
				} else if (TextUtils.equals(action, "android.taobao.agoo.intent.TO_UNREGISTER")) {
					handleUnregister(intent, packagePath);
				} else if (TextUtils.equals(action, "android.taobao.agoo.intent.TO_GET_SUBSCIRBE")) {
					handleGetSubscribe(intent, packagePath);
				} else if (TextUtils.equals(action, "android.taobao.agoo.intent.TO_UPDATE_SUBSCIRBE")) {
					handleUpdateSubscribe(intent, packagePath);
				} else if (TextUtils.equals(action, "android.taobao.agoo.intent.TO_UPDATE_CONFIG")) {
					handleUpdateConfig(intent, packagePath);
				} else if (TextUtils.equals(action, "android.taobao.agoo.intent.TO_BIND_USER")) {
					handleBindUser(intent, packagePath);
				} else if (TextUtils.equals(action, "android.taobao.agoo.intent.TO_UNBIND_USER")) {
					handleUnbindUser(intent, packagePath);
				} else if (TextUtils.equals(action, "android.taobao.agoo.intent.TO_GET_MSG_CONTENT")) {
					handleMsgContent(intent, packagePath);
				} else if (TextUtils.equals(action, "android.taobao.agoo.intent.TO_READ_MESSAGES")) {
					handleReadMessages(intent, packagePath);
				}
			}
		}
	}
	
	/**
	 * Records one statistics event per task id. Nothing is recorded for an unregistered package or
	 * a missing array, and no reply is broadcast.
	 */
	private void handleReadMessages(Intent intent, String packagePath) {
		ClientInfo info = mInfoMap.get(packagePath);
		if (info != null && info.register) {
			String[] taskIds = intent.getStringArrayExtra("task_ids");
			if (taskIds != null) {
				for (String taskId : taskIds) {
					TBS.Ext.commitEvent("agoo", 20005, taskId, 4);
				}
			}
		}
	}
	
	/**
	 * Serializes a clone whose msgCenter is cleared, so the stored record carries no MsgCenter
	 * while the live record keeps its own; restoreInfo builds a fresh one. The bytes are
	 * Base64-encoded under "info" plus the index, e.g. "info0". An IO or clone failure is only
	 * logged, and that index stays unwritten.
	 */
	private void saveInfo(ClientInfo clientInfo, int appIndex) {
		SharedPreferences sh = getSharedPreferences(AGOO_INFO_STORAGE, Context.MODE_PRIVATE);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos;
		TaoLog.Logd(TAG, "saveInfo");
		try {
			ClientInfo infoClone = (ClientInfo) clientInfo.clone();
			infoClone.msgCenter = null;
			oos = new ObjectOutputStream(baos);
			oos.writeObject(infoClone);
			String productBase64 = new String(Base64.encodeBase64(baos.toByteArray()));
			SharedPreferences.Editor editor = sh.edit();
			TaoLog.Logd(TAG, "save key:" + KEY_INFO_PREFIX  + appIndex);
			editor.putString(KEY_INFO_PREFIX+appIndex, productBase64);
			editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}
	
	private void restoreInfo() {
		SharedPreferences sh = getSharedPreferences(AGOO_INFO_STORAGE, Context.MODE_PRIVATE);
		// The stored count includes unregistered entries that saveInfos did not write, so missing
		// or empty keys are skipped rather than ending the loop.
		int appNumber = sh.getInt(KEY_COUNT, 0);
		TaoLog.Logd(TAG, "restoreInfo count = " + appNumber);
		for (int i = 0; i < appNumber; i++) {
			String productBase64 = sh.getString(KEY_INFO_PREFIX+i, null);
			if (TextUtils.isEmpty(productBase64)) {
				TaoLog.Logd(TAG, "restoreInfo  = " + productBase64);
				continue;
			}
			byte[] base64Bytes = Base64.decodeBase64(productBase64.getBytes());
			ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
			ObjectInputStream bis;
			try {
				bis = new ObjectInputStream(bais);
				try {
					ClientInfo clientInfo = (ClientInfo) bis.readObject();
					if (clientInfo != null) {
						// Records with no package, or whose package is already in the map (for
						// example one registered during the startup delay), are not loaded.
						if (TextUtils.isEmpty(clientInfo.packagePath) || mInfoMap.containsKey(clientInfo.packagePath)) {
							TaoLog.Logd(TAG, "restoreInfo  already registered:" + clientInfo.appKey);
							continue;
						}
						TaoLog.Logd(TAG, "restoreInfo config:" + clientInfo.toString());
						// The record must be in the map before newMsgCenter, because its token and
						// device ID callbacks look the record up by package. It also needs its new
						// MsgCenter before updateConfig, which calls into msgCenter.
						mInfoMap.put(clientInfo.packagePath, clientInfo);
						clientInfo.msgCenter = newMsgCenter(clientInfo.appVersion, clientInfo.packagePath, clientInfo.appKey);
						updateConfig(clientInfo, true);
						if (clientInfo.register) {
							TaoLog.Logd(TAG, "restoreInfo  start app key:" + clientInfo.appKey);
							clientInfo.msgCenter.startReceiveMsg();
						}
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Clears the whole store first so indexes left by an earlier, larger map disappear. It then
	 * writes the total entry count and saves only registered records at their index. Example: two
	 * entries with only the second registered gives count 2 and only "info1" written.
	 */
	private void saveInfos(boolean needDestroy) {
		SharedPreferences sh = getSharedPreferences(AGOO_INFO_STORAGE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sh.edit();
		editor.clear();
		editor.commit();
		Object[] objs = mInfoMap.entrySet().toArray();
		editor = sh.edit();
		editor.putInt(KEY_COUNT, objs.length);
		editor.commit();
		for (int i = 0; i < objs.length; i++) {
			Map.Entry<String, ClientInfo> entry = (Map.Entry<String, ClientInfo>) objs[i];
			ClientInfo clientInfo =  entry.getValue();
			if (clientInfo != null && clientInfo.register) {
				saveInfo(clientInfo, i);
			}
			// needDestroy is true only from onDestroy, where every record is torn down after its
			// save.
			if(needDestroy){
				clientInfo.destroy();
			}
		}
	}

	@Override
	public void onDestroy() {
		TaoLog.Logd(TAG, "onDestroy");
		// Pending mode, restore and network messages are dropped before the records are destroyed,
		// so none of them runs against a destroyed MsgCenter.
		mHanlder.removeCallbacksAndMessages(null);
		saveInfos(true);	
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so each call is guarded separately and the second still runs.
		try{
			if (mNetworkReceiver != null) {
				unregisterReceiver(mNetworkReceiver);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		try{
			if (mBatteryReceiver != null) {
				unregisterReceiver(mBatteryReceiver);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Checks run in order: app_key present, package not yet in the map, map empty. So only one
	 * client can be registered at a time, and each failure is reported as a REGISTRATION
	 * broadcast.
	 */
	private void handleRegister(Intent intent, String packagePath) {
		String appKey = intent.getStringExtra("app_key");
		if (TextUtils.isEmpty(appKey)) {
			sendRegisterRet(packagePath, "ER_PARAM_APP_KEY");
		} else if (mInfoMap.containsKey(packagePath)) {
			sendRegisterRet(packagePath, "ERROR_ALREADY_REGISTERED");
		} else if (mInfoMap.size()  > 0) {
			sendRegisterRet(packagePath, "ERROR_NOT_SUPPORT_MULTI_DEVICE");
		} else {
			ClientInfo info = new ClientInfo();
			info.packagePath = packagePath;
			String deviceID = intent.getStringExtra("device_id");
			// Without a device_id extra, the ID comes from the device ID manager, waiting at most
			// 2 seconds. A timeout, interruption or failure leaves deviceID null, which produces
			// ERROR_CREATE_DEVICE_ID. deviceManager records where the ID came from, so
			// dealWithAgooRetCode knows whether to clear the manager's cached ID.
			if(TextUtils.isEmpty(deviceID)){
				info.deviceManager = true;
				Future<String> stringPresent = mDeviceIDManager.getDeviceID(this, appKey);
				try {
					try {
						info.deviceID = stringPresent.get(2, TimeUnit.SECONDS);
					} catch (TimeoutException e) {
						e.printStackTrace();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}		
			}else{
				info.deviceManager = false;
				info.deviceID = deviceID;
			}
			
			if (TextUtils.isEmpty(info.deviceID)) {
				sendRegisterRet(packagePath, "ERROR_CREATE_DEVICE_ID");
			} else {
				// The record enters the map before its MsgCenter is built because the MsgCenter
				// callbacks read it by package. Its register flag stays false until onRegister
				// reports SUCCESS, so the other handlers reject this package until then. The final
				// reply comes later from onRegister.
				mInfoMap.put(packagePath, info);
				info.appKey = appKey;
				String version = intent.getStringExtra("version");
				info.appVersion = version;
				info.msgCenter = newMsgCenter(version, packagePath, appKey);			
				@SuppressWarnings("unchecked")
				HashMap<String, String> config = (HashMap<String, String>) intent.getSerializableExtra("config");
				info.config = config;
				updateConfig(info, true);
				
				info.msgCenter.registerDevice();
			}
		}
	}

	/**
	 * A record still awaiting registration counts as present and is removed too. saveInfos then
	 * rewrites storage without it.
	 */
	private void handleUnregister(Intent intent, String packagePath) {
		String retCode = "ERROR_NOT_REGISTERED";
		if (mInfoMap.containsKey(packagePath)) {
			retCode = "SUCCESS";
			ClientInfo info = mInfoMap.get(packagePath);
			unregister(info);
			saveInfos(false);
		}
		// The service stops whenever the map ends up empty, even if the package was never present.
		if (mInfoMap.isEmpty()) {
			stopSelf();
		}
		Intent intentRet = new Intent("android.taobao.agoo.intent.UNREGISTRATION");
		intentRet.putExtra("ret_code", retCode);		
		intentRet.addCategory(packagePath);
		// The category limits delivery to the client's matching filter, and receivers must hold
		// the package-specific permission to get the reply.
		sendOrderedBroadcast(intentRet, packagePath + PERMISSION_POSTFIX);
	}
	
	/**
	 * On success the result arrives later through MsgCenterObserverImpl.onSubscribe. Only the
	 * not-registered reply is sent from here.
	 */
	private void handleGetSubscribe(Intent intent, String packagePath) {
		ClientInfo info = mInfoMap.get(packagePath);
		if (info != null && info.register) {
			Subscibe.SUBSCRIBE_TYPE type = Subscibe.SUBSCRIBE_TYPE.getType(intent.getStringExtra("subcribe_type"));
			info.msgCenter.fetchSubscribe(type);
		} else {
			Intent intentRet = new Intent("android.taobao.agoo.intent.GET_SUBSCIRBE");
			intentRet.putExtra("ret_code", "ERROR_NOT_REGISTERED");
			intentRet.addCategory(packagePath);
			sendOrderedBroadcast(intentRet, packagePath + PERMISSION_POSTFIX);
		}
	}
	
	/**
	 * The result of a successful call is broadcast later by
	 * MsgCenterObserverImpl.onUpdateSubscribe.
	 */
	private void handleUpdateSubscribe(Intent intent, String packagePath) {
		ClientInfo info = mInfoMap.get(packagePath);
		if (info != null && info.register) {
			Subscibe.SUBSCRIBE_STATUS status = Subscibe.SUBSCRIBE_STATUS.getStatus(intent.getStringExtra("subcribe_status"));
			ArrayList<Subscibe> subList = intent.getParcelableArrayListExtra("subcribe_list");
			info.msgCenter.updateSubscribe(status, subList);
		} else {
			Intent intentRet = new Intent("android.taobao.agoo.intent.UPDATE_SUBSCIRBE");
			intentRet.putExtra("ret_code", "ERROR_NOT_REGISTERED");
			intentRet.addCategory(packagePath);
			sendOrderedBroadcast(intentRet, packagePath + PERMISSION_POSTFIX);
		}
	}
	
	/**
	 * Replaces the whole config map. Storage is rewritten only when updateConfig applied a "push"
	 * value, while an app_background change is saved later by handleMessage. The reply is SUCCESS
	 * and echoes the config even if some values failed to parse.
	 */
	private void handleUpdateConfig(Intent intent, String packagePath) {
		ClientInfo info = mInfoMap.get(packagePath);
		if (info != null && info.register) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> config = (HashMap<String, String>) intent.getSerializableExtra("config");
			info.config  = config;
			if(updateConfig(info, false)){
				saveInfos(false);
			}
			Intent intentRet = new Intent("android.taobao.agoo.intent.UPDATE_CONFIG");
			intentRet.putExtra("ret_code", "SUCCESS");
			intentRet.putExtra("config", config);
			intentRet.addCategory(packagePath);
			sendOrderedBroadcast(intentRet, packagePath + PERMISSION_POSTFIX);
		} else {
			Intent intentRet = new Intent("android.taobao.agoo.intent.UPDATE_CONFIG");
			intentRet.putExtra("ret_code", "ERROR_NOT_REGISTERED");
			intentRet.addCategory(packagePath);
			sendOrderedBroadcast(intentRet, packagePath + PERMISSION_POSTFIX);
		}
	}
	
	/**
	 * Each key is parsed in its own try block, so a bad number skips only that setting. It needs
	 * info.msgCenter set whenever the config has keys. It returns true only when a "push" value
	 * was parsed and applied.
	 */
	private boolean updateConfig(ClientInfo info, boolean startFromService) {
		boolean updateModeFlag = false;
		if (info != null) {
			HashMap<String, String> config = info.config;
			if (config != null) {
				try {
					String strStart = config.get("start_time");
					String strEnd = config.get("end_time");
					if (!TextUtils.isEmpty(strStart) && !TextUtils.isEmpty(strEnd)) {
						// Both bounds must be present. start is offset by a value
						// PushUtils.getRandom derives from the device ID, while end is passed on
						// unchanged.
						int start = Integer.parseInt(strStart);
						start += PushUtils.getRandom(30*60, info.deviceID);
						int end = Integer.parseInt(strEnd);
						info.msgCenter.setInterval(start, end);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				try {
					String strInterval = config.get("pull_interval");
					if (!TextUtils.isEmpty(strInterval)) {
						int interval = Integer.parseInt(strInterval);
						info.msgCenter.setPullInterval(interval);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				try {
					String push = config.get("push");
					if (!TextUtils.isEmpty(push)) {
						// 模式 0 为 push 方式, 1 为 pull 方式
						int mode = Integer.parseInt(push);
						// A value above zero selects push: "1" gives 0, while "0" or "-1" gives 1.
						// info.mode keeps the chosen mode, but MsgCenter gets pull mode while the
						// battery is low, so restartAll and BatteryReceiver can restore the choice
						// later.
						if (mode > 0) {
							mode = 0;
						} else {
							mode = 1;
						}
						info.mode = mode;
						if (mBatteryReceiver != null) {
							if (!mBatteryReceiver.getBatteryOK()) {
								if (mode == 0) {
									mode = 1;
								}
							}
						}
						info.msgCenter.setMode(mode);
						updateModeFlag = true;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				try {
					String msgHeadOnly = config.get("msg_head_only");
					if (!TextUtils.isEmpty(msgHeadOnly)) {
						int isOnly = Integer.parseInt(msgHeadOnly);
						info.msgCenter.setMsgHeadOnly(isOnly > 0);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// app_background above zero gives mode 1 (pull), otherwise 0 (push). On register
				// or restore it is applied at once and overrides "push", since it is handled later
				// in this method.
				try {
					String mode = config.get("app_background");
					int iMode = 0;
					if (!TextUtils.isEmpty(mode)) {
						int tmp = Integer.parseInt(mode);
						if (tmp > 0) {
							iMode = 1;
						} else {
							iMode = 0;
						}
						if (startFromService) {
							info.mode = iMode;
							if (mBatteryReceiver != null) {
								if (!mBatteryReceiver.getBatteryOK()) {
									if (iMode == 0) {
										iMode = 1;
									}
								}
							}
							info.msgCenter.setMode(iMode);
						} else {
							// A client update is applied only after MODE_DELAYED_TIME, and each
							// new value replaces any pending message. Example: "1" then "0" within
							// 90 seconds leaves only the mode 0 message. Repeating the last queued
							// value queues nothing.
							if (iMode != mLastMsgMode) {
								mLastMsgMode = iMode;
								Message msg = Message.obtain();
								msg.what = MSG_MODE_WHAT;
								msg.arg1 = iMode;
								msg.obj = info;
								mHanlder.removeMessages(MSG_MODE_WHAT);
								mHanlder.sendMessageDelayed(msg, MODE_DELAYED_TIME);
							}
						}
					}	
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return updateModeFlag;
	}
	
	private void handleBindUser(Intent intent, String packagePath) {
		ClientInfo info = mInfoMap.get(packagePath);
		if (info != null && info.register) {
			String token = intent.getStringExtra("token");
			// The token must be set before bind() because the ILogin callback returns info.token
			// as the session ID. The reply comes from MsgCenterObserverImpl.onBind.
			info.token = token;
			info.msgCenter.bind();
		} else {
			Intent intentRet = new Intent("android.taobao.agoo.intent.BIND_USER");
			intentRet.putExtra("ret_code", "ERROR_NOT_REGISTERED");
			intentRet.addCategory(packagePath);
			sendOrderedBroadcast(intentRet, packagePath + PERMISSION_POSTFIX);
		}
	}
	
	private void handleUnbindUser(Intent intent, String packagePath) {
		ClientInfo info = mInfoMap.get(packagePath);
		if (info != null && info.register) {
			// Clearing the token first means the ILogin callback returns null from now on. The
			// reply comes from MsgCenterObserverImpl.onUnbind.
			info.token = null;
			info.msgCenter.unbind();
		} else {
			Intent intentRet = new Intent("android.taobao.agoo.intent.UNBIND_USER");
			intentRet.putExtra("ret_code", "ERROR_NOT_REGISTERED");
			intentRet.addCategory(packagePath);
			sendOrderedBroadcast(intentRet, packagePath + PERMISSION_POSTFIX);
		}
	}
	
	private void handleMsgContent(Intent intent, String packagePath) {
		ClientInfo info = mInfoMap.get(packagePath);
		if (info != null && info.register) {
			String[] msgIds = intent.getStringArrayExtra("message_ids");
			// Fetched contents arrive later through MsgCenterObserverImpl.onMessagesContent.
			info.msgCenter.getMsgContent(msgIds);
		} else {
			Intent intentRet = new Intent("android.taobao.agoo.intent.MESSAGE_CONTENT");
			intentRet.putExtra("ret_code", "ERROR_NOT_REGISTERED");
			intentRet.addCategory(packagePath);
			sendOrderedBroadcast(intentRet, packagePath + PERMISSION_POSTFIX);
		}
	}

	/**
	 * Broadcasts incoming messages to the one package it was created for.
	 */
	private class MessageObserverImpl implements MessageObserver {
		private static final String TAG = "MessageObserverImpl";
		private String mPackagePath;
		
		public MessageObserverImpl(String packagePath) {
			mPackagePath = packagePath;
		}
		
		@Override
		public int onMessages(String ret, android.taobao.agoo.client.DO.Message[] messages) {
			TaoLog.Logd(TAG, "onPushMessage");
			// The record is read before dealWithAgooRetCode, which may remove it from the map.
			ClientInfo info = mInfoMap.get(mPackagePath);
			String errorCode = dealWithAgooRetCode(ret, mPackagePath);
			// An error result while in push mode drops this client's MsgCenter to pull mode. The
			// messages are still broadcast with the translated code.
			if (info != null && info.msgCenter != null && info.msgCenter.getMode() == 0) {
				if (!TextUtils.equals(errorCode, "SUCCESS")) {
					info.msgCenter.setMode(1);
				}
			}			
			Intent intentRet = new Intent("android.taobao.agoo.intent.MESSAGE");
			intentRet.putExtra("messages", messages);
			intentRet.putExtra("ret_code", errorCode);
			intentRet.addCategory(mPackagePath);
			sendOrderedBroadcast(intentRet, mPackagePath + PERMISSION_POSTFIX);
			return 0;
		}
		
	}
	
	/**
	 * Turns each MsgCenter result into an ordered broadcast for one package, with the return code
	 * translated by dealWithAgooRetCode.
	 */
	private class MsgCenterObserverImpl implements MsgCenterObserver {
		private static final String TAG = "MsgCenterObserverImpl";
		private String mPackagePath;
		
		public MsgCenterObserverImpl(String packagePath) {
			mPackagePath = packagePath;
		}
		
		@Override
		public int onSubscribe(String ret,
				Subscibe.SUBSCRIBE_STATUS status, List<Subscibe> list) {
			TaoLog.Logd(TAG, "fetchSubcribe");
			String errorCode = dealWithAgooRetCode(ret,mPackagePath);
			Intent intentRet = new Intent("android.taobao.agoo.intent.GET_SUBSCIRBE");
			intentRet.putExtra("ret_code", errorCode);								
			// The list and status are optional extras, and the status is sent as its string form.
			if (list != null) {
				intentRet.putParcelableArrayListExtra("subcribe_list", (ArrayList<? extends Parcelable>) list);
			}
			if (status != null) {
				intentRet.putExtra("subcribe_status", status.toString());
			}
			intentRet.addCategory(mPackagePath);
			sendOrderedBroadcast(intentRet, mPackagePath + PERMISSION_POSTFIX);
			return 0;
		}

		@Override
		public int onUpdateSubscribe(String ret,
				Subscibe.SUBSCRIBE_STATUS status, List<Subscibe> list) {
			TaoLog.Logd(TAG, "updateSubcribe");
			String errorCode = dealWithAgooRetCode(ret, mPackagePath);
			Intent intentRet = new Intent("android.taobao.agoo.intent.UPDATE_SUBSCIRBE");
			intentRet.putExtra("ret_code", errorCode);	
			// Same layout as onSubscribe, under the UPDATE_SUBSCIRBE action.
			if (list != null) {
				intentRet.putParcelableArrayListExtra("subcribe_list", (ArrayList<? extends Parcelable>) list);
			}
			if (status != null) {
				intentRet.putExtra("subcribe_status", status.toString());
			}
			intentRet.addCategory(mPackagePath);
			sendOrderedBroadcast(intentRet, mPackagePath + PERMISSION_POSTFIX);
			return 0;
		}

		@Override
		public int onRegister(String ret) {
			TaoLog.Logd(TAG, "onRegister");
			ClientInfo info = mInfoMap.get(mPackagePath);
			// The register flag is set before translating the code. Otherwise dealWithAgooRetCode
			// would turn SUCCESS into ERROR_NOT_REGISTERED, since the record was still
			// unregistered.
			if (TextUtils.equals(ret, "SUCCESS")) {
				info.register = true;
				info.msgCenter.startReceiveMsg();
				saveInfos(false);
			}
			String errorCode = dealWithAgooRetCode(ret, mPackagePath);
			// Any other result removes the record, so the client can try registering again.
			if (!TextUtils.equals(errorCode, "SUCCESS")) {
				unregister(info);
			}
			sendRegisterRet(mPackagePath, errorCode);
			return 0;
		}

		@Override
		public int onBind(String ret) {
			TaoLog.Logd(TAG, "onBind");
			
			// Both bind and unbind results are reported only as a translated code, with no other
			// payload.
			String errorCode = dealWithAgooRetCode(ret, mPackagePath);
			Intent intentRet = new Intent("android.taobao.agoo.intent.BIND_USER");
			intentRet.putExtra("ret_code", errorCode);
			intentRet.addCategory(mPackagePath);
			sendOrderedBroadcast(intentRet, mPackagePath + PERMISSION_POSTFIX);
			return 0;
		}
		
		@Override
		public int onMessagesContent(String ret, android.taobao.agoo.client.DO.Message[] messages) {
			TaoLog.Logd(TAG, "onMessagesContent");
			String errorCode = dealWithAgooRetCode(ret, mPackagePath);
			Intent intentRet = new Intent("android.taobao.agoo.intent.MESSAGE_CONTENT");
			intentRet.putExtra("ret_code", errorCode);
			intentRet.putExtra("messages", messages);
			intentRet.addCategory(mPackagePath);
			sendOrderedBroadcast(intentRet, mPackagePath + PERMISSION_POSTFIX);
			return 0;
		}
	
		@Override
		public int onUnbind(String ret) {
			TaoLog.Logd(TAG, "onUnbind");

			String errorCode = dealWithAgooRetCode(ret, mPackagePath);
			Intent intentRet = new Intent("android.taobao.agoo.intent.UNBIND_USER");
			intentRet.putExtra("ret_code", errorCode);
			intentRet.addCategory(mPackagePath);
			sendOrderedBroadcast(intentRet, mPackagePath + PERMISSION_POSTFIX);
			return 0;
		}

	}
	
	/**
	 * Initializes the instance returned by MsgCenter.getInstance with the push and pull endpoints
	 * and two callbacks, then attaches the per-package observers. The callbacks read mInfoMap at
	 * call time, so they see later bind and unbind changes and return null once the record is
	 * removed. getNick and getEcode always return null.
	 */
	private MsgCenter newMsgCenter(String version, String packagePath, String appKey) {
		MessageObserverImpl pushObserverImpl = new MessageObserverImpl(packagePath);
		MsgCenterObserverImpl msgCenterObserverImpl = new MsgCenterObserverImpl(packagePath);
		MsgCenter msgCenter = MsgCenter.getInstance();
		msgCenter.init(getApplication(), PUSH_URL, PULL_URL, new ILogin() {
			
			@Override
			public String getSid() {
				ClientInfo info = mInfoMap.get(packagePath);
				if (info != null) {
					return info.token;
				} else {
					return null;
				}
			}
			
			@Override
			public String getNick() {
				return null;
			}
			
			@Override
			public String getEcode() {
				return null;
			}
		}, new MsgCenter.IDeviceID() {
			
			@Override
			public String getDeviceId() {
				ClientInfo info = mInfoMap.get(packagePath);
				if (info != null) {
					return info.deviceID;
				} else {
					return null;
				}
			}
		}, version, appKey);
		msgCenter.registerMessageObserver(pushObserverImpl);
		msgCenter.registerMsgCenterObserver(msgCenterObserverImpl);
		return msgCenter;
	}
		
	/**
	 * Sends the registration result to one package, limited by category and by that package's
	 * permission.
	 */
	private void sendRegisterRet(String packagePath, String retCode) {
		Intent intent = new Intent("android.taobao.agoo.intent.REGISTRATION");
		intent.putExtra("ret_code", retCode);		
		intent.addCategory(packagePath);
		sendOrderedBroadcast(intent, packagePath + PERMISSION_POSTFIX);
	}
	
	/**
	 * Only destroys and drops the record. Callers that need storage updated, such as
	 * handleUnregister, call saveInfos themselves.
	 */
	private void unregister(ClientInfo info) {
		if (info != null) {
			info.destroy();
			mInfoMap.remove(info.packagePath);
		}
	}
	
	/**
	 * Translates a server code and removes the record on device errors. ER_DEVICE_APP_NOT_MATCH
	 * keeps its code, and the manager's cached ID is cleared if the ID came from it. Device-ID
	 * errors that PushUtils.isInternalError accepts become ERROR_REGISTERED_OUT_OF_DATE for
	 * manager IDs, e.g. ER_DEVICE_NOT_FOUND, and keep their code otherwise. Other internal errors
	 * also become out-of-date. Any non-internal code for a missing or unregistered record becomes
	 * ERROR_NOT_REGISTERED.
	 */
	private String dealWithAgooRetCode(String errorCode, String packagePath) {
		ClientInfo info = mInfoMap.get(packagePath);
		if (info != null && TextUtils.equals(errorCode, "ER_DEVICE_APP_NOT_MATCH")) {
			if (info.deviceManager) {
				mDeviceIDManager.clear(this, info.appKey);
			}
			unregister(info);
		} else if (PushUtils.isInternalError(errorCode)) {
			if (info != null && (TextUtils.equals(errorCode, "ER_PARAM_DEVICE_ID")
					|| TextUtils.equals(errorCode, "ER_DEVICE_DEV_ID_NOT_MATCH")
					|| TextUtils.equals(errorCode, "ER_DEVICE_NOT_FOUND"))) {		
				if (info.deviceManager) {
					errorCode = "ERROR_REGISTERED_OUT_OF_DATE";
					mDeviceIDManager.clear(this, info.appKey);
					unregister(info);
				} else {
					unregister(info);
				}
			} else {
				errorCode = "ERROR_REGISTERED_OUT_OF_DATE";
				unregister(info);
			}
		} else if (info == null || !info.register) {
			errorCode = "ERROR_NOT_REGISTERED";
		} 
		return errorCode;
	}

	/**
	 * After the first broadcast, it checks Wi-Fi and then mobile. When either is connected it
	 * schedules restartAll 15 seconds later, replacing any pending message, so a burst of changes
	 * causes one restart. A disconnect schedules nothing.
	 */
	private class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
			TaoLog.Logd(TAG, "NetworkChangeListener action:" + action+ "---"+reason);
			if (mNetRecvCount++ == 0) {
				TaoLog.Logd(TAG, "NetworkChangeListener fisrt receive");
			}else {
				int net = -1;
				ConnectivityManager connectivityManager = 
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if(connectivityManager!=null){
					NetworkInfo networkInfo;
					networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (networkInfo != null) {
						NetworkInfo.State wifi = networkInfo.getState();
						if (NetworkInfo.State.CONNECTED == wifi) {
							net = 1;	
						}
					}
					if (net == -1) {
						networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						if (networkInfo != null) {
							NetworkInfo.State gprs = networkInfo.getState();
							TaoLog.Logd(TAG, "NetworkChangeListener state gprs:" + gprs.toString());
							if (NetworkInfo.State.CONNECTED == gprs) {
								net = 2;
							}
						}
					}
					if (net != -1) {	
						TaoLog.Logd(TAG, "NetworkChangeListener new available");	
						mHanlder.removeMessages(MSG_NET_AVAIALBE_WHAT);
						mHanlder.sendEmptyMessageDelayed(MSG_NET_AVAIALBE_WHAT, NET_AVAIALBE_DELAYED_TIME);
					} 
				}
			}
		}
	}
	
	/**
	 * Works on an array copy of the entries, so the map is not iterated directly during the
	 * restart. Each registered client is stopped, given its stored mode (pull while the battery is
	 * low) and started again.
	 */
	private void restartAll() {
		if (mInfoMap != null) {
			Object[] objs = mInfoMap.entrySet().toArray();
			for (Object obj : objs) {
				Map.Entry<String, ClientInfo> entry = (Map.Entry<String, ClientInfo>) obj;
				ClientInfo clientInfo =  entry.getValue();
				if (clientInfo != null) {					
					if (clientInfo.register) {
						TaoLog.Logd(TAG, "NetworkChangeListener restart:" + clientInfo.appKey);
						int mode = clientInfo.mode;
						clientInfo.msgCenter.stopReceiveMsg();
						if (mBatteryReceiver != null) {
							if (!mBatteryReceiver.getBatteryOK()) {
								if (mode == 0) {
									mode = 1;
								}
							}
						}
						clientInfo.msgCenter.setMode(mode);
						clientInfo.msgCenter.startReceiveMsg();
					}
				}
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		if (msg.what == MSG_MODE_WHAT) {
			ClientInfo info = (ClientInfo) msg.obj;
			if (info != null) {
				int modeTmp = msg.arg1;
				if(info.mode != modeTmp){
					info.mode = modeTmp;
					saveInfos(false);
				}
				int mode = modeTmp;
				if (mBatteryReceiver != null) {
					if (!mBatteryReceiver.getBatteryOK()) {
						if (modeTmp == 0) {
							mode = 1;
						}
					}
				}
				if (info.msgCenter != null && info.register) {
					info.msgCenter.setMode(mode);
				}
			}
			handled = true;
		}else if (msg.what == MSG_RESTORE_WHAT) {
			restoreInfo();
			handled = false;
		} else if (msg.what == MSG_NET_AVAIALBE_WHAT) {
			restartAll();
		}
		return handled;
	}

	/**
	 * Tracks whether the battery is at least THRESHOLD percent. mBatteryOK starts true, so push is
	 * allowed until a low reading arrives.
	 */
	private class BatteryReceiver extends BroadcastReceiver {
		private static final String TAG = "PushPolicyImp";
		private static final int THRESHOLD = 15;
		private boolean mBatteryOK = true; //当前电量是否足以使用push方式

		public boolean getBatteryOK() {
			return mBatteryOK;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(), Intent.ACTION_BATTERY_CHANGED)) {
				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				int level = -1;
				if (rawlevel >= 0 && scale > 0) {
					// The percentage uses integer division, e.g. level 14 of scale 100 gives 14,
					// which is below 15. Missing or invalid extras leave level at -1, which also
					// counts as low.
					level = rawlevel*100 / scale;	
				}
				boolean oldBatteryOK = mBatteryOK;
				if (level >= THRESHOLD) {
					mBatteryOK = true;
				} else {
					mBatteryOK = false;
				}
				// Modes are touched only when the flag flips. Each registered client then gets its
				// stored mode back, or pull mode 1 while the battery is low.
				if (oldBatteryOK != mBatteryOK) {
					TaoLog.Logd(TAG, "onReceive " + intent.getAction() + " restart");
					if (mInfoMap != null) {
						Object[] objs = mInfoMap.entrySet().toArray();
						for (Object obj : objs) {
							Map.Entry<String, ClientInfo> entry = (Map.Entry<String, ClientInfo>) obj;
							ClientInfo clientInfo =  entry.getValue();
							if (clientInfo != null) {
								if (clientInfo.register) {
									clientInfo.msgCenter.setMode(mBatteryOK ? clientInfo.mode : 1);
								}
							}
						}
					}
				}
			}
		}		
	}
}
