/*
 * Builds a signed SSO login URL from the stored app and device settings, fetches it over
 * HttpURLConnection, and hands the raw response bytes to TaoSsoLoginResult.parser. doRequest
 * drives the flow. It calls generateUrl, which puts the query parameters into a map, adds a
 * signature from TaoApiSign, and encodes them onto the configured base URL. The helpers signgbk
 * and byte2hex compute the MD5 hex digests used for topToken. The fields are set once in the
 * constructor and only read afterwards.
 */
package com.taobao.android.ssologin.net;

import android.net.Uri;

import com.taobao.android.ssologin.SsoLoginRequest;
import com.taobao.android.ssologin.SsoLoginResult;
import com.taobao.android.ssologin.TaoSsoLoginResult;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class DefaultSsoLoginRequest implements SsoLoginRequest {
    
    
    private String mAppKey;
    private String mDeviceId;
    private String mApiUrl;
    /**
     * Supplies the "t" timestamp, which is read both for the query and inside the topToken hash.
     */
    private TSDKParam mServiceTime;
    private String mImei;
    private String mImsi;
    private String mTTID;
    private String mAppSecret;

    
    public DefaultSsoLoginRequest(String appKey, String deviceId, String apiUrl, TSDKParam serviceTime,
            String imei, String imsi, String ttid, String appSecret) {
        this.mAppKey = appKey;
        this.mDeviceId = deviceId;
        this.mApiUrl = apiUrl;
        this.mServiceTime = serviceTime;
        this.mImei = imei;
        this.mImsi = imsi;
        this.mTTID = ttid;
        this.mAppSecret = appSecret;
    }

    
    /**
     * Returns the lowercase hex MD5 of the GBK bytes of the input, or null for null input; any
     * digest or encoding failure becomes a RuntimeException.
     */
    private static String signgbk(String in){
        String s = null;
        if(in!=null){
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] b = md.digest(in.getBytes("gbk"));
                s = byte2hex(b);
            } catch (Exception e) {
                throw new RuntimeException("sign error !");
            }
            
            s = s.toLowerCase();
        }
        return s;
    }

    /**
     * Emits two hex digits per byte, masking with 0xFF so negative bytes are not sign-extended and
     * padding single digits; for example 0x0A gives "a", padded to "0A". The result is uppercase,
     * so signgbk lowercases it.
     */
    private static String byte2hex(byte[] b) {
        StringBuffer hs = new StringBuffer();
        String stmp = "";
        for (int n = 0; n < b.length; n++) {
            stmp = Integer.toHexString(b[n] & 0xFF);
            if (stmp.length() == 1)
                hs.append("0").append(stmp);
            else
                hs.append(stmp);
        }
        return hs.toString().toUpperCase();
    }

    /**
     * Returns an empty string when no API URL is configured, which makes the new URL call in
     * doRequest throw MalformedURLException.
     */
    private String generateUrl(String ssoToken, String username) {
        HashMap<String, String> params = new HashMap<String, String>();
        HashMap<String, String> dataParams = new HashMap<String, String>();
        params.put("api", "com.taobao.wireless.sys.ssoLogin");
        params.put("t", mServiceTime.getServiceTime());
        params.put("v", "1.0");
        params.put("ttid", mTTID);
        params.put("imei", mImei);
        params.put("imsi", mImsi);
        /**
         * 同时写入device_id和deviceId
         */
        params.put("device_id", mDeviceId);
        params.put("deviceId", mDeviceId);
        dataParams.put("appKey", mAppKey);
        dataParams.put("ssoToken", ssoToken);

        // topToken is md5(appKey + md5(appSecret) + username + serviceTime); a null appKey or
        // username is appended as the text "null".
        dataParams.put(
                "topToken",
                signgbk(new StringBuilder(String.valueOf(mAppKey)).append(signgbk(mAppSecret))
                        .append(username).append(mServiceTime.getServiceTime())
                        .toString()));
        params.put("appKey", mAppKey);
        // appSecret goes into the map only so TaoApiSign.getSign sees it, and it is removed right
        // after signing so it never becomes a query parameter.
        params.put("appSecret", mAppSecret);

        // The data parameter is the JSON text of appKey, ssoToken and topToken, and it must be in
        // params before the sign is computed.
        JSONObject jso = new JSONObject(dataParams);
        String jsoStr = jso.toString();
        params.put("data", jsoStr);
        params.put("sign", TaoApiSign.getSign(params));
        params.remove("appSecret");

        if (mApiUrl != null && mApiUrl.length() > 0) {
            Uri base = Uri.parse(mApiUrl);
            Uri.Builder urlBuilder = base.buildUpon();
            String path = base.getPath();
            // Gives a base URL with no path an empty path segment before the query parameters are
            // appended.
            if (path == null || path.length() == 0) {
            	urlBuilder.appendPath("");
            }
            // HashMap iteration order is unspecified, so the order of query parameters is not
            // fixed; the signature was already computed over the map.
            Object[] urlParams = params.entrySet().toArray();
            for (int i = 0; i < urlParams.length; i++) {
                urlBuilder = urlBuilder.appendQueryParameter(((Map.Entry<String,String>)urlParams[i]).getKey(), ((Map.Entry<String,String>)urlParams[i]).getValue());
            }
            return urlBuilder.toString();
        } else {
            return "";
        }
    }
    
    
    
    /**
     * Throws IOException on URL, connect or read failures, and returns whatever the parser makes
     * of the full response body.
     */
    @Override
    public SsoLoginResult doRequest(String ssotoken, String username)
            throws IOException {
        String ssoUrl = this.generateUrl(ssotoken, username);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        URL url = new URL(ssoUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("User-Agent", "ssologin-modular");
        conn.setRequestProperty("TB-UA", "ssologin-modular");
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.connect();
        InputStream input = conn.getInputStream();
        DataInputStream dis = null;
        // Only an exact, case-sensitive "gzip" Content-Encoding switches to GZIPInputStream; any
        // other value is read as-is.
        if (conn.getContentEncoding() != null && 0 == "gzip".compareTo(conn.getContentEncoding())) {
        	dis = new DataInputStream(new GZIPInputStream(input));
        } else {
        	dis = new DataInputStream(input);
        }
        byte[] buffer = new byte[1024 * 2]; 
        int count = -1;
        // Copies the body in chunks of up to 2048 bytes until read returns -1, so the whole
        // response is buffered in memory.
        while(true) { 
        	count = dis.read(buffer, 0, 1024*2); 
        	if (count==-1) break; 
        	baos.write(buffer, 0, count);
        }
        return TaoSsoLoginResult.parser(baos.toByteArray());
    }

    
}
