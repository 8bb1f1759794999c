/*
 * Builds the auto-login request URL from a parameter map and parses the reply into a string map.
 * getApiUrl starts a ServerTimestampKeeper, then picks a seconds timestamp, shifted by
 * KakaApplication.ServerClenttIntervalTime only when KakaApplication.ServerTimeStatus is 0. That
 * timestamp is sent as "t" and also feeds the locally computed topToken signature when no topToken
 * was supplied. syncPaser maps the reply to "ret" SUCCESS or FAIL plus the returned fields or
 * "errInfo", printing and swallowing any exception.
 */
package com.cyrarex.kaka.login;

import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ConnectorHelper;
import android.taobao.apirequest.TaoApiRequest;
import android.taobao.util.StringEscapeUtil;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoLoginConnectorHelper implements ConnectorHelper
{
    /**
     * 请求中用来传值的字段名
     */
    public static final String REQ_TOKEN = "token";
    public static final String REQ_APPKEY = "appkey";
    public static final String REQ_APPSEC = "appsec";
    public static final String REQ_NICK = "nick";
    public static final String REQ_SERVICE = "service";
    public static final String REQ_TOPTOKEN = "topToken";
    public static final String REQ_SERVERTIME = "servertime";

    /**
     * 响应中取值的字段名
     */
    public static final String RESP_SID = "sid";
    public static final String RESP_TOPSESSION = "topSession";
    public static final String RESP_ECODE = "ecode";
    public static final String RESP_LOGINTIME = "logintime";
    public static final String RESP_NICK = "nick";
    public static final String RESP_TIME = "time";
    public static final String RESP_USERID = "userId";

    /**
     * The "0" default is always overwritten by the constructor, so this ends up null when the map
     * has no "service" entry.
     */
    private String mFromSearvice = "0";

    private String mToken;
    private String topToken;
    private String mAppkey;
    private String mAppsec;
    private String mNick;

    /**
     * Each field is read by key from the map; an absent key leaves that field null.
     */
    public AutoLoginConnectorHelper(Map<String, String> params)
    {
        mToken = params.get(REQ_TOKEN);
        mAppkey = params.get(REQ_APPKEY);
        mAppsec = params.get(REQ_APPSEC);
        mNick = params.get(REQ_NICK);
        mFromSearvice = params.get(REQ_SERVICE);
        topToken = params.get(REQ_TOPTOKEN);
    }

    @Override
    public String getApiUrl()
    {
        // A new keeper is created and started on every call, before the shared KakaApplication
        // time fields are read.
        ServerTimestampKeeper timeKeeper = new ServerTimestampKeeper(new ServerTimestampListenerImpl());
        timeKeeper.startGetServerTimer();
        String time = "";
        // With ServerClenttIntervalTime 2000 ms and local time 10,000,500 ms, time is (2000 +
        // 10,000,500) / 1000 = 10002, as integer division truncates.
        if (KakaApplication.ServerTimeStatus == 0)
        {
            TaoLog.Logi("TimeKeeper", "ServerTimeStatus Changed");
            time = String.valueOf((KakaApplication.ServerClenttIntervalTime + (new Date())
                    .getTime()) / 1000);
        }
        else
            time = String.valueOf((new Date()).getTime() / 1000);

        TaoApiRequest request = new TaoApiRequest();
        request.addParams("v", "v3");
        request.addParams("t", time);
        request.addParams("api", "com.taobao.client.sys.autologin");
        request.addDataParam(REQ_TOKEN, mToken);
        request.addDataParam("appKey", mAppkey);
        // isEmpty is true for both null and "", and either makes the helper compute the token
        // itself.
        if(TextUtils.isEmpty(topToken)){
            // The signature input is appkey, then signgbk(appsec), then nick, then time,
            // concatenated; a null field is concatenated as the text "null".
            String sign = Utils.signgbk(mAppkey + Utils.signgbk(mAppsec) + mNick +  time);
            request.addDataParam(REQ_TOPTOKEN,sign);
        }else{
            request.addDataParam(REQ_TOPTOKEN, topToken);
        }

        // The constant-first equals is null-safe, so a missing service value simply skips the
        // android_service parameter.
        if ("1".equals(mFromSearvice))
        {
            request.addParams("android_service", mFromSearvice);
        }
        // generalRequestUrl runs twice, once for this log line and once for the return value.
        TaoLog.Logv("login_str", "autologin_url:" + request.generalRequestUrl("https://api.m.taobao.com/rest/api3.do?"));
        return request.generalRequestUrl("https://api.m.taobao.com/rest/api3.do?");
    }

    @Override
    public Object syncPaser(byte[] all)
    {
        HashMap<String, String> result = new HashMap<String, String>();
        try
        {
         
            ApiResponse response = new ApiResponse();
            String str = new String(all, "UTF-8");
            TaoLog.Logv("login_str", "autologin_str length:" + str.length());
            // An empty body is reported as FAIL with errInfo TIMEOUT, without attempting a parse.
            if (str == null || str.length() == 0)
            {
                result.put("ret", "FAIL");
                result.put("errInfo", "TIMEOUT");
                return result;
            }
            if (response.parseResult(str).success)
            {
            	JSONObject jsObj = response.data;
                result.put("ret", "SUCCESS");
                // sid is read without a has check, so a reply lacking it throws JSONException,
                // leaving ret as SUCCESS with no sid.
                result.put(RESP_SID, StringEscapeUtil.unescapeHtml(jsObj.getString(RESP_SID)));

                if (jsObj.has(RESP_TOPSESSION))
                {
                    result.put(RESP_TOPSESSION,
                            StringEscapeUtil.unescapeHtml(jsObj.getString(RESP_TOPSESSION)));
                }
                if (jsObj.has(RESP_ECODE))
                {
                    result.put(RESP_ECODE, StringEscapeUtil.unescapeHtml(jsObj.getString(RESP_ECODE)));
                }
                if (jsObj.has(RESP_LOGINTIME))
                {
                    result.put(RESP_LOGINTIME,
                            StringEscapeUtil.unescapeHtml(jsObj.getString(RESP_LOGINTIME)));
                }
                 
                if (jsObj.has(RESP_NICK))
                {
                    result.put(RESP_NICK, StringEscapeUtil.unescapeHtml(jsObj.getString(RESP_NICK)));
                }

                // The response uses camel-cased "userId", and the map stores it under that same
                // key.
                if (jsObj.has(RESP_USERID))
                {
                    result.put(RESP_USERID, StringEscapeUtil.unescapeHtml(jsObj.getString(RESP_USERID)));
                }
            }
            else
            {
                result.put("ret", "FAIL");
                // On failure the map carries the errInfo value from the parsed response.
                result.put("errInfo", response.errInfo);
            }

        }
        catch (UnsupportedEncodingException e1)
        {
            e1.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        // After a decoding failure the map is empty; after a JSON failure it holds whatever was
        // put before the throw.
        return result;
    }
}
