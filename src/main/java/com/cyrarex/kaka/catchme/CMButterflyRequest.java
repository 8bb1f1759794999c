package com.cyrarex.kaka.catchme;

import android.taobao.apirequest.TaoApiRequest;

import java.util.Map;

/**
 * A game request on the api3.do gateway: the API name, version and session go in as query
 * parameters, the name/value pairs as data parameters, and TaoApiRequest adds the common
 * parameters and the sign.
 */
public class CMButterflyRequest extends TaoApiRequest {

	private String mBaseUrl;
	private String mEcode;
	private String mSid;

	public CMButterflyRequest(String baseUrl, String ecode, String sid) {
		mBaseUrl = baseUrl;
		mEcode = ecode;
		mSid = sid;
	}

	/**
	 * needEcode signs the request with the ecode (TaoApiRequest leaves it out of the URL);
	 * params holds names and values in turn.
	 */
	public String generalUrl(String api, boolean needSign, boolean needEcode, String version, String... params) {
		// Names and values are taken in pairs; an odd trailing name has no value and is dropped.
		for (int i = 0; i + 1 < params.length; i += 2) {
			addDataParam(params[i], params[i + 1]);
		}
		// The cast to Map selects the map overload instead of recursing into this one, after the
		// pairs are already added as data parameters.
		return generalUrl(api, needSign, needEcode, version, (Map<String, String>) null);
	}

	/**
	 * The same with the data parameters in a map.
	 */
	public String generalUrl(String api, boolean needSign, boolean needEcode, String version, Map<String, String> params) {
		addDataParam(params);
		addParams("api", api);
		addParams("v", version);
		addParams("sid", mSid);
		if (needEcode) {
			addParams("ecode", mEcode);
		}
		return generalRequestUrl(mBaseUrl, needSign);
	}
}
