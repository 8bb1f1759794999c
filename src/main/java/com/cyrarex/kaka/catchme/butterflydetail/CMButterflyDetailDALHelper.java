/*
 * Gives a butterfly detail screen its data: it releases a butterfly, fetches a butterfly's
 * details, lists and posts its leaving messages, and loads an item's detail through signed remote
 * API calls, and it updates or deletes rows in the local SQLite store. Each remote method reloads
 * the session id and ecode from Login into shared fields and checks the network. It then builds a
 * URL with CMButterflyRequest and hands it to the singleton ApiRequestMgr. The AsyncDataListener
 * that receives the reply maps result code -4, decode errors, session rejections and other server
 * errors onto the matching listener callback. The SQLite provider is opened in the constructor and
 * released through closeSqlProvider.
 */
package com.cyrarex.kaka.catchme.butterflydetail;

import android.content.Context;
import android.content.res.Resources;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.util.NetWork;
import android.taobao.util.TaoLog;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.CMButterflyRequest;
import com.cyrarex.kaka.catchme.CMDALErrCodeStringEnum;
import com.cyrarex.kaka.catchme.CMDASqliteProvider;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.model.CMLotteryModel;
import com.cyrarex.kaka.catchme.model.CMOfflineModel;
import com.cyrarex.kaka.catchme.model.CMOrientedCouponModel;
import com.cyrarex.kaka.catchme.model.CMPersonalButterflyLeavingMsgModel;
import com.cyrarex.kaka.catchme.model.CMPersonalInfoModel;
import com.cyrarex.kaka.location.LocationInfo;
import com.cyrarex.kaka.location.LocationService;
import com.cyrarex.kaka.login.Login;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one SQLite provider and the last session credentials read. Each request
 * method overwrites those credentials before building its URL, so calls made in a row share the
 * fields and the most recent call wins.
 */
public final class CMButterflyDetailDALHelper {

	/**
	 * Receives the boolean returned by the SQLite status update. It is invoked on the worker
	 * thread started by requestUpdateOfflineSubmitStatus, not on the caller's thread.
	 */
	public interface ButterflyDetailOfflineSubmitStatusUpdateRequestListener {
		public void onButterflyDetailOfflineSubmitStatusUpdateResponse(boolean isSuccess);
	}

	/**
	 * Exactly one of these is called per request that gets past the network check. The success
	 * call can carry a null model when the reply has no data object or a field of it fails to
	 * parse as JSON.
	 */
	public interface PersonalButterflyInfoRequestListener {
		public void onPersonalButterflyInfoRequestSuccess(CMButterflyModel butterflyModel);
		public void onPersonalButterflyInfoRequestFailed(String errCode, String errInfo);
		public void onPersonalButterflyInfoRequestSidInvalid(String errInfo);
		public void onPersonalButterflyInfoRequestNetworkInvalid(String errInfo);
	}

	/**
	 * The failed callback receives the transport error code on a transport failure and the
	 * server's errInfo text on a server rejection, so its argument is not always the same kind of
	 * value.
	 */
	public interface PersonalButterflyReleaseRequestListener {
		public void onPersonalButterflyReleaseRequestSuccess();
		public void onPersonalButterflyReleaseRequestFailed(String errInfo);
		public void onPersonalButterflyReleaseRequestSidInvalid(String errInfo);
		public void onPersonalButterflyReleaseRequestNetworkInvalid(String errInfo);
	}

	/**
	 * The success callback receives null rather than an empty list when the server returns an
	 * empty message array.
	 */
	public interface GetPersonalButterflyLeavingMsgListRequestListener {
		public void onGetPersonalButterflyLeavingMsgListRequestSuccess(ArrayList<CMPersonalButterflyLeavingMsgModel> leavingMsgList);
		public void onGetPersonalButterflyLeavingMsgListRequestFailed(String errInfo);
		public void onGetPersonalButterflyLeavingMsgListRequestSidInvalid(String errInfo);
		public void onGetPersonalButterflyLeavingMsgListRequestNetworkInvalid(String errInfo);
	}

	/**
	 * Same four outcomes as the release listener: success has no payload, and a failure carries
	 * either a transport error code, the server's errInfo or ERR_UNKNOWN.
	 */
	public interface PutPersonalButterflyLeavingMsgListRequestListener {
		public void onPutPersonalButterflyLeavingMsgListRequestSuccess();
		public void onPutPersonalButterflyLeavingMsgListRequestFailed(String errInfo);
		public void onPutPersonalButterflyLeavingMsgListRequestSidInvalid(String errInfo);
		public void onPutPersonalButterflyLeavingMsgListRequestNetworkInvalid(String errInfo);
	}
	/**
	 * Failure callbacks pass an error code plus a description. The description is empty for decode
	 * and JSON errors, and the session-invalid callback receives the error code rather than the
	 * server's text.
	 */
	public interface GetItemDetailRequestListener{
		public void onGetItemDetailRequestSuccess(CMOrientedCouponModel couponModel);
		public void onGetItemDetailRequestNetworkInvalid(String errInfo);
		public void onGetItemDetailRequestSidInvalid(String errInfo);
		public void onGetItemDetailRequestFailed(String errInfo, String errDescription);
	}

	/**
	 * Log tag used by every method except the item-detail path, which logs under its own tags.
	 */
	private static final String CM_PERSONAL_BUTTERFLY_DAL = "cm_personal_butterfly_dal";

	/**
	 * Process-wide request manager shared by every async call this helper makes.
	 */
	private ApiRequestMgr mReqMgr;

	/**
	 * Refreshed from Login at the start of each remote request and passed into CMButterflyRequest
	 * so the URL is signed with the current session.
	 */
	private String mSid;
	private String mEcode;

	/**
	 * Application context used for resources, the Login singleton and network checks; it is kept
	 * for the life of the helper.
	 */
	private Context context;

	/**
	 * Opened in the constructor and used directly on the caller's thread by DeleteCatchedPersonal
	 * and on a worker thread by the offline status update.
	 */
	private CMDASqliteProvider mSqlProvider;

	/**
	 * Pattern for every server timestamp this class parses: four-digit year, month, day, then
	 * 24-hour hours, minutes and seconds. It uses the device's default locale and time zone. One
	 * instance is shared by all response handlers.
	 */
	private final SimpleDateFormat mDateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@SuppressWarnings("unused")
	public CMButterflyDetailDALHelper(Context applicationContext) {
		// parsed but not used; fails on a non-numeric version string
		int sqliteUpdaterCurrentVersionNumber = Integer.valueOf(applicationContext.getString(R.string.str_catchme_localpersistence_current_version_number)).intValue();
		// The provider is built from the application context passed in, so the database outlives
		// any single activity that created the helper.
		mSqlProvider = new CMDASqliteProvider(applicationContext);

		context = applicationContext;
		// Only the singleton is cached here. Each request later builds its own URL and listener.
		mReqMgr = ApiRequestMgr.getInstance();
	}

	/**
	 * Forces the current database closed. Callers should do this when the screen no longer needs
	 * local data; later SQLite calls through this helper depend on how the provider reopens.
	 */
	public void closeSqlProvider() {
		mSqlProvider.compulsoryCloseCurrentDb();
	}

	/**
	 * Returns true as soon as the thread is started, whatever the database result. The real
	 * outcome arrives only through the callback, which may be null, in which case the update runs
	 * with no report.
	 */
	public boolean requestUpdateOfflineSubmitStatus(final CMOfflineModel offlineModel, final ButterflyDetailOfflineSubmitStatusUpdateRequestListener callback) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The row is identified only by the offline model's id. Other fields of the model
				// are not read.
				boolean updateResult = mSqlProvider.updateOfflineSubmitStatus(offlineModel.id);

				if (callback != null) {
					callback.onButterflyDetailOfflineSubmitStatusUpdateResponse(updateResult);
				}
			}
		}, "cm_butterflyDetailOfflineSubmitStatusUpdate");

		// The thread is started and not joined, so this method never waits for the database.
		t.start();

		return true;
	}

	/**
	 * Only butterflies of type 7 or 8 are released. For any other type the method returns without
	 * sending a request or calling the listener.
	 */
	public void requestPersonalButterflyRelease(CMButterflyModel butterflyModel, final PersonalButterflyReleaseRequestListener callback) {
		TaoLog.Logd(CM_PERSONAL_BUTTERFLY_DAL, "requestPersonalButterflyRelease");
		// Credentials are read before the type check, so they are refreshed even when no request
		// follows.
		mSid = Login.getInstance(context).getSid();
		mEcode = Login.getInstance(context).getEcode();

		if (butterflyModel.type == 7 || butterflyModel.type == 8) {

			// When the network is down the listener gets the network-invalid callback and no
			// request is queued.
			if (!NetWork.isNetworkAvailable(context)) {
				if (callback != null)
					callback.onPersonalButterflyReleaseRequestNetworkInvalid(CMDALErrCodeStringEnum.ERR_NETWORK_BROKEN);
			} else {
                // The cast requires the butterfly's lottery model to be a CMPersonalInfoModel; any
                // other subtype throws ClassCastException here, before the request is built.
                CMPersonalInfoModel lotteryModel =(CMPersonalInfoModel)butterflyModel.lotteryModel;
                // The distance string is parsed as a float and cut to an int, so "12.7" becomes
                // "12"; a null distance gives null, and a non-numeric one throws before any request is sent.
                String distanceStr = lotteryModel.distance == null ? null : String.valueOf(Float.valueOf(lotteryModel.distance).intValue());
                
                CMButterflyRequest cmReq = new CMButterflyRequest("https://api.m.taobao.com/rest/api3.do?", mEcode, mSid);
                
                // With no location fix both coordinates stay 0, so the server receives lat 0.0 and
                // lng 0.0 rather than missing parameters.
                LocationInfo locationInfo = LocationService.getInstance().getLocationInfo();
                double lat = 0;
                double lng = 0;
                if(locationInfo!=null){
                	lat = locationInfo.getLatitude();
	                lng = locationInfo.getLongitude();
                }
                // Sends id, type and the coordinates as name/value pairs in one flat array. The
                // two true flags and version "1.0" match the info and message requests; the
                // item-detail request uses different values.
                String throwButterflyUrl = cmReq.generalUrl(context.getString(R.string.str_catchme_api_ThrowButterfly), true, true, "1.0"
                        , new String[] { "id", String.valueOf(butterflyModel.id)
                                        , "type", String.valueOf(butterflyModel.type)
                                        , "lat", String.valueOf(lat)
                                        , "lng", String.valueOf(lng)
                                    });

                mReqMgr.asyncConnect(throwButterflyUrl, new AsyncDataListener() {

                    @Override
                    public void onProgress(String api, int id, int max) {
                    }

                    @Override
                    public void onDataArrive(ApiResult ret) {
                    	TaoLog.Logd(CM_PERSONAL_BUTTERFLY_DAL, ret.toString() + ": " + ret.errCode + ", " + ret.errDescription);
                        // A transport-level failure with result code -4 is reported as a broken
                        // network. Every other transport failure goes to the failed callback with
                        // the raw error code.
                        if (!ret.isSuccess()) {
                        	if (ret.resultCode == -4) {
                                if (callback != null)
                                    callback.onPersonalButterflyReleaseRequestNetworkInvalid(CMDALErrCodeStringEnum.ERR_NETWORK_BROKEN);
                        	} else {
                        		if (callback != null) {
                        			callback.onPersonalButterflyReleaseRequestFailed(ret.errCode);
                        		}
                        	}
                        } else {
                            String respStr;

							// If the bytes cannot be decoded as UTF-8 the handler returns without
							// calling the listener, so the caller hears nothing for that request.
							try {
								respStr = new String(ret.bytedata, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								return;
							}
                            // The transport succeeded, but the server may still reject the call;
                            // resp.success holds the server-level outcome.
                            ApiResponse resp = new ApiResponse().parseResult(respStr);
                            TaoLog.Logd(CM_PERSONAL_BUTTERFLY_DAL, "errCode: " + resp.errCode);
                            TaoLog.Logd(CM_PERSONAL_BUTTERFLY_DAL, resp.errInfo);
                            if (resp.success) {
                                if (callback != null)
                                    callback.onPersonalButterflyReleaseRequestSuccess();
                            } else {
                                // A session-invalid or auth-reject code is routed to the session
                                // callback so the caller can re-authenticate. Any other code
                                // counts as an ordinary failure and passes its errInfo.
                                if (resp.errCode.equals(CMDALErrCodeStringEnum.ERR_SID_INVALID) || resp.errCode.equals(CMDALErrCodeStringEnum.ERRCODE_AUTH_REJECT)) {
                                	if (callback != null)
                                		callback.onPersonalButterflyReleaseRequestSidInvalid(resp.errInfo);
                                } else {
	                            	if (callback != null)
	                            		callback.onPersonalButterflyReleaseRequestFailed(resp.errInfo);
                                }
                            }
                        }
                    }
                });
            }
		}
	}

	/**
	 * Removes a caught personal butterfly from local storage synchronously on the caller's thread,
	 * keyed by the lottery model's uid and id and by the butterfly's aid and id. Example with a
	 * stored count of 3: the lottery row is deleted, the count and the activity quantity become 2,
	 * the butterfly row is deleted, and the activity is kept.
	 */
	public void DeleteCatchedPersonal(CMButterflyModel butterflyModel) {
		TaoLog.Logd(CM_PERSONAL_BUTTERFLY_DAL, "DeleteCatchedPersonal begin");
        // The current count is read before anything is deleted, and the new count is derived from
        // it, so two overlapping calls for the same uid could write the same decremented value.
        final int countPersonalWelfare = mSqlProvider.getPersonalButterflyCountByUid(butterflyModel.lotteryModel.uid);
        if (countPersonalWelfare > 0) {
			// The decremented value is written to both the account and the activity so the two
			// counters stay equal.
			int countPersonal = countPersonalWelfare - 1;
		  	mSqlProvider.deleteLotteryByLid(butterflyModel.lotteryModel.id);
		  	mSqlProvider.UpdateAccountPersonalButterflyCount(butterflyModel.lotteryModel.uid, countPersonal);
		  	mSqlProvider.UpdateActivityButterflyQuantity(butterflyModel.aid, countPersonal);
		  	mSqlProvider.deleteButterflyByBid(butterflyModel.id);
		  	
            // With a stored count of 1 the new count is 0, so the activity itself is deleted and
            // the account's personal aid is reset to 0.
            if (countPersonal <= 0) {
	        	mSqlProvider.deleteActivityByAid(butterflyModel.aid);
                mSqlProvider.UpdateAccountPersonalButterflyAid(butterflyModel.lotteryModel.uid, 0l);
	     	}
        } else {  
        	// A stored count of 0 or less only drops the activity and resets the aid. The lottery
        	// and butterfly rows are left untouched in this branch.
        	mSqlProvider.deleteActivityByAid(butterflyModel.aid);
        	mSqlProvider.UpdateAccountPersonalButterflyAid(butterflyModel.lotteryModel.uid, 0l);
        }
        TaoLog.Logd(CM_PERSONAL_BUTTERFLY_DAL, "DeleteCatchedPersonal end");
	}

	/**
	 * The aid is not sent to the server; it is only copied into the resulting model. The bid,
	 * ownerId and catcherId go into the URL.
	 */
	public void requestPersonalButterflyInfo(long bid, long ownerId, long catcherId, final long aid, final PersonalButterflyInfoRequestListener callback) {
		TaoLog.Logd(CM_PERSONAL_BUTTERFLY_DAL, "requestPersonalButterflyInfo");
		mSid = Login.getInstance(context).getSid();
		mEcode = Login.getInstance(context).getEcode();

		if (!NetWork.isNetworkAvailable(context)) {
			if (callback != null)
				callback.onPersonalButterflyInfoRequestNetworkInvalid(CMDALErrCodeStringEnum.ERR_NETWORK_BROKEN);
			// Returning here keeps the listener to a single callback when offline.
			return;
		}

        CMButterflyRequest cmReq = new CMButterflyRequest("https://api.m.taobao.com/rest/api3.do?", mEcode, mSid);
        
        // Copied into a final local so the anonymous listener can stamp it on the model built from
        // the reply.
        final long butterflyId = bid;

        final String butterflyInfoUrl = cmReq.generalUrl(context.getString(R.string.str_catchme_api_GetPersonalButterflyInfo), true, true, "1.0"
                , new String[] {
        						"bid", String.valueOf(butterflyId)
        						, "ownerId", String.valueOf(ownerId)
        						, "catcherId", String.valueOf(catcherId)
        		});

        mReqMgr.asyncConnect(butterflyInfoUrl, new AsyncDataListener() {

			@Override
			public void onProgress(String api, int id, int max) {
				
			}

			@Override
			public void onDataArrive(ApiResult ret) {
				TaoLog.Logd(CM_PERSONAL_BUTTERFLY_DAL, ret.toString() + ": " + ret.errCode + ", " + ret.errDescription);
				// As in the release flow, result code -4 means a lost network. Here other
				// transport failures pass both the error code and its description.
				if (!ret.isSuccess()) {
					if (ret.resultCode == -4) {
						if (callback != null)
							callback.onPersonalButterflyInfoRequestNetworkInvalid(CMDALErrCodeStringEnum.ERR_NETWORK_BROKEN);

						return;
					}

					if (callback != null) {
						callback.onPersonalButterflyInfoRequestFailed(ret.errCode, ret.errDescription);
					}
				} else {
					String respStr;
					// A decode failure is reported as ERR_UNKNOWN with the localized server-error
					// text, unlike the release flow, which stays silent in that case.
					try {
						respStr = new String(ret.bytedata, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						if (callback != null) {
							final Resources resources = context.getResources();
							callback.onPersonalButterflyInfoRequestFailed(CMDALErrCodeStringEnum.ERR_UNKNOWN, resources.getString(R.string.server_error));
						}

						return;
					}

					ApiResponse resp = new ApiResponse().parseResult(respStr);
                    TaoLog.Logd(CM_PERSONAL_BUTTERFLY_DAL, "respStr: " + respStr);
                	TaoLog.Logd(CM_PERSONAL_BUTTERFLY_DAL, "errCode: " + resp.errCode);
                    TaoLog.Logd(CM_PERSONAL_BUTTERFLY_DAL, resp.errInfo);
                    if (resp.success) {
                    	CMButterflyModel butterflyDetailModel = null;

                    	// A successful reply without a data object is not an error: the info
                    	// object stays null and the listener gets success with a null model.
                    	JSONObject data = resp.data;
                    	JSONObject butterflyInfoObj = null;
						try {
	                    	if(data==null){
	                    		butterflyInfoObj=null;
	                    	}else{
	                    		// A data object that lacks an inner "data" object throws here,
	                    		// which is reported as an unknown server error rather than a null
	                    		// success.
	                    		butterflyInfoObj = data.getJSONObject("data");
	                    	}
						} catch (JSONException e) {
							e.printStackTrace();

							if (callback != null) {
								final Resources resources = context.getResources();
								callback.onPersonalButterflyInfoRequestFailed(CMDALErrCodeStringEnum.ERR_UNKNOWN, resources.getString(R.string.server_error));
							}

							return;
						}
						// The model's id and aid come from the method arguments, not the reply,
						// and its type is fixed at 7 so it is a type the release method accepts.
						if (butterflyInfoObj != null) {
							butterflyDetailModel = new CMButterflyModel();
							butterflyDetailModel.id = butterflyId;
							butterflyDetailModel.aid = aid;
							butterflyDetailModel.type = 7;

							try {
								// Every field is read only when the key is present and not JSON
								// null, so a missing key leaves the model's default instead of
								// failing the whole parse.
								if (!butterflyInfoObj.isNull("bName")) {
									butterflyDetailModel.name = butterflyInfoObj.getString("bName");
								}

                                if (!butterflyInfoObj.isNull("bUrl")) {
                                    butterflyDetailModel.uri2 = butterflyInfoObj.getString("bUrl");
                                }

								if (!butterflyInfoObj.isNull("bCreate")) {
									try {
										// A date that does not match the pattern is logged and
										// left null instead of failing the model.
										butterflyDetailModel.createDate = mDateFmt.parse(butterflyInfoObj.getString("bCreate"));
									} catch (ParseException e) {
										e.printStackTrace();
										butterflyDetailModel.createDate = null;
									}
								} else {
									butterflyDetailModel.createDate = null;
								}

								if (!butterflyInfoObj.isNull("bCatch")) {
									try {
										butterflyDetailModel.catchDate = mDateFmt.parse(butterflyInfoObj.getString("bCatch"));
									} catch (ParseException e) {
										e.printStackTrace();
										butterflyDetailModel.catchDate = null;
									}
								} else {
									butterflyDetailModel.catchDate = null;
								}

								// The personal details are stored as the butterfly's lottery
								// model, so they take the shape the release method later casts
								// back to CMPersonalInfoModel.
								CMPersonalInfoModel lotteryInfoModel = new CMPersonalInfoModel();
								lotteryInfoModel.bid = butterflyId;

								if (!butterflyInfoObj.isNull("bDesc")) {
									lotteryInfoModel.content = butterflyInfoObj.getString("bDesc");
								}

								if (!butterflyInfoObj.isNull("bImageUrl")) {
									lotteryInfoModel.photoUrl = butterflyInfoObj.getString("bImageUrl");
								}

								if (!butterflyInfoObj.isNull("userWeibo")) {
									lotteryInfoModel.userWeiboAccount = butterflyInfoObj.getString("userWeibo");
								}

								// The distance is kept as the raw string from the server; the
								// release method later parses it as a float.
								if (!butterflyInfoObj.isNull("bDistance")) {
									lotteryInfoModel.distance = butterflyInfoObj.getString("bDistance");
								}

								// getLong throws JSONException if the value cannot be read as a
								// number, which sends the parse into the catch below and discards
								// the whole model.
								if (!butterflyInfoObj.isNull("ownerId")) {
									lotteryInfoModel.ownerId = butterflyInfoObj.getLong("ownerId");
								}

								if (!butterflyInfoObj.isNull("ownerAcc")) {
									lotteryInfoModel.ownerAccount = butterflyInfoObj.getString("ownerAcc");
								}

								if (!butterflyInfoObj.isNull("catcherId")) {
									lotteryInfoModel.catcherId = butterflyInfoObj.getLong("catcherId");
								}

								if (!butterflyInfoObj.isNull("catcherAcc")) {
									lotteryInfoModel.catcherAccount = butterflyInfoObj.getString("catcherAcc");
								}

                                butterflyDetailModel.lotteryModel = lotteryInfoModel;
									
                                // The list holds that one personal info model, so code that reads
                                // lotteryModelList sees the same object as lotteryModel.
                                if (lotteryInfoModel != null) {
									ArrayList<CMLotteryModel> lotteryModelList = new ArrayList<CMLotteryModel>();
                                    lotteryModelList.add(lotteryInfoModel);
                                    butterflyDetailModel.lotteryModelList = lotteryModelList;
                                }
							} catch (JSONException e) {
								e.printStackTrace();

								// A JSON error after the model was started still produces a
								// success callback, only with a null model, so the caller must
								// handle null on success.
								butterflyDetailModel = null;
							}
						}

                    	if (callback != null) {
                    		callback.onPersonalButterflyInfoRequestSuccess(butterflyDetailModel);
                    	}
                    } else {
                        // Session-invalid and auth-reject are checked first; every remaining error
                        // code reaches the failed callback with its code and errInfo.
                        if (resp.errCode.equals(CMDALErrCodeStringEnum.ERR_SID_INVALID) || resp.errCode.equals(CMDALErrCodeStringEnum.ERRCODE_AUTH_REJECT)) {
                        	if (callback != null)
                        		callback.onPersonalButterflyInfoRequestSidInvalid(resp.errInfo);
                        } else {
                            // A released butterfly is reported through the same failed callback as
                            // other errors, and the caller tells it apart by the error code.
                            if (resp.errCode.equals(CMDALErrCodeStringEnum.ERR_BUTTERFLY_RELEASED)) {
                            	if (callback != null)
                            		callback.onPersonalButterflyInfoRequestFailed(resp.errCode, resp.errInfo);
                            } else {
                            	if (callback != null)
                            		callback.onPersonalButterflyInfoRequestFailed(resp.errCode, resp.errInfo);
                            }
                        }
                    }
				}
			}
			
        });
	}

	/**
	 * flyTime and dir are sent unchanged as the "time" and "boa" parameters and maxCount as
	 * "count". The server uses them to page the message list around a point in time.
	 */
	public void requestPersonalButterflyGetLeavingMsgList(long bid, long ownerId, long catcherId, String flyTime, String dir, int maxCount, final GetPersonalButterflyLeavingMsgListRequestListener callback) {
		TaoLog.Logd(CM_PERSONAL_BUTTERFLY_DAL, "requestPersonalButterflyGetLeavingMsg");
		
		mSid = Login.getInstance(context).getSid();
		mEcode = Login.getInstance(context).getEcode();

		if (!NetWork.isNetworkAvailable(context)) {
			if (callback != null)
				callback.onGetPersonalButterflyLeavingMsgListRequestNetworkInvalid(CMDALErrCodeStringEnum.ERR_NETWORK_BROKEN);
			return;
		}
        
        CMButterflyRequest cmReq = new CMButterflyRequest("https://api.m.taobao.com/rest/api3.do?", mEcode, mSid);
        final long butterflyId = bid;

        final String leavingMsgListUrl = cmReq.generalUrl(context.getResources().getString(R.string.str_catchme_api_GetLeavingMessage), true, true, "1.0"
                , new String[] { "bid", String.valueOf(butterflyId)
                				, "ownerId", String.valueOf(ownerId)
                				, "catcherId", String.valueOf(catcherId)
                				, "time", flyTime
                				, "boa", dir
                				, "count", String.valueOf(maxCount),
        				});

        mReqMgr.asyncConnect(leavingMsgListUrl, new AsyncDataListener() {

			@Override
			public void onProgress(String api, int id, int max) {
				
			}

			@Override
			public void onDataArrive(ApiResult ret) {
				TaoLog.Logd(CM_PERSONAL_BUTTERFLY_DAL, ret.toString() + ": " + ret.errCode + ", " + ret.errDescription);
				// Result code -4 maps to the network callback; any other transport failure passes
				// only the raw error code to the failed callback.
				if (!ret.isSuccess()) {
					if (ret.resultCode == -4) {
						if (callback != null)
							callback.onGetPersonalButterflyLeavingMsgListRequestNetworkInvalid(CMDALErrCodeStringEnum.ERR_NETWORK_BROKEN);

						return;
					}

					if (callback != null) {
						callback.onGetPersonalButterflyLeavingMsgListRequestFailed(ret.errCode);
					}
				} else {
					String respStr;
					try {
						// A decode failure is reported as ERR_UNKNOWN through the failed callback.
						respStr = new String(ret.bytedata, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						if (callback != null)
							callback.onGetPersonalButterflyLeavingMsgListRequestFailed(CMDALErrCodeStringEnum.ERR_UNKNOWN);

						return;
					}

					ApiResponse resp = new ApiResponse().parseResult(respStr);
                	TaoLog.Logd(CM_PERSONAL_BUTTERFLY_DAL, "errCode: " + resp.errCode);
                    TaoLog.Logd(CM_PERSONAL_BUTTERFLY_DAL, resp.errInfo);
                    if (resp.success) {
                        JSONObject data = resp.data;
                        JSONArray msgs = null;
						try {
	                        // The message array must sit at data.data.msgs. If either level is
	                        // missing, the JSONException is reported as ERR_UNKNOWN and no list is
	                        // delivered.
	                        msgs = data.getJSONObject("data").getJSONArray("msgs");
						} catch (JSONException e) {
							e.printStackTrace();

							if (callback != null)
								callback.onGetPersonalButterflyLeavingMsgListRequestFailed(CMDALErrCodeStringEnum.ERR_UNKNOWN);

							return;
						}

                        ArrayList<CMPersonalButterflyLeavingMsgModel> leavingMsgArrayList = null;
                        // The list is created only for a non-empty array. With zero messages it
                        // stays null and the success callback receives null.
                        if (msgs != null && msgs.length() > 0) 
                            leavingMsgArrayList = new ArrayList<CMPersonalButterflyLeavingMsgModel>();
                        
                        if (leavingMsgArrayList != null) {
                            // Each message is built on its own. A JSONException from any required
                            // field (senderId, receiverId, both accounts or content) drops just
                            // that message, so the list can be shorter than the array.
                            for (int i = 0; i < msgs.length(); i++) {
                                CMPersonalButterflyLeavingMsgModel msgModel = new CMPersonalButterflyLeavingMsgModel();
                                try {
                                    JSONObject msgJSONObject = msgs.getJSONObject(i);
                                    
                                    msgModel.bid = butterflyId;
                                    msgModel.senderId = msgJSONObject.getLong("senderId");
                                    msgModel.receiverId = msgJSONObject.getLong("receiverId");
                                    msgModel.senderAccount = msgJSONObject.getString("senderAcc");
									msgModel.receiverAccount = msgJSONObject.getString("receiverAcc");
                                    msgModel.content = msgJSONObject.getString("content");
									// The time field is optional. When it is missing or fails to
									// parse, the message is still kept with a null timestamp.
									if (!msgJSONObject.isNull("time")) {
										try {
											msgModel.timestamp = mDateFmt.parse(msgJSONObject.getString("time"));
										} catch (ParseException e) {
											e.printStackTrace();
											msgModel.timestamp = null;
										}
									} else {
										msgModel.timestamp = null;
									}
                                    
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // malformed messages are skipped
                                    continue;
                                }
                                
                                if (msgModel != null) {
                                    leavingMsgArrayList.add(msgModel);
                                }
                            }
                        }

                    	if (callback != null)
                    		callback.onGetPersonalButterflyLeavingMsgListRequestSuccess(leavingMsgArrayList);
                    } else {
                        if (resp.errCode.equals(CMDALErrCodeStringEnum.ERR_SID_INVALID) || resp.errCode.equals(CMDALErrCodeStringEnum.ERRCODE_AUTH_REJECT)) {
                        	if (callback != null)
                        		callback.onGetPersonalButterflyLeavingMsgListRequestSidInvalid(resp.errInfo);
                        } else {
                            if (callback != null)
                            	callback.onGetPersonalButterflyLeavingMsgListRequestFailed(resp.errInfo);
                        }
                    }
				}
			}
			
        });
	}

	/**
	 * The content string is passed unchanged to generalUrl, which builds the request URL; this
	 * method does no escaping of its own.
	 */
	public void requestPersonalButterflyPutLeavingMsg(long bid, long receiverId, String content, final PutPersonalButterflyLeavingMsgListRequestListener callback) {
		TaoLog.Logd(CM_PERSONAL_BUTTERFLY_DAL, "requestPersonalButterflyPutLeavingMsg");
		
		mSid = Login.getInstance(context).getSid();
		mEcode = Login.getInstance(context).getEcode();
    	
		if (!NetWork.isNetworkAvailable(context)) {
			if (callback != null)
				callback.onPutPersonalButterflyLeavingMsgListRequestNetworkInvalid(CMDALErrCodeStringEnum.ERR_NETWORK_BROKEN);
			return;
		}
        
        CMButterflyRequest cmReq = new CMButterflyRequest("https://api.m.taobao.com/rest/api3.do?", mEcode, mSid);

        final String putLeavingMsgUrl = cmReq.generalUrl(context.getResources().getString(R.string.str_catchme_api_PutLeavingMessage), true, true, "1.0"
                , new String[] { "bid", String.valueOf(bid)
                				, "receiverId", String.valueOf(receiverId)
                				, "content", content,
        				});

        // Logs the complete request URL, including the session parameters added by
        // CMButterflyRequest.
        TaoLog.Logd("cm_", putLeavingMsgUrl);
        
        mReqMgr.asyncConnect(putLeavingMsgUrl, new AsyncDataListener() {

			@Override
			public void onProgress(String api, int id, int max) {
				
			}

			@Override
			public void onDataArrive(ApiResult ret) {
				TaoLog.Logd(CM_PERSONAL_BUTTERFLY_DAL, ret.toString() + ": " + ret.errCode + ", " + ret.errDescription);
				// Same mapping as the other calls: result code -4 means a lost network, and any
				// other transport failure sends its error code.
				if (!ret.isSuccess()) {
					if (ret.resultCode == -4) {
						if (callback != null)
							callback.onPutPersonalButterflyLeavingMsgListRequestNetworkInvalid(CMDALErrCodeStringEnum.ERR_NETWORK_BROKEN);

						return;
					}

					if (callback != null) {
						callback.onPutPersonalButterflyLeavingMsgListRequestFailed(ret.errCode);
					}
				} else {
					String respStr;
					try {
						respStr = new String(ret.bytedata, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						if (callback != null)
							callback.onPutPersonalButterflyLeavingMsgListRequestFailed(CMDALErrCodeStringEnum.ERR_UNKNOWN);

						return;
					}

					ApiResponse resp = new ApiResponse().parseResult(respStr);
	                TaoLog.Logd(CM_PERSONAL_BUTTERFLY_DAL, "errCode: " + resp.errCode);
	                TaoLog.Logd(CM_PERSONAL_BUTTERFLY_DAL, resp.errInfo);
                    // Success carries no payload. Only the server's success flag is checked and
                    // the reply's data is ignored.
                    if (resp.success) {
                    	if (callback != null)
                    		callback.onPutPersonalButterflyLeavingMsgListRequestSuccess();
                    } else {
                        // Session-invalid and auth-reject reach the session callback with errInfo;
                        // every other server error goes to the failed callback.
                        if (resp.errCode.equals(CMDALErrCodeStringEnum.ERR_SID_INVALID) || resp.errCode.equals(CMDALErrCodeStringEnum.ERRCODE_AUTH_REJECT)) {
                        	if (callback != null)
                        		callback.onPutPersonalButterflyLeavingMsgListRequestSidInvalid(resp.errInfo);
                        } else {
                            if (callback != null)
                            	callback.onPutPersonalButterflyLeavingMsgListRequestFailed(resp.errInfo);
                        }
                    }
				}
			}
		});
	}
	
	/**
	 * This path calls the listener's failure methods without a null check on a transport or decode
	 * error, so callback must not be null.
	 */
	public void requestForItemDetail(String itemID,final GetItemDetailRequestListener callback){
	    
	    mSid = Login.getInstance(context).getSid();
        mEcode = Login.getInstance(context).getEcode();   
        
        if (!NetWork.isNetworkAvailable(context)) {
            if (callback != null)
                callback.onGetItemDetailRequestNetworkInvalid(CMDALErrCodeStringEnum.ERR_NETWORK_BROKEN);
            return;
        }
        
        CMButterflyRequest cmReq = new CMButterflyRequest("https://api.m.taobao.com/rest/api3.do?", mEcode, mSid);
        // The third flag is false and the API version is "3.0", unlike the butterfly calls, which
        // pass true and "1.0".
        final String itemDetailUrl = cmReq.generalUrl(
                                                    context.getString(R.string.str_catchme_api_GetItemDetail), 
                                                    true, 
                                                    false,
                                                    "3.0", 
                                                    new String[]{"itemNumId",itemID}
        );
        
        // The request manager refreshes its network status before this connect; the other methods
        // here rely only on the NetWork check.
        mReqMgr.UpdateNetworkStatus();
        // The request is sent with a retry count of 1 via this property, while the other calls use
        // the manager's defaults.
        ApiProperty property = new ApiProperty();
        property.setRetryTimes(1);
        mReqMgr.asyncConnect(itemDetailUrl,
                             new AsyncDataListener(){
                                public void onProgress(String api, int id, int max) {
                                    
                                }

                                public void onDataArrive(ApiResult ret) {
                                    // Every transport failure here, including result code -4, goes
                                    // to the failed callback; the network-invalid callback is used
                                    // only by the pre-check.
                                    if(!ret.isSuccess()){
                                        callback.onGetItemDetailRequestFailed(ret.errCode, ret.errDescription);
                                    }else{
                                        String respStr;
                                        try {
                                            respStr = new String(ret.bytedata, "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            TaoLog.Logd("cm_", "err: " + e.toString());
                                            callback.onGetItemDetailRequestFailed(CMDALErrCodeStringEnum.ERR_UNKNOWN, "");
                                            return;
                                        }
                                        ApiResponse resp=new ApiResponse().parseResult(respStr);
                                        TaoLog.Logd("cm_fly", "oriented coupon detail: " + respStr);
                                        if(resp.success){
                                            JSONObject data = resp.data;
                                            CMOrientedCouponModel cm=new CMOrientedCouponModel();
                                            try {
                                                // The coupon model is always marked type 5 before
                                                // any field is read.
                                                cm.type=5;
                                                // priceUnits is required; if it is missing the whole
                                                // detail fails. The first entry gives the discounted
                                                // price and the last the original, so with one entry
                                                // both prices are the same string, and with zero
                                                // entries neither is set.
                                                JSONArray priceUnits=data.getJSONArray("priceUnits");
                                                if(priceUnits.length()>0){
                                                    cm.discountedPriceStr=priceUnits.getJSONObject(0).getString("price");
                                                    cm.originalPriceStr=priceUnits.getJSONObject(priceUnits.length()-1).getString("price");
                                                }
                                                // The item block is optional, but once present its
                                                // picsPath, sku, itemStatus and title keys are all
                                                // required.
                                                if(!data.isNull("item")){
                                                    final JSONObject item=data.getJSONObject("item");
                                                    if(item!=null){
                                                        JSONArray propic=item.getJSONArray("picsPath");
                                                        if(propic.length()>0){
                                                            String pro=propic.getString(0);
                                                            // The first picture path gets a size suffix, so a
                                                            // path "p/a" becomes "p/a_120x120.jpg"; an empty
                                                            // picsPath array leaves previewUri unset.
                                                            cm.previewUri=String.format("%1$s_120x120.jpg", pro);
                                                            TaoLog.Logd("cm_fly", "cm.previewUri: "+cm.previewUri); 
                                                        }
                                                        cm.isSKU=item.getBoolean("sku");
                                                        cm.status=item.getString("itemStatus");
                                                        cm.name=item.getString("title");
                                                    }
                                                } 
                                                // The seller block is optional; when present both
                                                // userNumId and nick must exist or the detail fails.
                                                if(!data.isNull("seller")){
                                                    final JSONObject seller=data.getJSONObject("seller");
                                                    if(seller!=null){
                                                        cm.sellerId=seller.getString("userNumId");
                                                        cm.sellerNick=seller.getString("nick");
                                                    }
                                                }
                                                
                                            } catch (JSONException e) {
                                                cm=null;
                                                if(callback!=null)
                                                    callback.onGetItemDetailRequestFailed(CMDALErrCodeStringEnum.ERR_UNKNOWN, "");
                                            }finally{
                                                // The finally block runs after the catch as well, but
                                                // the catch clears the model, so a JSONException that
                                                // already reported failure is not followed by a
                                                // success callback.
                                                if(cm!=null){
                                                    if(callback!=null)
                                                        callback.onGetItemDetailRequestSuccess(cm);
                                                }
                                            }
                                        }else{
                                            TaoLog.Logd("cm_fly", "oriented coupon detail failed");
                                            // The server's error code is what goes to the session
                                            // callback here, not its errInfo as in the butterfly
                                            // calls.
                                            if (resp.errCode.equals(CMDALErrCodeStringEnum.ERRCODE_AUTH_REJECT) || resp.errCode.equals(CMDALErrCodeStringEnum.ERR_SID_INVALID)) {
                                                if(callback!=null)
                                                    callback.onGetItemDetailRequestSidInvalid(resp.errCode);

                                            }else{
                                                // Any other server error passes both its code and
                                                // errInfo to the failed callback.
                                                if(callback!=null)
                                                    callback.onGetItemDetailRequestFailed(resp.errCode,resp.errInfo);
                                            }
                                            
                                        }
                                    }
                                }
                              
                             }, property);
	}

}
