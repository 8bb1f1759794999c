// Stand-in for the single sign-on client's result of the ssoLogin API, read from the server's envelope.
package com.taobao.android.ssologin;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaoSsoLoginResult extends SsoLoginResult {

	/** Null unless the sign-on succeeded. */
	public String mNick;
	public String mSid;
	public String mEcode;
	public String mTopsession;
	public String mUserid;
	/** The server's message when the sign-on failed. */
	public String mRetInfo;

	/**
	 * Reads {"ret":["SUCCESS::..."],"data":{"nick","sid","ecode","topSession","userId"}}; any other
	 * ret leaves mNick null and puts the text after "::" in mRetInfo.
	 */
	public static TaoSsoLoginResult parser(byte[] reply) {
		TaoSsoLoginResult result = new TaoSsoLoginResult();
		try {
			JSONObject envelope = new JSONObject(new String(reply, "UTF-8"));
			JSONArray ret = envelope.optJSONArray("ret");
			String code = ret == null || ret.length() == 0 ? "" : ret.getString(0);
			if (code.startsWith("SUCCESS")) {
				JSONObject data = envelope.getJSONObject("data");
				result.mSid = data.optString("sid", null);
				result.mEcode = data.optString("ecode", null);
				result.mTopsession = data.optString("topSession", null);
				result.mUserid = data.optString("userId", null);
				result.mNick = data.getString("nick");
			} else {
				int split = code.indexOf("::");
				result.mRetInfo = split < 0 ? code : code.substring(split + 2);
			}
		} catch (JSONException e) {
			result.mNick = null;
			result.mRetInfo = e.getMessage();
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return result;
	}
}
