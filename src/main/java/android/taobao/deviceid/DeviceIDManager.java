/*
 * Provides one device id for the whole process. The id is looked up first in memory, then in a
 * JSON string in SharedPreferences, and last through a synchronous MTOP request whose result is
 * saved to both. getDeviceID runs that chain on a background thread and returns a Future.
 * getLocalDeviceID checks only memory and preferences on the calling thread. The stored created
 * flag becomes mCreated, which tells the remote request whether this device is new. clear wipes
 * the id from memory and preferences so the next lookup asks the server again.
 */
package android.taobao.deviceid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.MTOPConnectorHelper;
import android.taobao.common.i.IDeviceIDManager;
import android.taobao.util.PhoneInfo;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

import com.taobao.statistic.core.Device;
import com.taobao.statistic.core.DeviceInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import mtop.sys.newDeviceId.Data;
import mtop.sys.newDeviceId.Request;
import mtop.sys.newDeviceId.Response;

import org.json.JSONObject;

public class DeviceIDManager implements IDeviceIDManager{
	private static final String TAG="DeviceIdManager";
	private static DeviceIDManager sInstance;
	
	/**
	 * Lazily creates the single instance; synchronized so that concurrent first calls share one
	 * object.
	 */
	public synchronized static DeviceIDManager getInstance() {
		if(sInstance == null)
			sInstance = new DeviceIDManager();
		return sInstance;
	}
	
	private DeviceIDManager() {
	}
	
	private static final String DEVICEID_JSONINFO = "deviceId_jsoniInfo";
	private static final String DEVICEID = "deviceId";
	private static final String DEVICEID_STORE="deviceId_store";
	private static final String DEVICEID_CREATED="deviceId_created";
	private String mDeviceId;
	/**
	 * Turns true once a saved created flag of "1" has been read; it is sent as the inverse
	 * new_device value.
	 */
	private boolean mCreated;
	private Future<String> mLastFuture;
	
	/**
	 * The created flag is kept, so the next remote request reports the device as not new.
	 */
	public void clear(Context c, String appKey){
		mDeviceId = null;
		deleteDeviceID(c);
	}
	

	/**
	 * Blocks until the request finishes. In getDeviceID it runs on the executor thread. Returns
	 * null without making a request when the combined identifier is empty. Saves the id only when
	 * both the transport and the API report success.
	 */
	private String getRemoteDeviceID(Context c){
		Request request = new Request();
		Device d = DeviceInfo.getDevice(c);
		String device_global_id = d.getUdid() + d.getImei() + d.getImsi();
		String re = null;
		if(TextUtils.isEmpty(device_global_id)){
			return re;
		}
			
		
		request.setDevice_global_id(device_global_id);
		request.setNew_device(!mCreated);
		request.setC0(android.os.Build.BRAND);// 品牌
		request.setC1(android.os.Build.MODEL);// 机型
		request.setC2(PhoneInfo.getOriginalImei(c));//主IMEI
		request.setC3(PhoneInfo.getOriginalImsi(c));//主IMSI
		request.setC4(PhoneInfo.getLocalMacAddress(c));//MAC
		request.setC5(PhoneInfo.getSerialNum());//硬件序列号
		request.setC6(PhoneInfo.getAndroidId(c));
		
		MTOPConnectorHelper ch = new MTOPConnectorHelper(Response.class);
		ch.setInputObj(request);
		Object r = ApiRequestMgr.getInstance().syncConnect(ch, null);
		if(r != null && r instanceof ApiResult){
			ApiResult result = (ApiResult) r;
			if(result.isSuccess() && result.isApiSuccess()){
				Response response = (Response) ((ApiResult) r).data;
				Data data = (Data) response.getData();
				re = data.getDevice_id();
				saveDeviceID(c, re);
			}
		}
		return re;
	}

	/**
	 * Returns null when the context is null, nothing is stored or the JSON fails to parse. As a
	 * side effect, it sets mCreated when the created flag is "1".
	 */
	private String getSharePreferenceDeviceID(Context c) {
		String deviceID=null;
		if(c!=null){
			SharedPreferences message = c.getSharedPreferences(DEVICEID_STORE, Context.MODE_PRIVATE);
			String deviceInfo = message.getString(DEVICEID_JSONINFO, "");
			if(TextUtils.equals(message.getString(DEVICEID_CREATED, "0"), "1")){
				mCreated = true;
			}
			TaoLog.Logi(TAG,"mydeviceId  getSharedPreferences  deviceInfo:"+deviceInfo);
			if (!TextUtils.isEmpty(deviceInfo)) {
				try {
					JSONObject deviceInfoJson = new JSONObject(deviceInfo);
					// optString returns an empty string when the key is absent, so callers test
					// with isEmpty rather than for null.
					deviceID = deviceInfoJson.optString(DEVICEID);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}}
		return deviceID;
	}
	/**
	 * Stores the id as a JSON object under a single key, together with the created flag. commit
	 * writes to storage before returning.
	 */
	private void saveDeviceID(Context c,String deviceID)
	{
		mDeviceId = deviceID;
		Map<String, String> deviceIdInfo = new HashMap<String, String>();
		deviceIdInfo.put(DEVICEID, deviceID);
		SharedPreferences message= c.getSharedPreferences(DEVICEID_STORE, Context.MODE_PRIVATE);
		SharedPreferences.Editor et=message.edit();
		JSONObject ob=new JSONObject(deviceIdInfo);
		TaoLog.Logi(TAG,"mydeviceId savejson:"+ob.toString());
		String deviceinfo = ob.toString();
		et.putString(DEVICEID_JSONINFO, deviceinfo);
		et.putString(DEVICEID_CREATED, "1");
		et.commit();
		
	}
	/**
	 * Empties the JSON string but leaves the created flag in place.
	 */
	private void deleteDeviceID(Context c)
	{
		TaoLog.Logi(TAG,"deleteSharePreferenceId");
		SharedPreferences message= c.getSharedPreferences(DEVICEID_STORE, Context.MODE_PRIVATE);
		SharedPreferences.Editor et=message.edit();
		et.putString(DEVICEID_JSONINFO, "");
		et.commit();
		
	}
	
	/**
	 * Reuses a pending lookup instead of starting another. Each new lookup gets its own
	 * single-thread executor that is shut down once the lookup is queued.
	 */
	public Future<String> getDeviceID(final Context c, String appKey) {
		ExecutorService exec = Executors.newSingleThreadExecutor();
		if(mLastFuture == null || mLastFuture.isDone()){
			TaoLog.Logi(TAG,"getDeviceID work");
			Callable<String> call = new Callable<String>() {
                public String call() {
                	// The memory and preference checks run before the network, so a request is
                	// sent only when no id is known. The Future resolves to null or empty if all
                	// three sources fail.
                	if(TextUtils.isEmpty(mDeviceId)){
                		mDeviceId =getSharePreferenceDeviceID(c);
                	}
                	if(TextUtils.isEmpty(mDeviceId)){
                		mDeviceId = getRemoteDeviceID(c);
                	}
                    return mDeviceId;
                }
            };
			FutureTask<String> future = new FutureTask<String>(call);
			exec.execute(future);
			exec.shutdown();
			mLastFuture = future;
		}else{
			TaoLog.Logi(TAG,"getDeviceID return last");
		}
        return mLastFuture;
	}

	/**
	 * Never goes to the network, so it may return null or an empty string before any remote lookup
	 * has succeeded.
	 */
	public String getLocalDeviceID(Context c, String appKey) {
		if(TextUtils.isEmpty(mDeviceId)){
    		mDeviceId =getSharePreferenceDeviceID(c);
    	}
    	return mDeviceId;
	}

}
