/*
 * Loads activity and butterfly models from the local SQLite provider, each request on a fresh
 * named thread, and fetches the personal catch log over HTTP through the shared ApiRequestMgr,
 * parsing its JSON into CMButterflyModel objects. The request methods return at once, and the
 * thread-based ones return true; results reach callers only through listener callbacks. The
 * thread-based requests also leave their results in the public fields mActivityList and
 * mButterflyHash, which later requests overwrite or extend. Callbacks from the thread-based
 * requests run on the worker thread, so a caller has to move to the UI thread itself before
 * touching views. The account lookups and update-marker methods are plain synchronous
 * pass-throughs to the provider.
 */
package com.cyrarex.kaka.catchme;

import android.content.Context;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.util.TaoLog;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.model.CMActivityModel;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.model.CMPersonalInfoModel;
import com.cyrarex.kaka.login.Login;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class loads data from sqlite database synchronously in Asynchronous Thread 
 * 
 */
public final class CMMuseumDALHelper {
    
    /**
     * Shared manager from ApiRequestMgr.getInstance(); only the catch-log request uses it.
     */
    ApiRequestMgr mRequestMgr;
    /**
     * Holds the result of the latest requestActivity run, which replaces it and never merges into
     * it. It may be null when the provider returns no list and there is no personal-butterfly
     * activity.
     */
    public ArrayList<CMActivityModel> mActivityList;
    /**
     * Butterfly lists keyed by activity aid. The map is created lazily by the first butterfly
     * request and kept afterwards, so entries for different aids accumulate, and a new request for
     * the same aid replaces that aid's list.
     */
    public Hashtable<Long, ArrayList<CMButterflyModel>> mButterflyHash;
    /**
     * Every local read and update in this class goes through this provider.
     */
    CMDASqliteProvider mSqlProvider;
    
    /**
     * Kept for the string resources and Login lookups made by requestPersonalButterflyCatchLog.
     */
    Context mCtx;

    /**
     * context must be non-null, since it is read for a string resource here and kept for later
     * resource and login lookups.
     */
    public CMMuseumDALHelper(Context context) {
        
        mRequestMgr = ApiRequestMgr.getInstance();
        Integer.valueOf(context.getString(R.string.str_catchme_localpersistence_current_version_number)).intValue();
        mSqlProvider = new CMDASqliteProvider(context);
        
        mCtx = context;
        
    }
    
    /**
     * Forwards to the provider's compulsory close of its current database.
     */
    public void closeSqlProvier() {
        mSqlProvider.compulsoryCloseCurrentDb();
    }
    
    /**
     * 获取此[账号]的[个人蝴蝶所在活动]活动aid.
     * @param callerUid [账号]Uid
     * @return [个人蝴蝶所在活动]活动aid
     */
    public long getPersonalButterflyActivityIDForUID(long callerUid) {
        return mSqlProvider.GetAccountPersonalButterflyAid(callerUid);
    }
    /**
     * 获取此[账号]的[个人蝴蝶]个数
     * @param callerUid [账号]Uid
     * @return [个人蝴蝶]个数
     */
    public int getPersonalButterflyCountForUID(long callerUid) {
        return mSqlProvider.getPersonalButterflyCountByUid(callerUid);
    }
    
    /**
     * Loads the account's activities on a new thread named cm_requestActivityViaAccount and
     * returns true at once. The personal-butterfly activity, when present, is placed first and the
     * normal activities follow in reverse of the provider's order: with personal activity P and
     * normal list [A, B, C], the result is [P, C, B, A].
     */
    public boolean requestActivity(final long uid, 
            final MuseumActivityRequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TaoLog.Logd("cm_", "will request activity according to uid: " + uid);
                
                long personalButterflyActivityID = 
                    CMMuseumDALHelper.this.mSqlProvider.GetAccountPersonalButterflyAid(uid);
                
                CMActivityModel personalButterflyActivity = null;
            
                // An aid of 0 is treated as having no personal-butterfly activity, so the per-aid
                // lookup is skipped.
                if (personalButterflyActivityID != 0) {
                    personalButterflyActivity = CMMuseumDALHelper.this.mSqlProvider.
                        GetPersonalButterflyActivityByAid(personalButterflyActivityID);
                }
                
                ArrayList<CMActivityModel> normalActivityList = 
                    CMMuseumDALHelper.this.mSqlProvider.getActivityModels(uid);
                
                if (personalButterflyActivity != null) {
                    
                    // a new list each time, so a second request does not repeat the first's
                    CMMuseumDALHelper.this.mActivityList = new ArrayList<CMActivityModel>();
                    
                    CMMuseumDALHelper.this.mActivityList.add(personalButterflyActivity);
                    
                    if (normalActivityList != null) {
                        // Reverses the provider's list in place before it is copied in behind the
                        // personal activity.
                        Collections.reverse(normalActivityList);
                        CMMuseumDALHelper.this.mActivityList.addAll(normalActivityList);
                    }
                    
                } else {
                    // Without a personal activity the provider's list is used as it is: not
                    // reversed, and possibly null, in which case the listener receives null.
                    CMMuseumDALHelper.this.mActivityList = normalActivityList;
                }
                
                TaoLog.Logd("cm_", "finish request activity according to uid: " + uid);                
                if (listener != null) {
                    // The listener gets the shared field itself, not a copy, and a later
                    // requestActivity makes mActivityList point to a different list.
                    listener.onMuseumActivityResponse(CMMuseumDALHelper.this.mActivityList);
                }
            }
        }, "cm_requestActivityViaAccount").start(); 
        return true;
    }
    
    /**
     * 根据账号[uid]以及活动[aid]，获取在该活动下该账号的蝴蝶模型(ArrayList<{@link CMButterflyModel}>)
     * @param uid [账号]Uid
     * @param aid [活动]aid
     * @param listener CallBack接口
     * @return 始终返回true
     */
    public boolean requestButterflyModels(final long uid, final long aid,
            final MuseumButterflyRequestListener listener) {
        // Runs the provider query for (uid, aid) on a new thread and returns true at once. The
        // thread ids logged here and inside the thread tell the caller's thread apart from the
        // worker thread.
        TaoLog.Logd(">>> req butterfly models in dal helper",
                String.valueOf(Thread.currentThread().getId()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                TaoLog.Logd(">>> req in real",
                        String.valueOf(Thread.currentThread().getId()));
                
                // Lazy creation on the worker thread; both butterfly request methods reuse the
                // same map.
                if (CMMuseumDALHelper.this.mButterflyHash == null) {
                    CMMuseumDALHelper.this.mButterflyHash = 
                        new Hashtable<Long, ArrayList<CMButterflyModel>>();
                }
                
               // Hashtable rejects null values, so this put relies on getButterflyModels returning
               // a list. Any existing entry for the same aid is replaced.
               CMMuseumDALHelper.this.mButterflyHash.put(aid, 
                       CMMuseumDALHelper.this.mSqlProvider.getButterflyModels(uid, aid));
                
                if (listener != null) {
                   // The whole shared map is passed, including lists stored for other aids by
                   // earlier requests.
                   listener.onMuseumButterflyResponse(CMMuseumDALHelper.this.mButterflyHash);
                }
            }
        }, "cm_requestButterflyViaAccountAndAid").start();
        return true;
    }    
    
    /**
     * 根据账号[uid]以及活动[aid]，获取自己的所有个人蝴蝶，注意[aid]是指该个人蝴蝶所属活动的aid
     * @param uid [账号]Uid
     * @param aid [活动]aid
     * @param listener CallBack接口
     * @return 始终返回true
     */
    public boolean requestPersonalButterflyModels(final long uid, final long aid,
            final MuseumButterflyRequestListener listener) {
        // Same flow as requestButterflyModels but reads the account's personal butterflies. Here
        // aid is the activity those butterflies belong to, and it also serves as the map key.
        TaoLog.Logd(">>> req personal butterfly models in dal helper",
                String.valueOf(Thread.currentThread().getId()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                TaoLog.Logd(">>> req in real",
                        String.valueOf(Thread.currentThread().getId()));
                
                if (CMMuseumDALHelper.this.mButterflyHash == null) {
                    CMMuseumDALHelper.this.mButterflyHash = 
                        new Hashtable<Long, ArrayList<CMButterflyModel>>();
                }
                
                ArrayList<CMButterflyModel> b = 
                    CMMuseumDALHelper.this.mSqlProvider.getPersonalButterflyModels(uid, aid);
                
                
                // The check is needed because Hashtable rejects null values. On null the map keeps
                // any earlier entry for this aid, and the listener is still called with the map.
                if (b != null) {
                    
                    TaoLog.Logd("cm_pp", "b.size(): " + String.valueOf(b.size()));
                    
                    CMMuseumDALHelper.this.mButterflyHash.put(aid, 
                       CMMuseumDALHelper.this.mSqlProvider.getPersonalButterflyModels(uid, aid));
                    
                } else {
                    TaoLog.Logd("cm_pp", "personal butterfly models are null");
                }

                
                if (listener != null) {
                    listener.onMuseumButterflyResponse(CMMuseumDALHelper.this.mButterflyHash);
                }
            }
        }, "cm_requestPersonalButterflyViaAccountAndAid").start();
        return true;
    }
    
    /**
     * 请求个人蝴蝶详细抓取日志
     * @param uid 请求uid
     * @param lstn 回调接口
     */
    public void requestPersonalButterflyCatchLog(final long uid, 
            final MuseumPersonalButterflyCatchLogRequestListener lstn) {
        
        // The session values ecode and sid are read from the Login singleton at call time. The
        // request runs through ApiRequestMgr.asyncConnect, so this method returns before any
        // result. When lstn is non-null, each response ends in exactly one of its four callbacks.
        String ecode = Login.getInstance(mCtx).getEcode();
        String sid = Login.getInstance(mCtx).getSid();
        
        // The request object carries the endpoint base and the session values. generalUrl combines
        // them with the API name from resources, version "1.0" and the parameters into the URL
        // string passed to asyncConnect.
        CMButterflyRequest req = new CMButterflyRequest
                    ("https://api.m.taobao.com/rest/api3.do?", ecode, sid);
        
        String reqn = req.generalUrl                
                    (mCtx.getResources().getString(R.string.str_catchme_api_GetPersonalCatchLog),
                         true, true,
                         "1.0", 
                         new String[] { "type", String.valueOf(7), 
                                        "time", "1970-01-01 00:00:00", 
                                        "boa", "a",
                                        "count", "10000000"} );
        
        mRequestMgr.asyncConnect(reqn, new AsyncDataListener() {

            @Override
            public void onProgress(String arg0, int arg1, int arg2) {
            }
            
            @Override
            public void onDataArrive(ApiResult camm) {
                TaoLog.Logd("cm_museum_dal", camm.toString() + ": " 
                        + camm.errCode + ", " + camm.errDescription);
                
                // Transport-level failure. resultCode -4 goes to the network-invalid callback with
                // ERR_NETWORK_BROKEN; any other code goes to the failed callback with the result's
                // errCode.
                if (camm.isSuccess() == false) {
                    if (camm.resultCode == -4) {
                        if (lstn != null) {
                            lstn.onMuseumPersonalButterflyCatchLogNetworkInvalid(
                                    CMDALErrCodeStringEnum.ERR_NETWORK_BROKEN);
                        }
                    } else {
                        if (lstn != null) {
                            lstn.onMuseumPersonalButterflyCatchLogFailed(camm.errCode);
                        }
                    }
                    return;
                    
                } else {
                    
                    String respStr;
                    
                    try {
                        // Every Java platform must support UTF-8, so the catch branch is not
                        // expected to run; if it does, it reports ERR_UNKNOWN.
                        respStr = new String(camm.bytedata, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        
                        if (lstn != null) {
                            lstn.onMuseumPersonalButterflyCatchLogFailed(
                                    CMDALErrCodeStringEnum.ERR_UNKNOWN);
                        }
                        return;
                    }
                    
                    // The body is parsed into an ApiResponse, and its success flag, errCode and
                    // data object decide every later branch.
                    ApiResponse resp = new ApiResponse().parseResult(respStr);
                    
                    TaoLog.Logd("cm_museum_dal", "respStr: " + respStr);
                    TaoLog.Logd("cm_museum_dal", "errCode: " + resp.errCode);
                    TaoLog.Logd("cm_museum_dal", resp.errInfo);
                                        
                    if (resp.success) {
                        
                        // The expected shape is a response data object holding a "data" object,
                        // which holds a "logs" array. If resp.data is null, ja and jarray stay
                        // null and the success callback receives an empty list. If a key is
                        // missing, getJSONObject or getJSONArray throws and the failed callback
                        // gets ERR_UNKNOWN.
                        JSONObject jo = resp.data;
                        JSONObject ja = null;
                        
                        JSONArray jarray = null;
                        
                        ArrayList<CMButterflyModel> logs = new ArrayList<CMButterflyModel>();
                        
                        try {
                            if (jo != null) {                            
                                ja = jo.getJSONObject("data");       
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            
                            if (lstn != null) {
                                lstn.onMuseumPersonalButterflyCatchLogFailed(
                                        CMDALErrCodeStringEnum.ERR_UNKNOWN);
                            }
                            return;
                        }
                        
                        try {
                            if (ja != null) {
                                jarray = ja.getJSONArray("logs");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            
                            if (lstn != null) {
                                lstn.onMuseumPersonalButterflyCatchLogFailed(
                                        CMDALErrCodeStringEnum.ERR_UNKNOWN);
                            }
                            
                            return;
                        }                        
                        
                        if (jarray != null) {
                            
                            // Each log entry becomes one CMButterflyModel. A bad entry is dropped
                            // without failing the whole list, so three entries with one malformed
                            // give two models.
                            for (int i = 0; i < jarray.length(); i++) {                    
                                
                                JSONObject jsonObj = null;
                                
                                try {
                                    // An element that is not a JSON object throws here and is
                                    // skipped.
                                    jsonObj = jarray.getJSONObject(i);
                                    
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    jsonObj = null;
                                }
                                
                                if (jsonObj != null) {                               
                                        CMButterflyModel model = new CMButterflyModel();
                                        CMPersonalInfoModel part = new CMPersonalInfoModel();
                                        
                                        try {
                                            // A key that is absent or JSON null leaves the model's
                                            // default value. A present value that cannot be
                                            // converted to the requested type throws, and the
                                            // whole entry is dropped.
                                            if (jsonObj.isNull("butterflyId") == false) {
                                                model.id = jsonObj.getLong("butterflyId");
                                            }
                                            if (jsonObj.isNull("butterflyName") == false) {
                                                model.name = jsonObj.getString("butterflyName");
                                            }
                                            if (jsonObj.isNull("type") == false) {
                                                model.type = jsonObj.getInt("type");
                                            }
                                            if (jsonObj.isNull("activityId") == false) {
                                                model.aid = jsonObj.getLong("activityId");
                                            }
                                            
                                            // bid is copied after the id step, so it equals
                                            // butterflyId or the model's default. uid is the
                                            // requesting account, not a value taken from the
                                            // entry.
                                            part.bid = model.id;
                                            part.uid = uid;
                                            
                                            if (jsonObj.isNull("ownerId") == false) {
                                                part.ownerId = jsonObj.getLong("ownerId");
                                            }
                                            if (jsonObj.isNull("ownerAcc") == false) {
                                                part.ownerAccount = jsonObj.getString("ownerAcc");
                                            }
                                            if (jsonObj.isNull("distance") == false) {
                                                part.distance = jsonObj.getString("distance");
                                            }
                                            if (jsonObj.isNull("content") == false) {
                                                part.content = jsonObj.getString("content");
                                            }
                                            if (jsonObj.isNull("bImageUrl") == false) {
                                                part.photoUrl = jsonObj.getString("bImageUrl");
                                            }
                                            
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            model = null;
                                            part = null;
                                        }
                                        
                                        if (model != null 
                                                && part != null) {                                            
                                            // The personal info is attached as lotteryModel; only
                                            // entries whose fields all parsed reach the list.
                                            model.lotteryModel = part;
                                            logs.add(model);
                                        }
                                }
                            }
                        }
                        
                        if (lstn != null) {
                            lstn.onMuseumPersonalButterflyCatchLogSuccess(logs);
                        }

                    } else {
                   
                        // Server-side rejection. An invalid session or an auth rejection goes to
                        // the sid-invalid callback; every other code goes to the failed callback.
                        // Both receive the server errCode.
                        if (resp.errCode.equals(CMDALErrCodeStringEnum.ERR_SID_INVALID) ||
                        	    resp.errCode.equals(CMDALErrCodeStringEnum.ERRCODE_AUTH_REJECT)) {
                            if (lstn != null) {
                                lstn.onMuseumPersonalButterflyCatchLogSidInvalid(resp.errCode);
                            }
                            
                        } else {
                            if (lstn != null) {
                                lstn.onMuseumPersonalButterflyCatchLogFailed(resp.errCode);
                            }
                        }
                        
                    }
                }
            }
        });
    }
    
    /**
     * 更新UID所对应的个人蝴蝶信息，ownerAcc或catcherAcc为null时不更新
     * @param uid [账号]Uid
     * @param bid 此蝴蝶bid
     * @param ownerId 此蝴蝶所有者uid
     * @param ownerAcc 此蝴蝶所有者名字
     * @param catcherId 此蝴蝶抓住者uid
     * @param catcherAcc 此蝴蝶抓住者名字
     */
    public void updatePersonalButterflyInfo(final long uid, final long bid, 
            final long ownerId, final String ownerAcc, 
            final long catcherId, final String catcherAcc) {
        
        // Runs synchronously on the caller's thread, unlike the request methods. Both names must
        // be non-null or nothing is written; the ids are not checked here.
        if (ownerAcc == null ||
            catcherAcc == null) {
            return;
        }

        TaoLog.Logd("cm_museum_dal", "ready to update personalbutterflyinfo");
        mSqlProvider.updatePersonalButterflyInfo(uid, bid, ownerId, ownerAcc, catcherId, catcherAcc);
    }
    
    /**
     * 检查博物馆数据是否已经更新过
     * @param uid [账号]Uid
     * @return 当前存储UID的更新状态
     */
    public int getMuseumDataUpdatedValueByUID(long uid) {
        // Synchronous provider read of the per-account update marker; the provider defines its
        // values.
        return mSqlProvider.getMuseumDataUpdatedValueByUID(uid);
    }
    
    /**
     * 更新当前存储UID的更新状态
     * @param uid [账号]Uid
     */
    public void updateMuseumDataUpdatedValueByUID(long uid) {
        mSqlProvider.updateMuseumDataUpdatedValueByUID(uid);
    }
    
    /**
     * onMuseumActivityResponse 接口，用于异步返回 ArrayList<{@link CMActivityModel}>
     * 回调在工作线程中执行
     */
    public static interface MuseumActivityRequestListener {
        public void onMuseumActivityResponse(ArrayList<CMActivityModel> activityModels);
    }
    
    /**
     * onMuseumButterflyResponse 接口，用于异步返回 Hashtable<Long(aid), ArrayList<{@link CMButterflyModel}>>
     * 回调在工作线程中执行
     */
    public static interface MuseumButterflyRequestListener {
        public void onMuseumButterflyResponse(Hashtable<Long, ArrayList<CMButterflyModel>> butterflyModels);
    }
    /**
     * onMuseumPersonalButterflyCatchLogRequest 类接口
     */
    public static interface MuseumPersonalButterflyCatchLogRequestListener {
        /**
         * At most one of these is called per request, and none is called when the listener passed
         * in is null.
         */
        public void onMuseumPersonalButterflyCatchLogSuccess(ArrayList<CMButterflyModel> models);
        public void onMuseumPersonalButterflyCatchLogFailed(String errCode);
        public void onMuseumPersonalButterflyCatchLogSidInvalid(String errCode);
        public void onMuseumPersonalButterflyCatchLogNetworkInvalid(String errCode);
    }
}
