/*
 * Wraps the remote push-service calls that a MsgCenter needs: registering the device for a push
 * key, binding and unbinding the logged-in user, reading and updating subscriptions, and fetching
 * message content. Each public method reads the device id, app key, version name or session id
 * from the shared MsgCenter and checks its inputs. It then either reports an error code at once or
 * sends an asynchronous request through a new ApiProxy. Each listener stores any returned key or
 * token through PushUtils, clears stored push info on internal error codes, and hands the result
 * code to the matching MsgCenter callback. Every call after register signs with the push key that
 * register stores, so their token depends on register having succeeded.
 */
package android.taobao.push;

import android.taobao.agoo.client.DO.Message;
import android.taobao.agoo.client.DO.Subscibe;
import android.taobao.apirequest.ApiProxy;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.MultiTaskAsyncDataListener;
import android.taobao.push.util.PushUtils;
import android.taobao.util.StringHelper;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

import com.taobao.statistic.TBS;

import java.util.List;

import mtop.push.device.register.Data;
import mtop.push.device.register.Request;
import mtop.push.device.register.Response;

/**
 * Keeps no state of its own beyond the MsgCenter. Each request builds its own request object and
 * listener, so the methods do not depend on each other except through values stored by PushUtils.
 */
class PushBusiness {
    private static final String TAG = "PushBusiness";

    /**
     * Supplies the context, device id, login session, app key and version name, and receives every
     * result callback. It is set once in the constructor and read on every call.
     */
    private MsgCenter mMsgCenter;

    PushBusiness(MsgCenter	msgCenter){
    	mMsgCenter = msgCenter;
    }


    /**
     * Skips the network when a push key is already stored and reports SUCCESS at once. Only an
     * empty or null stored key leads to doRegister.
     */
    public void register() {
        String pushKey = PushUtils.getPushKey(mMsgCenter.mContext);
        if (TextUtils.isEmpty(pushKey)) {
            TaoLog.Logd(TAG, "push  register");
            doRegister();
        } else {
            TaoLog.Logd(TAG, "push key has exited");
            mMsgCenter.onRegister("SUCCESS");
        }
    }

    /**
     * Sends device id and version name to the register API and stores the returned push key. A
     * missing device id or version name is reported to onRegister with a parameter error code, and
     * no request is made.
     */
    private void doRegister() {

        String deviceId = mMsgCenter.mIDeviceID.getDeviceId();

        if (TextUtils.isEmpty(deviceId)) {
            TaoLog.Logi(TAG, "push register fail：" + " device id is null!");
            //fail
            mMsgCenter.onRegister("ER_PARAM_DEVICE_ID");
            return;
        }

        if (TextUtils.isEmpty(mMsgCenter.mVersionName)) {
            TaoLog.Logi(TAG, "push register fail：" + " version  is null!");
            //fail
            mMsgCenter.onRegister("ER_BIZ_APP_VER_INVALID");
            return;
        }
        Request request = new Request();
        request.setDevice_id(deviceId);
        request.setApp_version(mMsgCenter.mVersionName);


        new ApiProxy(null).asyncApiCall(request, Response.class, new MultiTaskAsyncDataListener() {
            @Override
            public void onProgress(Object apicontext, String data, int progress, int max) {

            }
            @Override
            public void onDataArrive(Object apicontext, ApiResult res) {

                // A null result produces no callback, so onRegister is not called in that case.
                if (res != null) {

                    // isSuccess covers the transport and isApiSuccess the server's own verdict. A
                    // transport failure maps to ERROR_NETWORK, while any server reply passes its
                    // errCode through.
                    if (res.isSuccess()) {
                        if (res.isApiSuccess()) {
                            Response response = (Response) res.data;

                            Data data = (Data) response.getData();
                            String pushKey = data.getPush_key();
                            PushUtils.setPushKey(mMsgCenter.mContext, pushKey);
                        } else {
                            // Codes that PushUtils.isInternalError accepts make
                            // PushUtils.clearPushInfo wipe the stored push info. Other API
                            // failures keep it.
                            if(PushUtils.isInternalError(res.errCode)){
                                PushUtils.clearPushInfo(mMsgCenter.mContext);
                                TaoLog.Logd(TAG, "register fail:"+res.errDescription);
                            }
                        }

                        // Reached on both API success and API failure, so onRegister receives
                        // whatever code the server returned.
                        mMsgCenter.onRegister(res.errCode);
                    } else {
                        mMsgCenter.onRegister("ERROR_NETWORK");
                    }
                }

            }
        });
    }

    /**
     * Binds the logged-in session to this device. The session id goes both into the request and
     * into the last asyncApiCall argument. The returned user token is stored and later sent by
     * unbind.
     */
    public void bind() {
        String deviceId = mMsgCenter.mIDeviceID.getDeviceId();

        String sid = mMsgCenter.mILogin.getSid();
        // The push token is StringHelper.signgbk applied to app key, device id and stored push key
        // joined with no separator. It is computed before the device id check, so the signing call
        // runs even when the id is missing.
        String pushToken = StringHelper.signgbk(
                mMsgCenter.mAppKey + deviceId + PushUtils.getPushKey(mMsgCenter.mContext));

        if (TextUtils.isEmpty(deviceId)) {
            TaoLog.Logi(TAG, "push bind fail：" + "device id is null!");
            //fail
            mMsgCenter.onBind("ER_PARAM_DEVICE_ID");
            return;
        }

        // This tests the signed value, not the stored push key itself.
        if (TextUtils.isEmpty(pushToken)) {
            mMsgCenter.onBind("ER_PUSHKEY_INVALID");
            return;
        }

        mtop.push.device.bindUser.Request request = new mtop.push.device.bindUser.Request();
        request.setDevice_id(deviceId);
        request.setS_token(sid);
        request.setPush_token(pushToken);

        new ApiProxy(null).asyncApiCall(
        		null, request, mtop.push.device.bindUser.Response.class, new MultiTaskAsyncDataListener() {
            @Override
            public void onProgress(Object apicontext, String data, int progress, int max) {

            }

            @Override
            public void onDataArrive(Object apicontext, ApiResult res) {
                if (res != null) {

                    if (res.isSuccess()) {
                        // Only on API success is the user token saved. Both outcomes then share
                        // the logging and internal-error cleanup below.
                        if (res.isApiSuccess()) {
                            mtop.push.device.bindUser.Response response = (mtop.push.device.bindUser.Response) res.data;

                            mtop.push.device.bindUser.Data data = (mtop.push.device.bindUser.Data) response.getData();
                            PushUtils.setPushUserToken(mMsgCenter.mContext, data.getPush_user_token());
                        }
                        TaoLog.Logd(TAG, "bind fail:"+res.errDescription);
                        if(PushUtils.isInternalError(res.errCode)){
                            PushUtils.clearPushInfo(mMsgCenter.mContext);
                        }

                        // onBind gets the server's errCode whether the API succeeded or not, and
                        // gets ERROR_NETWORK only when the transport failed.
                        mMsgCenter.onBind(res.errCode);

                    } else {
                        mMsgCenter.onBind("ERROR_NETWORK");
                    }
                }

            }
        },null,null,sid);
    }

    /**
     * Detaches the user from this device, using the user token saved by bind together with a
     * freshly signed push token. The reply is parsed with the bind response and data types, and
     * any user token it carries replaces the stored one.
     */
    public void unbind() {
        String deviceId = mMsgCenter.mIDeviceID.getDeviceId();

        String pushToken = StringHelper.signgbk(
                mMsgCenter.mAppKey + deviceId + PushUtils.getPushKey(mMsgCenter.mContext));

        if (TextUtils.isEmpty(deviceId)) {
            TaoLog.Logi(TAG, "push unbind fail：" + "device id is null!");
            //fail
            mMsgCenter.onUnbind("ER_PARAM_DEVICE_ID");
            return;
        }

        if (TextUtils.isEmpty(pushToken)) {
            mMsgCenter.onUnbind("ER_PUSHKEY_INVALID");
            return;
        }

        mtop.push.device.unbindUser.Request request = new mtop.push.device.unbindUser.Request();
        request.setDevice_id(deviceId);
        request.setPush_user_token(PushUtils.getPushUserToken(mMsgCenter.mContext));
        request.setPush_token(pushToken);

        new ApiProxy(null).asyncApiCall(request, mtop.push.device.bindUser.Response.class, new MultiTaskAsyncDataListener() {
            @Override
            public void onProgress(Object apicontext, String data, int progress, int max) {

            }

            @Override
            public void onDataArrive(Object apicontext, ApiResult res) {

                if (res != null) {

                    if (res.isSuccess()) {
                        if (res.isApiSuccess()) {
                            mtop.push.device.bindUser.Response response = (mtop.push.device.bindUser.Response) res.data;
                            mtop.push.device.bindUser.Data data = (mtop.push.device.bindUser.Data) response.getData();
                            PushUtils.setPushUserToken(mMsgCenter.mContext, data.getPush_user_token());
                        }

                        TaoLog.Logd(TAG, "unbind fail:"+res.errDescription);

                        // Cleanup has two levels: internal errors clear all push info, while
                        // ER_USER_PUSHTOKEN_INVALID runs only PushUtils.clearUserInfo. Any other
                        // code leaves stored data as it is.
                        if(PushUtils.isInternalError(res.errCode)){
                            PushUtils.clearPushInfo(mMsgCenter.mContext);
                        }else if(TextUtils.equals(res.errCode,"ER_USER_PUSHTOKEN_INVALID")){
                            PushUtils.clearUserInfo(mMsgCenter.mContext);
                        }

                        mMsgCenter.onUnbind(res.errCode);

                    } else {
                        mMsgCenter.onUnbind("ERROR_NETWORK");
                    }
                }

            }
        });
    }


    /**
     * Reads the subscription list of the given type for this device and session. On API success,
     * the server's status string is mapped back through SUBSCRIBE_STATUS.getStatus and passed with
     * the message types to onSubscribe. Each failure path passes null for both.
     */
    public void fetchSubscribe(Subscibe.SUBSCRIBE_TYPE type){
        String deviceId = mMsgCenter.mIDeviceID.getDeviceId();

        String pushToken = StringHelper.signgbk(
                mMsgCenter.mAppKey + deviceId + PushUtils.getPushKey(mMsgCenter.mContext));

        if (TextUtils.isEmpty(deviceId)) {
            TaoLog.Logi(TAG, "push update fail：" + "device id is null!");
            //fail
            mMsgCenter.onSubscribe("ER_PARAM_DEVICE_ID", null, null);
            return;
        }

        if (TextUtils.isEmpty(pushToken)) {
            mMsgCenter.onSubscribe("ER_PUSHKEY_INVALID", null, null);
            return;
        }

        mtop.push.subscribe.get.Request request = new mtop.push.subscribe.get.Request();

        // Read only after both checks pass, unlike bind, which reads the session id up front. It
        // is also passed as the last asyncApiCall argument.
        String sid = mMsgCenter.mILogin.getSid();

        request.setDevice_id(deviceId);
        request.setPush_token(pushToken);
        request.setSubscribe_list_type(type.toString());
        request.setS_token(sid);

        new ApiProxy(null).asyncApiCall(null, request, mtop.push.subscribe.get.Response.class, new MultiTaskAsyncDataListener() {
            @Override
            public void onProgress(Object apicontext, String data, int progress, int max) {

            }

            @Override
            public void onDataArrive(Object apicontext, ApiResult res) {

                if (res != null) {
                    if (res.isSuccess()) {
                        if (res.isApiSuccess()) {


                            mtop.push.subscribe.get.Response response = (mtop.push.subscribe.get.Response) res.data;
                            mtop.push.subscribe.get.Data data = (mtop.push.subscribe.get.Data) response.getData();
                            // The raw status from the reply is turned into the enum here, so the
                            // callback never sees the server string.
                            Subscibe.SUBSCRIBE_STATUS status = Subscibe.SUBSCRIBE_STATUS.getStatus(data.getStatus());
                            mMsgCenter.onSubscribe(res.errCode,
                                    status,
                                    data.getMsg_types());

                        } else {
                            TaoLog.Logd(TAG, "register fail:"+res.errDescription);

                            // Internal errors clear stored push info before the failure is
                            // reported, matching the other calls.
                            if(PushUtils.isInternalError(res.errCode)){
                                PushUtils.clearPushInfo(mMsgCenter.mContext);
                            }
                            mMsgCenter.onSubscribe(res.errCode, null, null);

                        }
                    } else {
                        mMsgCenter.onSubscribe("ERROR_NETWORK", null, null);
                    }

                }
            }
        },null,null,sid);
    }

    /**
     * Sends a new subscription status and message-type list. The raw reply passes through the
     * converter below before parsing, and onUpdateSubscribe receives the server's status and
     * types, or nulls on any failure.
     */
    public void updateSubscribe(Subscibe.SUBSCRIBE_STATUS status, List<Subscibe> list) {

        String deviceId = mMsgCenter.mIDeviceID.getDeviceId();

        String pushToken = StringHelper.signgbk(
                mMsgCenter.mAppKey + deviceId + PushUtils.getPushKey(mMsgCenter.mContext));

        if (TextUtils.isEmpty(deviceId)) {
            TaoLog.Logi(TAG, "push update fail：" + "device id is null!");
            //fail
            mMsgCenter.onUpdateSubscribe("ER_PARAM_DEVICE_ID", null, null);
            return;
        }

        if (TextUtils.isEmpty(pushToken)) {
            mMsgCenter.onUpdateSubscribe("ER_PUSHKEY_INVALID", null, null);
            return;
        }

        String sid = mMsgCenter.mILogin.getSid();

        mtop.push.subscribe.update.Request request = new mtop.push.subscribe.update.Request();
        request.setDevice_id(deviceId);
        request.setPush_token(pushToken);
        // The status is sent as its toString value, and the list is handed to the request as
        // given.
        request.setStatus(status.toString());
        request.setMsg_types(list);
        request.setS_token(sid);

        new ApiProxy(null).asyncApiCall(null, request, mtop.push.subscribe.update.Response.class, new MultiTaskAsyncDataListener() {
            @Override
            public void onProgress(Object apicontext, String data, int progress, int max) {

            }

            @Override
            public void onDataArrive(Object apicontext, ApiResult res) {

                if (res != null) {
                    if (res.isSuccess()) {
                        if (res.isApiSuccess()) {

                            mtop.push.subscribe.update.Response response = (mtop.push.subscribe.update.Response) res.data;
                            mtop.push.subscribe.update.Data data = (mtop.push.subscribe.update.Data) response.getData();
                            Subscibe.SUBSCRIBE_STATUS status = Subscibe.SUBSCRIBE_STATUS.getStatus(data.getStatus());
                            mMsgCenter.onUpdateSubscribe(res.errCode,
                                    status,
                                    data.getMsg_types());

                        } else {
                            TaoLog.Logd(TAG, "register fail:"+res.errDescription);

                            if(PushUtils.isInternalError(res.errCode)){
                                PushUtils.clearPushInfo(mMsgCenter.mContext);
                            }
                            mMsgCenter.onUpdateSubscribe(res.errCode, null, null);
                        }
                    } else {
                        mMsgCenter.onUpdateSubscribe("ERROR_NETWORK", null, null);
                    }

                }

            }
        },null ,new ApiProxy.DataStrConvertor() {
			
			// Rewrites the msg_types JSON array into a quoted string value
			@Override
			public String convert(String data) {
				// Null or empty data is returned unchanged. Otherwise the slice runs from just
				// after the msg_types key through the first ']' in the whole text. Its double
				// quotes become single quotes, and the slice is wrapped in double quotes. Example:
				// {"msg_types":["a","b"]} gives the slice ["a","b"], then ['a','b'], then
				// {"msg_types":"['a','b']"}.
				if(!TextUtils.isEmpty(data)){
					String ret = null;
					int posMsgTypesStart = data.indexOf("msg_types\":");
					// The end is the first ']' anywhere in the text, not the one after the key, so
					// any earlier ']' shifts the slice.
					int posMsgTypesEnd = data.indexOf(']');
					try {
						String msgTypesList = data.substring(posMsgTypesStart+"msg_types\":".length(), posMsgTypesEnd+1);
						msgTypesList = msgTypesList.replaceAll("\"", "\'");
						msgTypesList = "\""+msgTypesList+"\"";
						ret = data.substring(0, posMsgTypesStart)+"msg_types\":"+msgTypesList+data.substring(posMsgTypesEnd+1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					data=ret;
				}
				return data;
			}
		}
        ,sid);

    }
    
    /**
     * Fetches content for an id string in the same comma-joined form that the list overload
     * builds. The server's message list is passed as an array to onMessagesContent. Empty ids are
     * rejected with ER_PARAM_INVALID before any request.
     */
    public void getMessageContent(final String messageIds) {
    	
        String deviceId = mMsgCenter.mIDeviceID.getDeviceId();

        String pushToken = StringHelper.signgbk(
                mMsgCenter.mAppKey + deviceId + PushUtils.getPushKey(mMsgCenter.mContext));

        if (TextUtils.isEmpty(deviceId)) {
            TaoLog.Loge(TAG, "getMessageContent：" + "device id is null!");
            mMsgCenter.onMessagesContent("ER_PARAM_DEVICE_ID", null);
            return;
        }

        if (TextUtils.isEmpty(pushToken)) {
            TaoLog.Loge(TAG, "getMessageContent：" + "token is null!");
            mMsgCenter.onMessagesContent("ER_PUSHKEY_INVALID", null);
            return;
        }
        
        if (TextUtils.isEmpty(messageIds)) {
            TaoLog.Loge(TAG, "getMessageContent：" + "token is null!");
            mMsgCenter.onMessagesContent("ER_PARAM_INVALID", null);
            return;
        }

        mtop.push.msg.get.Request request = new mtop.push.msg.get.Request();
        request.setDevice_id(deviceId);
        request.setPush_token(pushToken);
        request.setMessage_ids(messageIds);

        new ApiProxy(null).asyncApiCall(request, mtop.push.msg.get.Response.class, new MultiTaskAsyncDataListener() {
            @Override
            public void onProgress(Object apicontext, String data, int progress, int max) {

            }

            @Override
            public void onDataArrive(Object apicontext, ApiResult res) {

                if (res != null) {

                    if (res.isSuccess()) {
                        if (res.isApiSuccess()) {
                        	TaoLog.Logd(TAG, "getMessageContent:"+res.isSuccess());
                            mtop.push.msg.get.Response response = (mtop.push.msg.get.Response) res.data;
                            mtop.push.msg.get.Data data = (mtop.push.msg.get.Data)response.getData();
                            // When data or its list is null, no callback is made even though the
                            // API succeeded.
                            if(data!=null && data.getMessage_list()!= null){
                            	// The list is copied into a new array sized to it, so the receiver
                            	// gets the server's messages, not objects the caller passed in.
                            	Message[] arrays = new Message[data.getMessage_list().size()];
                            	data.getMessage_list().toArray(arrays);
                            	// An exception thrown by the receiver is caught and printed, so
                            	// the statistics events below still run. Each returned message
                            	// then commits one event with its task and the value 3.
                            	try {
                            		mMsgCenter.onMessagesContent("SUCCESS", arrays);
								} catch (Exception e) {
									e.printStackTrace();
								}
                            	for (Message m : arrays) {
                            		TBS.Ext.commitEvent("agoo",20005,m.getTask(),3);
								}
                            }
                            
                        } else {
                        	TaoLog.Logd(TAG, "getMessageContent fail:"+res.errCode);
                        	
                            // Failure handling mirrors the other calls: internal errors clear push
                            // info, and the server code reaches the callback with a null array.
                            if(PushUtils.isInternalError(res.errCode)){
                                PushUtils.clearPushInfo(mMsgCenter.mContext);
                            }
                            mMsgCenter.onMessagesContent(res.errCode, null);
                        }
                    } else {
                    	TaoLog.Logd(TAG, "getMessageContent network fail");
                        mMsgCenter.onMessagesContent("ERROR_NETWORK", null);
                    }

                }

            }
        });
    }

    /**
     * Builds the id string from the given messages and fetches their content. Each returned
     * content is copied onto the caller's message with the same id, and the caller's messages are
     * then passed to onMessages.
     */
    public void getMessageContent(final List<Message> messages) {
        String deviceId = mMsgCenter.mIDeviceID.getDeviceId();

        String pushToken = StringHelper.signgbk(
                mMsgCenter.mAppKey + deviceId + PushUtils.getPushKey(mMsgCenter.mContext));

        if (TextUtils.isEmpty(deviceId)) {
            TaoLog.Loge(TAG, "getMessageContent：" + "device id is null!");
            mMsgCenter.onMessages("ER_PARAM_DEVICE_ID", null);
            return;
        }

        if (TextUtils.isEmpty(pushToken)) {
            TaoLog.Loge(TAG, "getMessageContent：" + "token is null!");
            mMsgCenter.onMessages("ER_PUSHKEY_INVALID", null);
            return;
        }

        // A null or empty list leaves the id string empty, and, unlike the String overload, the
        // request is still sent.
        String messageIds = "";

        if (messages != null && messages.size() > 0) {
            for (Message message : messages) {
                // Every id is followed by a comma, which the substring below removes. Ids 7 and 9
                // give "7,9," and then "7,9".
                messageIds += message.getMessage_id() + ",";
            }
            if (TextUtils.isEmpty(messageIds)) {
                return;
            }
            messageIds = messageIds.substring(0, messageIds.length() - 1);
        }

        mtop.push.msg.get.Request request = new mtop.push.msg.get.Request();
        request.setDevice_id(deviceId);
        request.setPush_token(pushToken);
        request.setMessage_ids(messageIds);

        new ApiProxy(null).asyncApiCall(request, mtop.push.msg.get.Response.class, new MultiTaskAsyncDataListener() {
            @Override
            public void onProgress(Object apicontext, String data, int progress, int max) {

            }

            @Override
            public void onDataArrive(Object apicontext, ApiResult res) {

                if (res != null) {

                    if (res.isSuccess()) {
                        if (res.isApiSuccess()) {
                        	TaoLog.Logd(TAG, "getMessageContent:"+res.isSuccess());
                            mtop.push.msg.get.Response response = (mtop.push.msg.get.Response) res.data;

                            mtop.push.msg.get.Data data = (mtop.push.msg.get.Data)response.getData();
                            if(data!=null && data.getMessage_list()!= null){

                            	// The array holds the caller's own Message references, so
                            	// setContent updates them in place. With n requested and m
                            	// returned, the nested scan makes n times m id comparisons. A
                            	// requested message missing from the reply keeps its previous
                            	// content.
                            	Message[] arrays = new Message[messages.size()];
                            	messages.toArray(arrays);
                                for (Message message : data.getMessage_list()) {
                                	
                                	for (Message m : arrays) {
                                		// TextUtils.equals treats two null ids as equal, so such
                                		// messages would also receive content.
                                		if(TextUtils.equals(message.getMessage_id(), m.getMessage_id())){
                                			m.setContent(message.getContent());
                                		}
									}
                                }
                                
                                // As in the String overload, a receiver exception is printed and
                                // does not stop the events that follow.
                                try {
                                	mMsgCenter.onMessages("SUCCESS", arrays);
								} catch (Exception e) {
									e.printStackTrace();
								}
                                
                                // These events use the value 1 and walk the caller's list, so
                                // every requested message is counted whether or not the server
                                // returned it.
                                for (Message m : messages) {
                                	
                                	TBS.Ext.commitEvent("agoo",20005,m.getTask(),1);
								}
                                
							}
                            
                        } else {
                        	TaoLog.Logd(TAG, "getMessageContent fail:"+res.errCode);
                        	
                            // On an API failure, internal error codes clear push info, and
                            // onMessages gets the server code with a null array.
                            if(PushUtils.isInternalError(res.errCode)){
                                PushUtils.clearPushInfo(mMsgCenter.mContext);
                            }
                            mMsgCenter.onMessages(res.errCode, null);
                        }
                    } else {
                    	TaoLog.Logd(TAG, "getMessageContent network fail");
                        mMsgCenter.onMessages("ERROR_NETWORK", null);
                    }

                }

            }
        });
    }
}
