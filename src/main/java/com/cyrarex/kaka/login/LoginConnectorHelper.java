/*
 * Builds the login request and parses its reply for the request manager. getApiUrl encodes the
 * user name, the RSA-encrypted password, the app token, the check-code fields and the SSO and
 * cookie flags into a request URL. syncPaser turns the JSON response into a LoginInfo. The public
 * key and token come from the preceding app-token step, so an instance is only useful after that
 * step succeeds. signgbk and byte2hex form a separate MD5 hex helper.
 */
package com.cyrarex.kaka.login;

import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ConnectorHelper;
import android.taobao.apirequest.TaoApiRequest;
import android.taobao.util.RSAUtil;
import android.taobao.util.StringEscapeUtil;
import android.taobao.util.TaoLog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PP登陆帐号连接器负责将数据与接口对应 其中比较重要的方法有两个
 * getApiUrl():生成与这端数据对应的一个接口URL地址
 * syncPaser(byte[]):同步解析接口的返回，返回解析结果
 */
public class LoginConnectorHelper implements ConnectorHelper {
	// 用户ID
	public final static String USERID = "userId";
	// 用户名
	public final static String USERNAME = "username";
	// 密码
	public final static String PASSWORD = "password";
	// token
	public final static String TOKEN = "token";
	// 动态签名token
	public final static String DYSIGNTOKEN = "token";
	// topToken
	public final static String TOPTOKEN = "topToken";
	// 应用key
	public final static String APPKEY = "appKey";
	// imsi
	public final static String IMSI = "imsi";
	// imei
	public final static String IMEI = "imei";
	// time
	public final static String TIME = "time";
	// checkCode
	public final static String CHECKCODE = "checkCode";
	// checkCodeId
	public final static String CHECKCODEID = "checkCodeId";
	// checkCodeUrl
	public final static String CHECKCODEURL = "checkCodeUrl";
	// sid
	public final static String SID = "sid";

	/**
	 * Both flags are always sent as "true", asking the server to include an ssoToken and cookie
	 * data in the reply.
	 */
	public final static String NEEDSSOTOKEN = "needSSOToken";
	

	public final static String NEEDCOOKIE = "needCookie";

	public final static String SSOTOKEN = "ssoToken";

	// topSession
	public final static String TOPSESSION = "topSession";
	// nick
	public final static String NICK = "nick";
	// ECODE
	public final static String ECODE = "ecode";
	String ecode;
	// 用户名
	String userName;
	// 密码
	String password;
	// 动态签名token
	String signtoken;
	// imsi
	String imsi;
	// imei
	String imei;
	// time
	String time;
	// checkCode
	String checkCode;
	// checkCodeId
	String CheckCodeId;
	// publickey
	private String pubKey;

	/**
	 * login passes in the public key and token from the app-token step, and the same serviceTime
	 * string it used for that step.
	 */
	public LoginConnectorHelper(String pubKey, String userName, String password, String imei,
			String imsi, String time, String checkcode, String checkcodeid, String signtoken) {
		this.pubKey = pubKey;
		this.userName = userName;
		this.password = password;
		this.imei = imei;
		this.imsi = imsi;
		this.time = time;
		this.checkCode = checkcode;
		this.CheckCodeId = checkcodeid;
		this.signtoken = signtoken;
	}

	/*
	 * 获得该请求的API URL地址
	 */
	public String getApiUrl() {
		TaoApiRequest request = new TaoApiRequest();
		request.addParams("api", "com.taobao.client.sys.login");
		request.addParams("t", time);
		request.addParams("v", "v3");

		request.addDataParam(USERNAME, userName);
		try {
			// This sets a static key on RSAUtil that every caller shares. If key parsing or
			// encryption throws, the password parameter is left out and the URL is still built.
			RSAUtil.pubKey = RSAUtil.generateRSAPublicKey(pubKey);
			request.addDataParam(PASSWORD,
					new String(RSAUtil.encrypt(password)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		request.addDataParam(DYSIGNTOKEN, signtoken);
		request.addDataParam(CHECKCODE, checkCode);
		request.addDataParam(CHECKCODEID, CheckCodeId);
		request.addDataParam(NEEDSSOTOKEN, Boolean.toString(true));
		request.addDataParam(NEEDCOOKIE, Boolean.toString(true));
		String temstr = request
				.generalRequestUrl("http://api.mobile.example/rest/api3.do?");
		 TaoLog.Logv("login_str", "login_url generated");
		return temstr;
	}

	/*
	 * 将接口的返回内容进行解析，解析成具体的对象返回
	 */
	public Object syncPaser(byte[] all) {
		// Never returns null. Any exception is caught and the partly filled LoginInfo is returned,
		// so a malformed reply reads as a login without a sid.
		LoginInfo loginfo = new LoginInfo();
		try {
			ApiResponse response = new ApiResponse();
			String str = new String(all, "UTF-8");
			TaoLog.Logv("login_str", "login_str length:"+str.length());
			
			if (response.parseResult(str).success) {
				JSONObject jsObj = response.data;
				// sid and nick are read with getString, which throws when a key is missing; the
				// other success fields are optional. A missing nick therefore leaves sid set but
				// every field after nick unset.
				loginfo.sid = StringEscapeUtil
						.unescapeHtml(jsObj.getString(SID));

				if (jsObj.has(TOKEN)) {
					loginfo.token = StringEscapeUtil.unescapeHtml(jsObj
							.getString(TOKEN));
				}
				if (jsObj.has(TIME)) {
					loginfo.time = StringEscapeUtil.unescapeHtml(jsObj
							.getString(TIME));
				}
				loginfo.nick = StringEscapeUtil.unescapeHtml(jsObj
						.getString(NICK));

				if (jsObj.has(USERID)) {
					loginfo.userid = StringEscapeUtil.unescapeHtml(jsObj
							.getString(USERID));
				}

				if (jsObj.has(TOPSESSION)) {
					loginfo.topsession = StringEscapeUtil.unescapeHtml(jsObj
							.getString(TOPSESSION));
				}
				if (jsObj.has(ECODE)) {
					loginfo.ecode = StringEscapeUtil.unescapeHtml(jsObj
							.getString(ECODE));
				}
				if (jsObj.has(SSOTOKEN)) {
					loginfo.ssotoken = StringEscapeUtil.unescapeHtml(jsObj
							.getString(SSOTOKEN));
				}
			} else if ("ERROR_NEED_CHECK_CODE"
					.equals(response.errCode)) {
				JSONObject json = response.data;
				loginfo.checkCodeUrl = json.getString(CHECKCODEURL);
				loginfo.checkCodeId = json.getString(CHECKCODEID);
				loginfo.errCode = response.errCode;
				loginfo.errinfo = response.errInfo;
			} else {
				// Any other failure that still carries a check-code URL is relabelled
				// ERROR_NEED_CHECK_CODE, so the activity shows the image either way. A null data
				// object throws here, and the catch swallows it.
				JSONObject json = response.data;
				if(json.has(CHECKCODEURL)){
					loginfo.checkCodeUrl = json.getString(CHECKCODEURL);
					loginfo.checkCodeId = json.getString(CHECKCODEID);
					loginfo.errCode = "ERROR_NEED_CHECK_CODE";
					loginfo.errinfo = response.errInfo;
				}else{
					loginfo.errCode = response.errCode;
					loginfo.errinfo = response.errInfo;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loginfo;
	}

	/**
	 * Returns the MD5 of the GBK bytes as 32 lowercase hex characters. Null input returns null,
	 * and any digest or encoding error becomes a RuntimeException.
	 */
	public static String signgbk(String in) {
		String result = null;
		if (in != null) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte b[] = md.digest(in.getBytes("gbk"));
				result = byte2hex(b).toLowerCase();
			} catch (Exception e) {
				throw new RuntimeException("sign error !");
			}
		}
		return result;
	}

	private static String byte2hex(byte[] b) {
		StringBuffer hs = new StringBuffer();
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			// Masking with 0xFF turns a negative byte such as -1 into 255 ("ff"). Single digits
			// get a leading zero, so 10 gives "0a" and every byte takes two characters.
			stmp = (Integer.toHexString(b[n] & 0XFF));
			if (stmp.length() == 1)
				hs.append("0").append(stmp);
			else
				hs.append(stmp);
		}

		return hs.toString().toUpperCase();
	}

}
