/*
 * Requests one page of activities near a position. CMButterflyRequest builds the URL from the API
 * name, the session's ecode and sid, and the query pairs, and ApiRequestMgr sends it
 * asynchronously. The reply is decoded as UTF-8 into an ApiResponse. On success the listener gets
 * the list plus the start index and count that CMJSONParser reads. An invalid or rejected session
 * goes to the SID callback, and every other failure goes to onActivityListReqeustFailed with an
 * error code.
 */
package com.cyrarex.kaka.catchme;

import android.content.Context;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.util.NetWork;
import android.taobao.util.TaoLog;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.model.CMActivityDetailModel;
import com.cyrarex.kaka.login.Login;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Fetches one page of the activities around a position from the server and reports it through
 * the listener, parsed by CMJSONParser.
 */
public class CMActivityDALHelper {

	public interface ActivityListActivityResponseListener
	{
		/**
		 * lastStartIndex and lastCount are the reply's startIndex and count; -1 when absent.
		 */
		public void onActivityListActivityResponse(ArrayList<CMActivityDetailModel> activityList, int lastStartIndex, int lastCount);
		public void onActivityListRequestInvalidSIDResponse();
		public void onActivityListReqeustFailed(String errCode);
	}

	/**
	 * Used for the network check, for Login's ecode and sid, and for the API name string resource.
	 */
	private Context context;

	public CMActivityDALHelper(Context context) {
		this.context = context;
	}

	/**
	 * Returns false, after reporting ERR_NETWORK_BROKEN, when there is no network; otherwise the
	 * outcome arrives later through the listener.
	 */
	public boolean requestActivityList(double lat, double lng, int startIndex, int count, final ActivityListActivityResponseListener listener)
	{
		if (!NetWork.isNetworkAvailable(context)) {
			listener.onActivityListReqeustFailed(CMDALErrCodeStringEnum.ERR_NETWORK_BROKEN);
			return false;
		}

		CMButterflyRequest request = new CMButterflyRequest("https://api.m.taobao.com/rest/api3.do?",
				Login.getInstance(context).getEcode(), Login.getInstance(context).getSid());
		// The query parameters form a flat array of name and value pairs; the numbers become text
		// with String.valueOf, so a count of 20 is sent as "20".
		String reqUrlString = request.generalUrl(context.getString(R.string.str_catchme_api_GetActivityInfo), true, true, "1.0",
				new String[] { "lat", String.valueOf(lat), "lng", String.valueOf(lng),
						"startIndex", String.valueOf(startIndex), "count", String.valueOf(count) });

		ApiRequestMgr reqMgr = ApiRequestMgr.getInstance();
		reqMgr.setTimeout(0, 0, 30000);
		reqMgr.UpdateNetworkStatus();
		ApiProperty apiProperty = new ApiProperty();
		// One retry is set on the ApiProperty that asyncConnect receives along with the URL.
		apiProperty.setRetryTimes(1);

		reqMgr.asyncConnect(reqUrlString, new AsyncDataListener() {
			@Override
			public void onProgress(String api, int prog, int total) {
			}

			@Override
			public void onDataArrive(ApiResult ret) {
				TaoLog.Logd("cm_activity_dal_helper", ret.toString());
				if (!ret.isSuccess()) {
					// NETWORK_ERROR is reported as ERR_NETWORK_BROKEN, the same code as the early
					// no-network case, so the listener sees one code for both; other failures pass
					// the result's own errCode.
					listener.onActivityListReqeustFailed(ret.resultCode == ApiResult.NETWORK_ERROR
							? CMDALErrCodeStringEnum.ERR_NETWORK_BROKEN : ret.errCode);
					return;
				}
				ApiResponse resp;
				try {
					// Every Java platform must support UTF-8, so this catch is there only because
					// the exception is checked; it is reported as ERR_UNKNOWN.
					resp = new ApiResponse().parseResult(new String(ret.bytedata, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					listener.onActivityListReqeustFailed(CMDALErrCodeStringEnum.ERR_UNKNOWN);
					return;
				}
				if (resp.success) {
					CMJSONParser parser = new CMJSONParser();
					listener.onActivityListActivityResponse(parser.parseActivityList(resp.data),
							parser.parseLastStartIndex(resp.data), parser.parseLastCount(resp.data));
				} else if (resp.errCode.equals(CMDALErrCodeStringEnum.ERR_SID_INVALID)
						|| resp.errCode.equals(CMDALErrCodeStringEnum.ERRCODE_AUTH_REJECT)) {
					listener.onActivityListRequestInvalidSIDResponse();
				} else {
					listener.onActivityListReqeustFailed(resp.errCode);
				}
			}
		}, apiProperty);

		// true only means the request was handed to asyncConnect; the outcome reaches the listener
		// later.
		return true;
	}
}
