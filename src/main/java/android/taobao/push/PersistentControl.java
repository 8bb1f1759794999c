/*
 * Runs the persistent connection used in push mode. start launches a daemon thread that builds a
 * signed request from MsgCenter's device id, app key and push key, registers this object as
 * observer and opens a PersistentConnection; stop disconnects it. Replies arrive through
 * onGetPersistentMsgDone, which parses the JSON reply and records each new message for statistics.
 * It then either hands the message heads to MsgCenter.onMessages or asks PushBusiness for the full
 * content, while errors reach onMessages with the reply code or "ERROR_NETWORK".
 */
package android.taobao.push;

import android.taobao.agoo.client.DO.Message;
import android.taobao.apirequest.MTOPConnectorHelper;
import android.taobao.persistconnection.PersistentConnection;
import android.taobao.persistconnection.PersistentConnectionObserver;
import android.taobao.push.util.PushUtils;
import android.taobao.util.StringHelper;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.taobao.statistic.TBS;

import java.util.List;

import mtop.push.msg.get.Request;
import mtop.push.msg.neww.Data;
import mtop.push.msg.neww.Response;

public class PersistentControl implements PersistentConnectionObserver
{
	/**
	 * Current connection thread; startThread replaces it only when it is missing or its connection
	 * reports closed.
	 */
	private PersistentThread mThread;
	private MsgCenter mMsgCenter;


	PersistentControl(MsgCenter broadcast) {
		this.mMsgCenter = broadcast;

	}

	/**
	 * Each thread owns one PersistentConnection; close and isClosed act on that connection, not on
	 * the thread.
	 */
	class PersistentThread extends Thread
	{
		private PersistentConnection mPersistent;

		public PersistentThread() {
			mPersistent = new PersistentConnection();
		}

		public void close() {
			mPersistent.disconnPersistence();
		}

		public boolean isClosed() {
			return !mPersistent.isConnect();
		}

		@Override
		public void run() {
			TaoLog.Logd(TAG, "persistent thread begin");
			// The device id is read again on every run; an empty id is reported as
			// "ER_PARAM_DEVICE_ID" to the message observers and no connection is opened.
			String deviceId = mMsgCenter.mIDeviceID.getDeviceId();
			synchronized (this) {
				if (TextUtils.isEmpty(deviceId)) {
					TaoLog.Loge(TAG, "device id is invalid!");
					mMsgCenter.onMessages("ER_PARAM_DEVICE_ID", null);
				} else {
					MTOPConnectorHelper reqHelper = new MTOPConnectorHelper(
							Request.class, mMsgCenter.mPersistUrl);
					// The push token is signgbk applied to app key + device id + stored push key,
					// so a change to any of them changes the token.
					String origValue = mMsgCenter.mAppKey + deviceId + PushUtils.getPushKey(mMsgCenter.mContext);
					String tk = StringHelper.signgbk(origValue);
					mtop.push.msg.neww.Request request = new mtop.push.msg.neww.Request();
					request.setDevice_id(deviceId);
					request.setNum(10);
					request.setPolling_mode("long");
					request.setPush_token(tk);
					// The type filter is sent only when MsgCenter.setMessageTypes has set a
					// non-empty value.
					if (!TextUtils.isEmpty(mMsgCenter.mMessageTypes)) {
						request.setType(mMsgCenter.mMessageTypes);
					}
					reqHelper.setSign(true);
					reqHelper.setInputObj(request);
					// The observer is registered before the connection starts, so replies reach
					// onGetPersistentMsgDone.
					mPersistent.registerPersistConnObserver(PersistentControl.this);
					mPersistent.startPersistentConn(reqHelper.getApiUrl(),
							mMsgCenter.mContext);
				}
				// Runs on both branches, once startPersistentConn returns, so this control stops
				// receiving callbacks from that connection.
				mPersistent.unregisterPersistConnObserver(PersistentControl.this);
			}
			TaoLog.Logd(TAG, "persistent thread end");
		}
	}

	/**
	 * start the persistent connection thread
	 */
	public void start() {
		TaoLog.Logd(TAG, "start:");
		startThread();
	}

	private synchronized void startThread() {
		// While the current connection reports connected, start does nothing; the method is
		// synchronized so concurrent callers see the same mThread.
		if ((mThread == null) || (mThread.isClosed())) {
			mThread = new PersistentThread();
			// A daemon thread at minimum priority does not keep the process alive.
			mThread.setDaemon(true);
			mThread.setPriority(Thread.MIN_PRIORITY);
			mThread.setName(this.getClass().toString());
			mThread.start();
		}
	}

	/**
	 * stop the persistent connection
	 */
	public void stop() {
		TaoLog.Logd(TAG, "stop");
		// Only disconnects; the old thread object stays, and the next start replaces it because
		// its connection is now closed.
		if (mThread != null) {
			mThread.close();
		}
	}

	public void detroy() {
		TaoLog.Logd(TAG, "detroy");
		stop();
	}

	@Override
	public void onGetPersistentMsgDone(int status, String errCode, byte[] responseData) {
		// Status 1 with a body counts as a reply; any other outcome is reported as
		// "ERROR_NETWORK".
		if(status == 1 && responseData != null){
			Response response = JSON.parseObject(responseData, Response.class);
			String respCode = "";
			// The code is the first ret entry up to "::"; for example "SUCCESS::ok" gives
			// "SUCCESS". With no ret entries the code stays "" and is handled as a failure.
			if(response != null && response.getRet() != null && response.getRet().length > 0)
			{
				respCode = response.getRet()[0];
				String [] parts = respCode.split("::");
				if(parts != null && parts.length > 0){
					respCode = parts[0];
				}
			}
			if(TextUtils.equals(respCode, "SUCCESS")){
				
				Message[] messages = null;
				Data data =(Data) response.getData();
				List<Message> list = data.getMessage_list();
				// A successful reply with an empty or null list produces no callback at all.
				if (list != null && list.size() > 0) {
					for (Message msg : list) {
						TBS.Ext.commitEvent(MsgCenter.PUSH_EVENT_PAGE, MsgCenter.PUSH_EVENT_ID, msg.getTask(),
								Integer.valueOf(MsgCenter.PUSH_EVENT_TYPE_NEW));
					}
					// Heads-only mode hands the heads on directly; otherwise the full content
					// arrives later through PushBusiness.
					if (mMsgCenter.mMsgHeadOnly) {
						messages = new Message[list.size()];
						list.toArray(messages);
						mMsgCenter.onMessages("SUCCESS", messages);
					} else {
						mMsgCenter.mPushBusiness.getMessageContent(list);
					}
				}
			} else {
				TaoLog.Logd(TAG, "persistent  fail:" + respCode);
				// For internal error codes the stored push info is cleared before the failure is
				// reported.
				if (PushUtils.isInternalError(respCode)) {
					PushUtils.clearPushInfo(mMsgCenter.mContext);
				}
				mMsgCenter.onMessages(respCode, null);
			}
		}
		else{
			mMsgCenter.onMessages("ERROR_NETWORK", null);
		}
	}

	private static final String TAG = "Push_PersistentControl";
}
