/*
 * Extends `ApiRequest` with a second group of parameters, `dataParams`, that is sent as one
 * JSON-encoded `data` parameter. `generalRequestUrl` adds the TTID, IMEI, IMSI and device id, then
 * folds in the data group and optionally signs with a timestamp and app key. It then removes
 * `appSecret` and `ecode`, defaults `v`, and leaves the final URL to `ApiRequest`. `init` fills
 * the static IMEI and IMSI used by every instance, and `setISign` installs a signer that every
 * instance shares.
 */
package android.taobao.apirequest;

import android.content.Context;
import android.taobao.common.SDKConfig;
import android.taobao.common.SDKConstants;
import android.taobao.common.i.ISign;
import android.taobao.deviceid.DeviceIDManager;
import android.taobao.util.PhoneInfo;
import android.taobao.util.StringUtils;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

import com.taobao.statistic.TBS;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TaoApiRequest extends ApiRequest {

	/**
	 * Entries with a null key or value are dropped by `addDataParam`, so they never reach the
	 * JSON.
	 */
	protected HashMap<String, String> dataParams = new HashMap<String, String>();
    
	/**
	 * sdk的中间层，api请求接口
	 */
	public TaoApiRequest() {
	}

	private static String imei;
	private static String imsi;

	/**
	 * Static, so one signer set through `setISign` applies to every request; while it is unset,
	 * the app-secret signature is used.
	 */
	private static ISign mSign;

	/**
	 * 赋值imei和imsi
	 */
	public static void init(Context context) {
		imei = PhoneInfo.getImei(context);
		imsi = PhoneInfo.getImsi(context);
	}

	/**
	 * 添加公共参数
	 */
	public void addParams(Object[] params) {
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				// Each element must be a `Map.Entry` of strings, as produced by the map overload;
				// any other element fails at the cast.
				addParams(((Map.Entry<String, String>) params[i]).getKey(),
						((Map.Entry<String, String>) params[i]).getValue());
			}
		}
	}

	/**
	 * 添加data参数
	 */
	public void addDataParam(Object[] params) {
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				addDataParam(((Map.Entry<String, String>) params[i]).getKey(),
						((Map.Entry<String, String>) params[i]).getValue());
			}
		}
	}

	/**
	 * 添加data参数
	 */
	public void addDataParam(Map<String, String> params) {
		if (params != null) {
			// Converts the entries to an array so the `Object[]` overload applies the same null
			// filtering.
			Object[] arr = params.entrySet().toArray();
			addDataParam(arr);
		}
	}

	/**
	 * 添加data参数
	 */
	public void addDataParam(String key, String value) {
		if (key != null && value != null) {
			dataParams.put(key, value);
		}
	}

	/**
	 * 重置参数
	 */
	public void resetParams() {
		// Needed between uses of one instance, because `generalRequestUrl` adds parameters on
		// every call.
		params.clear();
		dataParams.clear();
	}

	public String generalRequestUrl(String baseUrl) {
		return generalRequestUrl(baseUrl, true);
	}
	
	public String generalRequestUrl(String baseUrl, boolean needSign) {

		addParams("ttid", SDKConfig.getInstance().getGlobalTTID());
		addParams("imei", imei);
		addParams("imsi", imsi);
		String deviceId = DeviceIDManager.getInstance().getLocalDeviceID(SDKConfig.getInstance().getGlobalContext(),SDKConfig.getInstance().getGlobalAppkey());
		if(!TextUtils.isEmpty(deviceId))
			addParams("deviceId", deviceId);
		// The `data` parameter is added only when at least one data entry exists.
		if (dataParams.size() > 0) {
			processDataParam();
		}
		if (needSign) {
			Date date = new Date();
			long t = date.getTime() / 1000;
			// A caller-supplied `t` is kept; otherwise the current time in milliseconds is used.
			if (!params.containsKey("t")){
				addParams("t", String.valueOf(date.getTime()));
			}
			addParams("appKey", SDKConfig.getInstance().getGlobalAppkey());
			String sign;
			// The installed signer is tried first. An empty signature is logged and reported as a
			// TBS event, and the code then falls back to the app-secret signature.
			if (mSign != null) {
				sign = mSign.getSign(params);
				if (StringUtils.isEmpty(sign)) {
			    	String api = params.get("api");
			        String tbsLogStr = api + " : sign failed";
			        TaoLog.Loge("tag_sign", tbsLogStr);
			        TBS.Ext.commitEvent("tag_sign", SDKConstants.ID_PAGE_SIGN_STAT, tbsLogStr);
					addParams("appSecret", SDKConfig.getInstance().getGlobalAppSecret());
					sign = getSign(baseUrl);
				}
			} else {
				TaoLog.Logd("tag_sign", "old sign method with appsecret ");
				addParams("appSecret", SDKConfig.getInstance().getGlobalAppSecret());
				sign = getSign(baseUrl);
			}
			super.addParams("sign", sign);
		}
		// `appSecret` and `ecode` are removed after signing, so they can take part in the
		// signature but are never placed in the URL.
		if (params.containsKey("appSecret")) {
			params.remove("appSecret");
		}
		// Requests without a version get "*".
		if(!params.containsKey("v"))
			params.put("v", "*");
		if (params.containsKey("ecode")) {
			params.remove("ecode");
		}
		return super.generalRequestUrl(baseUrl);
	}

	protected void processDataParam() {
		JSONObject jso = new JSONObject(dataParams);
		String paramStr = jso.toString();
		super.addParams("data", paramStr);
	}
	
	public static void setISign(ISign sign){
		mSign = sign;
	}
	
}
