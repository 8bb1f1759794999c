package android.taobao.apirequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The MTOP envelope {"api","v","ret":["CODE::message"],"data":{...}}; the first ret entry decides
 * success.
 */
public class ApiResponse {

	public static final String SUCCESS = "SUCCESS";

	public boolean success;
	public String api;
	public String v;
	public String errCode;
	public String errInfo;
	public JSONObject data;

	/**
	 * On any parse error success is false and the error code and text are empty; a reply without
	 * "data" leaves data null.
	 */
	public ApiResponse parseResult(String result) {
		// Reset first so that a reused object does not keep an earlier success.
		success = false;
		try {
			JSONObject json = new JSONObject(result);
			api = json.optString("api", null);
			v = json.optString("v", null);
			// A missing "ret" throws into the catch below; api and v keep what was read before it.
			JSONArray ret = json.getJSONArray("ret");
			String[] rets = new String[ret.length()];
			for (int i = 0; i < rets.length; i++) {
				rets[i] = ret.getString(i);
			}
			parserRet(rets);
			data = json.optJSONObject("data");
		} catch (Exception e) {
			success = false;
			errCode = "";
			errInfo = "";
		}
		return this;
	}

	/**
	 * Splits the first entry at "::" into error code and text ("SUCCESS::ok" gives SUCCESS and ok;
	 * an entry without "::" is all code); success when the code is SUCCESS.
	 */
	public void parserRet(String[] ret) {
		// An empty array or a null first entry gives an empty code and no success.
		String first = ret.length > 0 && ret[0] != null ? ret[0] : "";
		int pos = first.indexOf("::");
		if (pos >= 0) {
			errCode = first.substring(0, pos);
			errInfo = first.substring(pos + 2);
		} else {
			errCode = first;
			errInfo = "";
		}
		success = SUCCESS.equals(errCode);
	}
}
