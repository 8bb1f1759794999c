/*
 * Builds signed request URLs from the current login's session and ecode, sends them through the
 * shared ApiRequestMgr, and decodes each reply as UTF-8 into an ApiResponse. The message-count
 * request passes on only successes. The server-time request always reports one of three outcomes,
 * so a caller can use it to tell an expired session apart from other failures.
 */
package com.cyrarex.kaka.catchme;

import android.content.Context;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.login.Login;

import java.io.UnsupportedEncodingException;

/**
 * Asks the game server for the number of unread butterfly messages, and for the server time,
 * which also tells whether the session is still valid.
 */
public class CMCheckMsgNumHelper {

	public interface CMCheckMsgNumHelperListener {
		public void OnCmCheckMsgNumSuccess(int msgNum);
	}

	/**
	 * Exactly one of these is called for each reply that reaches onDataArrive. The outcomes are
	 * success, a session or auth rejection, or anything else, including a transport failure or an
	 * unreadable body.
	 */
	public interface CMServerTimeRequestListener {
		public void OnCmServerTimeRequestSuccess();
		public void OnCmServerTimeReqeustSidInvalid();
		public void OnCmServerTimeRequestFailed();
	}

	/**
	 * Source of the login session and of the API name strings.
	 */
	private Context context;

	public CMCheckMsgNumHelper(Context context) {
		this.context = context;
	}

	/**
	 * Reports the reply's "count" (-1 when absent); failures are not reported.
	 */
	public void requestMsgNum(final CMCheckMsgNumHelperListener listener) {
		ApiRequestMgr.getInstance().asyncConnect(url(R.string.str_catchme_api_GetUnreadMessageNum), new AsyncDataListener() {
			@Override
			public void onProgress(String api, int progress, int total) {
			}

			@Override
			public void onDataArrive(ApiResult ret) {
				// A null response, from a failed transport or an unreadable body, is dropped
				// without telling the listener.
				ApiResponse resp = parse(ret);
				if (resp != null && resp.success) {
					listener.OnCmCheckMsgNumSuccess(new CMJSONParser().parseLastCount(resp.data));
				}
			}
		});
	}

	public void requestServerTime(final CMServerTimeRequestListener listener) {
		ApiRequestMgr.getInstance().asyncConnect(url(R.string.str_catchme_api_GetServerTime), new AsyncDataListener() {
			@Override
			public void onProgress(String api, int progress, int total) {
			}

			@Override
			public void onDataArrive(ApiResult ret) {
				ApiResponse resp = parse(ret);
				if (resp != null && resp.success) {
					listener.OnCmServerTimeRequestSuccess();
				} else if (resp != null && (resp.errCode.equals(CMDALErrCodeStringEnum.ERR_SID_INVALID)
						|| resp.errCode.equals(CMDALErrCodeStringEnum.ERRCODE_AUTH_REJECT))) {
					// ERR_SID_INVALID and ERRCODE_AUTH_REJECT are both treated as an invalid
					// session.
					listener.OnCmServerTimeReqeustSidInvalid();
				} else {
					listener.OnCmServerTimeRequestFailed();
				}
			}
		});
	}

	/**
	 * A new request object is built per call because generalUrl adds its parameters to the request
	 * it is called on, so reusing one would carry earlier parameters into later URLs. Both
	 * requests are signed with the ecode, use version 1.0 and carry no data parameters.
	 */
	private String url(int api) {
		CMButterflyRequest request = new CMButterflyRequest("https://api.m.taobao.com/rest/api3.do?",
				Login.getInstance(context).getEcode(), Login.getInstance(context).getSid());
		return request.generalUrl(context.getString(api), true, true, "1.0");
	}

	/**
	 * Null when the request failed or its body cannot be read.
	 */
	private static ApiResponse parse(ApiResult ret) {
		// A failed transport result gives null, which requestServerTime reports as a failure and
		// requestMsgNum ignores.
		if (!ret.isSuccess()) {
			return null;
		}
		try {
			return new ApiResponse().parseResult(new String(ret.bytedata, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
