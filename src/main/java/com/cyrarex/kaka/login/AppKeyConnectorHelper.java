/*
 * Builds the request URL for fetching an app token for one user name and timestamp, and turns the
 * server's reply into an AppTokenInfo. The constructor stores both values, getApiUrl places them
 * in the request, and syncPaser decodes the reply bytes as UTF-8 and, on a successful parse,
 * copies the HTML-unescaped "token" and "pubKey" values. Every exception is printed and swallowed,
 * so syncPaser never returns null, only an AppTokenInfo whose fields may still be null.
 */
package com.cyrarex.kaka.login;

import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ConnectorHelper;
import android.taobao.apirequest.TaoApiRequest;
import android.taobao.util.StringEscapeUtil;
import android.taobao.util.TaoLog;

import com.cyrarex.kaka.mtop.KakaApiProcesser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AppKeyConnectorHelper implements ConnectorHelper
{
    /**
     * Key names for request and response fields; in this file only TOKEN is read, as the JSON key
     * for the token.
     */
    public static final String USERNAME = "username";

    public static final String APPKEY = "appkey";
    public static final String APPKEY1 = "appKey";
    public static final String APPSIGN = "appsign";
    public static final String TOKEN = "token";
    public static final String SID = "sid";
    public static final String TOPSESSION = "topSession";
    public static final String TOPTOKEN = "topToken";
    public static final String NICK = "nick";
    public static final String TIME = "time";
    public static final String USERID = "userid";

    public static final String PASSWORD = "password";
    public static final String CHECKCODE = "checkCode";
    public static final String CHECKCODEID = "checkCodeId";
    public static final String CHECKCODEURL = "checkCodeUrl";
    public static final String IMSI = "imsi";
    public static final String IMEI = "imei";

    String userName;
    String time;

    /**
     * Result object of syncPaser; each field stays null when the reply lacks its key or parsing
     * fails.
     */
    public class AppTokenInfo
    {
        public String token = null;
        public String pubkey = null;
    }

    /**
     * Both values are kept unchanged; time is later sent verbatim as the "t" parameter.
     */
    public AppKeyConnectorHelper(String userName, String time)
    {
        this.userName = userName;
        this.time = time;
    }

    @Override
    public String getApiUrl()
    {
        TaoApiRequest request = new TaoApiRequest();
        request.addParams("api", "com.taobao.client.sys.getAppToken");
        request.addParams("v", "v2");
        request.addParams("t", time);
        // the user name is sent under the "key" data parameter
        request.addDataParam("key", userName);
        KakaApiProcesser.getInstance();
        // The URL comes from generalRequestUrl appending the added params to the fixed endpoint
        // base.
        String temstr = request.generalRequestUrl("https://api.m.taobao.com/rest/api3.do?");
        return temstr;
    }

    @Override
    public Object syncPaser(byte[] all)
    {
        AppTokenInfo apptoken = new AppTokenInfo();
        try
        {
            ApiResponse response = new ApiResponse();
            String str = new String(all, "UTF-8");
            TaoLog.Logd("pp", "response length: " + str.length());
            // Fields are filled only when the parsed result reports success; otherwise the empty
            // AppTokenInfo is returned.
            if(response.parseResult(str).success){
                JSONObject jsObj = response.data;
                if (jsObj.has(TOKEN))
                {
                    apptoken.token = StringEscapeUtil.unescapeHtml(jsObj.getString(TOKEN));
                }
                // The response key is camel-cased "pubKey", unlike the lowercase field name.
                if (jsObj.has("pubKey"))
                {
                    apptoken.pubkey = StringEscapeUtil.unescapeHtml(jsObj.getString("pubKey"));
                }
                // The token is logged only as "***" or null, while the public key is logged in
                // full.
                TaoLog.Logd("PP - AppKeyConnection", "token: " + (apptoken.token != null ? "***" : null) + ", pubKey: " + apptoken.pubkey);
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

        // Reached after any caught exception as well, so callers get the same object type in every
        // case.
        return apptoken;
    }
}
