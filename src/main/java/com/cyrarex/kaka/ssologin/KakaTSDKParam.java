/*
 * Supplies the device ID, server time and TOP token that the SSO login request needs.
 * getServiceTime makes a blocking HTTPS call and falls back to the time kept by KakaApplication.
 * getTopToken first calls getServiceTime and then makes a second blocking request, so both methods
 * must run off the UI thread. Because KakaTSDKSSOLoginRequest calls getServiceTime and getTopToken
 * separately, each login fetches the server time twice.
 */
package com.cyrarex.kaka.ssologin;

import android.content.Context;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.TaoApiRequest;
import android.taobao.deviceid.DeviceIDManager;
import android.taobao.util.Base64;
import android.taobao.util.PhoneInfo;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.login.AppKeyConnectorHelper;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.taobao.android.ssologin.net.TSDKParam;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 参数设置(获取device ID，server time，top token等参数)
 *
 */
public class KakaTSDKParam implements TSDKParam {

    private Context context;

    public KakaTSDKParam(Context context){
        this.context = context;
    }

	@Override
	public String getDeviceId() {
		// The device ID is looked up for the MTOP app key, using the stored context.
		return DeviceIDManager.getInstance().getLocalDeviceID(context, KakaApiProcesser.MTOP_APPKEY);
	}

	@Override
	public String getServiceTime() {
        String result = null;
        TaoApiRequest serviceAPIRequest = new TaoApiRequest();
        serviceAPIRequest.addParams("api", context.getString(R.string.str_kaka_api_GetServiceTime));
        serviceAPIRequest.addParams("v", "*");
        // IMEI and IMSI are sent Base64 encoded; getBytes uses the platform default charset.
        String imei = PhoneInfo.getImei(KakaApplication.getContext());
        String imsi = PhoneInfo.getImsi(KakaApplication.getContext());
        String encodeImei = new String(Base64.encodeBase64(imei.getBytes()));
        String encodeImsi = new String(Base64.encodeBase64(imsi.getBytes()));
        serviceAPIRequest.addParams("imei", encodeImei);
        serviceAPIRequest.addParams("imsi", encodeImsi);
        // Builds the full URL with its params on the rest/api3.do endpoint and sends it
        // synchronously, so the caller blocks until it returns.
        String testStr = serviceAPIRequest.generalRequestUrl("https://api.m.taobao.com/rest/api3.do?");
        ApiResult connResult = ApiRequestMgr.getInstance().syncConnect(testStr);
        if (connResult.isSuccess()) {
            String apiResultStr = null;
            try {
                apiResultStr = new String(connResult.bytedata, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Only the "t" field inside the response data is read; a missing data object or field
            // leaves result null.
            ApiResponse response = new ApiResponse().parseResult(apiResultStr);
            JSONObject jsonRet;
            // 1。判断 jsonobject不为null
            if ((jsonRet = response.data) != null) {
                // 2。判断data里有应有的字段
                if (jsonRet.has("t")) {
                    try {
                        // 3。取出服务器时间
                        result = jsonRet.getString("t");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = null;
                    }
                }
            }
        }
        // 获取失败时使用本地保存的服务器时间
        if (result == null) {
            // Reached on a failed request, missing data, a missing "t" or a JSON error, so a value
            // is still returned.
            result = KakaApplication.getServerTimeString();
        }
        return result;
	}

	@Override
	public String getTopToken(String username, String appkey) {
        ApiProperty apiProperty = new ApiProperty();
        apiProperty.setPriority(1);

        // The helper gets a freshly fetched server time, so every call makes its own time request
        // first.
        AppKeyConnectorHelper AppKeyCH = new AppKeyConnectorHelper(username, getServiceTime());
        AppKeyConnectorHelper.AppTokenInfo apptokenInfo = (AppKeyConnectorHelper.AppTokenInfo) ApiRequestMgr.getInstance().syncConnect(
                AppKeyCH, apiProperty);
        // A token is returned only when both the token and the public key came back; otherwise
        // null goes into the login request as is.
        if (apptokenInfo != null && apptokenInfo.token != null && apptokenInfo.pubkey != null) {
            return apptokenInfo.token;
        } else {
            return null;
        }
	}

}
