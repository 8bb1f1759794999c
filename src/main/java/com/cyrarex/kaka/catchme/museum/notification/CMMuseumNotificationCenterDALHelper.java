package com.cyrarex.kaka.catchme.museum.notification;

import android.content.Context;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.util.TaoLog;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.CMButterflyRequest;
import com.cyrarex.kaka.catchme.CMDALErrCodeStringEnum;
import com.cyrarex.kaka.catchme.CMJSONParser;
import com.cyrarex.kaka.catchme.CMMsgDASqliteProvider;
import com.cyrarex.kaka.catchme.model.CMCatchActionModel;
import com.cyrarex.kaka.catchme.model.CMMsgCatchActionModel;
import com.cyrarex.kaka.login.Login;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Fetches the user's butterfly catch and message actions from the server, stores them in the local
 * SQLite store and reports through the listener. The store is opened per user id in the
 * constructor.
 */
public class CMMuseumNotificationCenterDALHelper {
	
	//-------------------------------------------------------------------------------------------------
	// Constants
	private final int mCount = 10;
	
	//-------------------------------------------------------------------------------------------------
	// Listeners
	//-------------------------------------------------------------------------------------------------
	public interface CMMuseumNotificationCenterResponseListener
	{
		/**
		 * startIdx and addNum are always passed as 0 by this helper.
		 */
		public void onMuseumNotificationCenterRequestSuccess(ArrayList<CMMsgCatchActionModel> resultList, int startIdx, int addNum);
		public void onMuseumNotificationCenterRequestFailed(String reasonMsg);		
		public void onMuseumNotificationCenterRequestSidInvalid(String reasonMsg);
		public void onMuseumNotificationCenterDeleteRequestSuccess(ArrayList<CMCatchActionModel> resultList);
	}
	
	private ArrayList<CMMsgCatchActionModel> actionList;
	
	private Context context;
	private String mSid;

	private String mEcode;
	
	private int mStartIdx;
	private String mLat;
	private String mLng;
	
	public CMMsgDASqliteProvider mSqlProvider;
	
	ApiRequestMgr mReqMgr;
	
	/**
	 * 
	 * @param context 	Activity type context
	 */
	public CMMuseumNotificationCenterDALHelper(Context context) {
		this.actionList = new ArrayList<CMMsgCatchActionModel>();
		this.context = context;
		this.mStartIdx = 0;
		this.mLat = "0";
		this.mLng = "0";

		this.mReqMgr = ApiRequestMgr.getInstance();
		
		// Long.valueOf throws NumberFormatException on a non-numeric user id, so the constructor
		// fails before the store is created.
		long uid = Long.valueOf(Login.getInstance(context).getUserId()).longValue();
		mSqlProvider = new CMMsgDASqliteProvider(context, uid);
	}	
	
	public void closeDb()
	{
		mSqlProvider.compulsoryCloseCurrentDb();		
	}
	
	public boolean requestPersonalButterflyActionsList(String startTime, CMMuseumNotificationCenterResponseListener listener)
	{
		final CMMuseumNotificationCenterResponseListener callback = listener;
		
		mSid = Login.getInstance(context).getSid();
		mEcode = Login.getInstance(context).getEcode();
		
		// parsed but unused; an invalid user id still fails here
		Long.valueOf(Login.getInstance(context).getUserId()).longValue();
		
		CMButterflyRequest request = new CMButterflyRequest("https://api.m.shop.example/rest/api3.do?", mEcode, mSid);
		
		String reqUrlString = request.generalUrl(
				context.getString(R.string.str_catchme_api_GetUnreadMessage), true, true, "1.0");

		// The third argument is 30000 ms, which is 30 seconds.
		mReqMgr.setTimeout(0, 0, 30000);	// 30 seconds		

		mReqMgr.UpdateNetworkStatus();
		
		ApiProperty apiProperty = new ApiProperty();
		// Allows one retry of the request.
		apiProperty.setRetryTimes(1);
		
		mReqMgr.asyncConnect(reqUrlString, new AsyncDataListener(){
			@Override
			public void onProgress(String api, int prog, int total) {
			}

			@Override
			public void onDataArrive(ApiResult ret) {

				TaoLog.Logd("cm_activity", ret.toString() + ": " + ret.errCode + ", " + ret.errDescription);
				
				System.out.println(ret);
				
				// Session-invalid and auth-reject codes go to the SidInvalid callback, so the
				// caller can handle them apart from other failures. Every other code goes to
				// Failed.
				if (!ret.isSuccess()) {
					if (ret.errCode.equals(CMDALErrCodeStringEnum.ERR_SID_INVALID) ||
							ret.errCode.equals(CMDALErrCodeStringEnum.ERRCODE_AUTH_REJECT))
					{
						if (callback != null)
						{
							callback.onMuseumNotificationCenterRequestSidInvalid(ret.errCode);
						}
						return;
					}
					
					if (callback != null)
					{								
						callback.onMuseumNotificationCenterRequestFailed(ret.errCode);
					}
				} else {
					String respStr = null;
					try {
						// The body is decoded as UTF-8 before parsing. On failure, callback is
						// used without the null check done elsewhere.
						respStr = new String(ret.bytedata, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						
						callback.onMuseumNotificationCenterRequestFailed(e.getMessage());
						return;
					}
					
					ApiResponse resp = new ApiResponse().parseResult(respStr);
					
					TaoLog.Logd("cm_museum_notification_center_dal_helper", "respStr: " + respStr);
					TaoLog.Logd("cm_museum_notification_center_dal_helper", "resp.data: " + resp.data);
					TaoLog.Logd("cm_museum_notification_center_dal_helper", "errCode: " + resp.errCode);	
					
					TaoLog.Logd("cm_museum_notification_center_dal_helper", resp.errInfo);	
					
					if (resp.success)
					{

						JSONObject responseJo = resp.data;
						CMJSONParser parser = new CMJSONParser();
						
						// store the received actions locally, then hand back the full local list
						actionList = parser.parsePersonalButterflyCatchActionList_msg(responseJo);

						// New actions are inserted one by one, then the whole local list is read
						// back. The caller gets every stored action, not only the ones just
						// received.
						if (actionList != null && actionList.size() > 0) {
							
							
							TaoLog.Logd("cm_museum_notification", "actionList_Count >>> 1: " + String.valueOf(actionList.size()));

							for (int i = 0; i < actionList.size(); i++) {
								mSqlProvider.insertPersonalButterflyCatchAction(actionList.get(i));
							}
							
						    actionList = mSqlProvider.getLocalPersonalButterflyCatchActionList();
							if (callback != null)
							{
								callback.onMuseumNotificationCenterRequestSuccess(actionList, 0, 0);
							}
						
						
						} else
						{						
							TaoLog.Logd("cm_museum_notification", "check point A");
							
							// An empty or unparsed response falls back to the local list. Failed
							// with a null reason is reported only when the local list is also
							// empty.
							actionList = mSqlProvider.getLocalPersonalButterflyCatchActionList();
							
							if (actionList == null || actionList.size() <= 0)
							{
								if (callback != null){
	
									TaoLog.Logd("cm_museum_notification", ">>>> response data is null");
									callback.onMuseumNotificationCenterRequestFailed(null);

								}
								
							} else
							{

								if (callback != null)
								{
									callback.onMuseumNotificationCenterRequestSuccess(actionList, 0, 0);
								}
									
							}
						}
					}	// end of if (resp.success)
					else
					{
						// Server-level errors are split the same way as transport errors.
						if (resp.errCode.equals(CMDALErrCodeStringEnum.ERR_SID_INVALID) ||
								resp.errCode.equals(CMDALErrCodeStringEnum.ERRCODE_AUTH_REJECT))
						{
							if (callback != null)
							{
								callback.onMuseumNotificationCenterRequestSidInvalid(resp.errCode);
							}
						} else
						{
							if (callback != null)
							{
								callback.onMuseumNotificationCenterRequestFailed(resp.errCode);
							}													
						}

					}	// end of else (resp.success)
					
				}	// end of else (ret.isSuccess())
					
			}
			
		}, apiProperty);

		// Always returns true at once. The outcome arrives later through the listener.
		return true;		
	}

	/**
	 * Meant to delete the local butterfly actions; the worker thread
	 * currently does nothing.
	 * 
	 */
	public void requestDeleteLocalPersonalButterflyActions(
			CMMuseumNotificationCenterResponseListener listener) {

		// Only parsed, so a non-numeric user id still throws here.
		Long.valueOf(Login.getInstance(context).getUserId())
				.longValue();

		new Thread(new Runnable() {

			public void run() {

			}

		}).start();
	}
	
}
