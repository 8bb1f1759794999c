/*
 * Asks a remote API which prize a caught butterfly holds and records that prize on the butterfly.
 * The inner helper builds a signed request URL from the login status and checks the network. It
 * then starts an asynchronous call whose listener decodes the UTF-8 reply and parses it. On
 * success the listener fills the caught butterfly's lotteryModel and calls requestQuantityReduce;
 * otherwise it calls displayCatchUnsuccessLabel. Every reply reads mCatchedIdx and mButterflyList
 * when it arrives, so the caught index picks the entry that receives the prize. The two lucky-draw
 * paths also share the static draw token, and they refresh it from each reply that carries one.
 */
package com.cyrarex.kaka;
import android.content.Context;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.util.NetWork;
import android.taobao.util.TaoLog;
import android.view.SurfaceHolder;
import android.widget.PopupWindow;

import com.cyrarex.kaka.catchme.CMActivityDALHelper;
import com.cyrarex.kaka.catchme.CMButterflyRequest;
import com.cyrarex.kaka.catchme.CMGLSurfaceView;
import com.cyrarex.kaka.catchme.CMImgDownloader;
import com.cyrarex.kaka.catchme.model.CMBonusModel;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.model.CMCollectionPointsModel;
import com.cyrarex.kaka.catchme.model.CMOfflineModel;
import com.cyrarex.kaka.catchme.model.CMOrientedCouponModel;
import com.cyrarex.kaka.catchme.model.CMShopCouponModel;
import com.cyrarex.kaka.catchme.views.CMButterflyTypePicker;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity fields below hold the catch state that every request in FlyActivityDALHelper reads
 * or writes.
 */
public final class FlyActivity extends KakaLoadActivity implements SurfaceHolder.Callback,
CMImgDownloader.ImgDownloaderListener, CMGLSurfaceView.ButterInSightListener,
CMButterflyTypePicker.CMButterflyTypePickerButtonOnClickCallback, PopupWindow.OnDismissListener,
CMActivityDALHelper.ActivityListActivityResponseListener {
    
    // token returned by the server, sent back with the next lucky draw request
    private static String mLuckyDrawToken = "";
    
    /**
     * Index into mButterflyList of the butterfly being claimed. It is read again when each reply
     * arrives, not when the request is sent, so its value at reply time decides which entry gets
     * the prize.
     */
    int mCatchedIdx;
    /**
     * Every assignment of a lotteryModel in the shown requests happens inside synchronized blocks
     * on this list object, so other code touching entries can lock the same object.
     */
    ArrayList<CMButterflyModel> mButterflyList;
    /**
     * Each listener callback checks this first. A reply that arrives while it is true is dropped
     * completely: no label is shown, no model is set and no quantity is reduced.
     */
    boolean mIsPaused;
    
    /**
     * Supplies ecode and sid for every request, and uid and userName for every prize model. Each
     * request method dereferences it at once, so it must be set before any request is made.
     */
    LoginStatusModel mLoginStatusModel;

    /**
     * Inner, non-static class, so it reads the activity's fields directly and calls the activity's
     * displayCatchUnsuccessLabel and requestQuantityReduce.
     */
    class FlyActivityDALHelper {

        Context                 mCtx;
        ApiRequestMgr           mReqMgr_;
        /**
         * Parses the startTime and endTime strings of a shop coupon reply in the "yyyy-MM-dd
         * HH:mm:ss" pattern.
         */
        SimpleDateFormat        mFmt;

        public FlyActivityDALHelper(){
            mCtx = getApplicationContext();
            mReqMgr_ = ApiRequestMgr.getInstance();
            // A fixed locale keeps parsing independent of the device's locale settings.
            mFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        }

        /**
         * Returns false only when the network is unavailable, after the failure label is shown.
         * True means the request was queued, not that a prize was won; the outcome comes later
         * through the listener.
         */
        public boolean requestLuckydraw(String promotionId) {
            CMButterflyRequest req = new CMButterflyRequest("https://api.m.taobao.com/rest/api3.do?", mLoginStatusModel.ecode, mLoginStatusModel.sid);
            // The trailing array is read as name and value pairs: promotionId, and rt holding the
            // token saved from the latest draw reply.
            String reqUrl = req.generalUrl(mCtx.getString(R.string.str_catchme_api_LuckyDrawButterfly), true, true, true, "1.0",
                    new String[]{"promotionId", promotionId,
                    "rt", mLuckyDrawToken
            });
            TaoLog.Logd("cm_", "will req luckydraw in thread id: " + String.valueOf(Thread.currentThread().getId()));
            TaoLog.Logd("cm_", ">>>>>>>>> RT_____" + mLuckyDrawToken);
            // The URL is built before this check, but nothing is sent when offline.
            if (!NetWork.isNetworkAvailable(FlyActivity.this)) {
                displayCatchUnsuccessLabel(false);
                return false;
            }else{
                // Timeouts and network status are reset on the shared manager before each call,
                // and the request allows a retry count of 1.
                mReqMgr_.setTimeout(3000, 3000, 3000);
                mReqMgr_.UpdateNetworkStatus();
                ApiProperty apiProperty = new ApiProperty();
                apiProperty.setRetryTimes(1);

                mReqMgr_.asyncConnect(reqUrl, new AsyncDataListener(){
                    @Override
                    public void onProgress(String api, int prog, int total) {
                        // Progress updates carry no work beyond the pause check.
                        if(mIsPaused) return ;
                    }

                    @Override
                    public void onDataArrive(ApiResult ret) {
                        if(mIsPaused) return ;
                        TaoLog.Logd("cm_fly", "ret>>>"+ ret.toString() + ": " + ret.errCode + ", " + ret.errDescription);

                        // A transport failure shows the generic label and leaves the saved token
                        // unchanged.
                        if(!ret.isSuccess()) {
                            displayCatchUnsuccessLabel(false);

                            return ;

                        }
                        String respStr = "";
                        try {
                            respStr = new String(ret.bytedata, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            TaoLog.Logd("cm_", "err: " + e.toString());
                            displayCatchUnsuccessLabel(false);

                            return;
                        }
                        // The parsed response exposes success, errCode, api and a data object that
                        // the branches below read.
                        ApiResponse resp = (new ApiResponse()).parseResult(respStr);

                        TaoLog.Logd("cm_",
                                "recv resp " + resp.api + "in thread: " + String.valueOf(Thread.currentThread().getId()));
                        TaoLog.Logd("cm_", "lucky draw request: " + respStr);

                        // On success the token is refreshed first, before the type check, so the
                        // next draw sends the new token even when this butterfly's type gets no
                        // prize.
                        if(resp.success){

                            JSONObject jo = resp.data;
                            try {
                                // org.json's isNull is true both for a missing key and for JSON
                                // null, so the old token is kept when the reply has none.
                                if (!jo.isNull("rt")) {
                                    mLuckyDrawToken = jo.getString("rt");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                displayCatchUnsuccessLabel(false);

                                return;
                            }

                            // The lock covers choosing the model class and filling every field, so
                            // the entry never holds a half-filled model.
                            synchronized (mButterflyList) {
                                CMButterflyModel b_ = mButterflyList.get(mCatchedIdx);
                                // The butterfly type selects the model class: 1 bonus, 2 offline,
                                // 9 collection points. Any other type, for example 3, shows the
                                // failure label and returns without reducing quantity.
                                switch (b_.type) {
                                case 1:
                                    b_.lotteryModel = new CMBonusModel();
                                    break;
                                case 2:
                                    b_.lotteryModel = new CMOfflineModel();
                                    break;
                                case 9:
                                	b_.lotteryModel = new CMCollectionPointsModel();
                                	break;
                                default:
                                    displayCatchUnsuccessLabel(false);
                                    return;
                                }
                                // Fields common to all prize kinds are copied from the butterfly
                                // and the login status before the type-specific ones.
                                b_.lotteryModel.bid = b_.id;
                                b_.lotteryModel.uid = mLoginStatusModel.uid;
                                b_.lotteryModel.startDate = b_.startDate;
                                b_.lotteryModel.expiredDate = b_.expiredDate;
                                b_.lotteryModel.account = mLoginStatusModel.userName;

                                // Only types 1, 2 and 9 reach this switch, because the first
                                // switch returned for every other type.
                                switch (b_.type) {
                                case 1:{
                                    b_.lotteryModel.type = 1;
                                    // The amount defaults to 0, and the finally block always
                                    // stores it. A JSON error therefore yields 0, while a reply of
                                    // "12.5" yields 12.5f.
                                    float amount_ = 0;
                                    try{
                                        if(!jo.isNull("amount")){
                                            amount_ = Float.valueOf(jo.getString("amount"));
                                        }
                                    } catch(JSONException e1){
                                    } finally {
                                        ((CMBonusModel)b_.lotteryModel).amount = amount_;
                                    }
                                }
                                    break;
                                case 2:
                                    b_.lotteryModel.type = 2;
                                    try{
                                        // encryptToken is stored only when present, and
                                        // addressHasBeenSubmitted is reset to false in every case,
                                        // including a JSON error.
                                        if(!jo.isNull("encryptToken")){
                                            ((CMOfflineModel)b_.lotteryModel).encryptoToken = jo.getString("encryptToken");
                                        }
                                    } catch(JSONException e1){
                                    } finally {
                                        ((CMOfflineModel)b_.lotteryModel).addressHasBeenSubmitted = false;
                                    }
                                    break;
                                case 9:{
                                	b_.lotteryModel.type = 9;
                                    // Points are whole numbers read from a string, so a reply of
                                    // "30" stores 30. A missing key or JSON error leaves 0.
                                    int amount_ = 0;
                                	try{
                                        if(!jo.isNull("amount")){
                                            amount_ = Integer.valueOf(jo.getString("amount"));
                                        }
                                    } catch(JSONException e1){
                                    } finally {
                                        ((CMCollectionPointsModel)b_.lotteryModel).collection_points_amount = amount_;
                                    }
                                	
                                    break;
                                }
                                default:
                                    break;
                                }

                            }
                            // Runs after the lock is released, and only after a prize model for
                            // type 1, 2 or 9 was stored.
                            requestQuantityReduce(mButterflyList.get(mCatchedIdx).id);
                        }else{
                            // A failed draw still takes any rt from the data, so the next draw
                            // sends the server's newest token.
                            TaoLog.Logd("cm_fly", "lucky draw failed");
                            JSONObject jo = resp.data;
                            if(jo != null) {
                                try {
                                    if (!jo.isNull("rt")) {
                                        mLuckyDrawToken = jo.getString("rt");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            displayCatchUnsuccessLabel(false);

                        }
                    }
                }, apiProperty);
            }

            return true;
        }

        /**
         * Needs no draw token; it sends only the sellerId and activityId pairs. Like the draw
         * request, it returns false only when offline.
         */
        public boolean requestShopcoupon(String sellerId, String activityId) {
            CMButterflyRequest req = new CMButterflyRequest("https://api.m.taobao.com/rest/api3.do?", mLoginStatusModel.ecode, mLoginStatusModel.sid);
            String reqUrl = req.generalUrl(mCtx.getString(R.string.str_catchme_api_GetShopBonus), true, false, "1.0",
                    new String[]{"sellerId", sellerId,
                        "activityId", activityId
            });
            if (!NetWork.isNetworkAvailable(FlyActivity.this)) {
                displayCatchUnsuccessLabel(false);
                return false;
            }else{
                mReqMgr_.setTimeout(3000, 3000, 3000);
                mReqMgr_.UpdateNetworkStatus();
                ApiProperty apiProperty = new ApiProperty();
                apiProperty.setRetryTimes(1);

                mReqMgr_.asyncConnect(reqUrl, new AsyncDataListener(){
                    @Override
                    public void onProgress(String api, int prog, int total) {
                        if(mIsPaused) return ;
                    }

                    @Override
                    public void onDataArrive(ApiResult ret) {
                        if(mIsPaused) return ;
                        TaoLog.Logd("cm_fly", "ret>>>"+ ret.toString() + ": " + ret.errCode + ", " + ret.errDescription);

                        if(!ret.isSuccess()) {
                            displayCatchUnsuccessLabel(false);

                            return ;

                        }
                        String respStr = "";
                        try {
                            respStr = new String(ret.bytedata, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            TaoLog.Logd("cm_", "err: " + e.toString());
                            displayCatchUnsuccessLabel(false);

                            return;
                        }
                        ApiResponse resp = (new ApiResponse()).parseResult(respStr);

                        TaoLog.Logd("cm_",
                                "recv resp " + resp.api + "in thread: " + String.valueOf(Thread.currentThread().getId()));

                        // A successful reply becomes a shop coupon model of type 3 for the caught
                        // butterfly.
                        if(resp.success){
                            JSONObject jo = resp.data;
                            synchronized (mButterflyList) {
                                try {
                                    CMButterflyModel b_ = mButterflyList.get(mCatchedIdx);
                                    CMShopCouponModel c = new CMShopCouponModel();
                                    c.bid = b_.id;
                                    c.uid = mLoginStatusModel.uid;
                                    c.type = 3;
                                    try {
                                        // An unparsable time falls back to the butterfly's own
                                        // dates. A missing startTime or endTime key instead throws
                                        // JSONException, which the outer catch handles by showing
                                        // the failure label with no model stored.
                                        c.startDate = mFmt.parse(jo.getString("startTime"));
                                        c.expiredDate = mFmt.parse(jo.getString("endTime"));
                                    } catch (ParseException e) {
                                        // or use the start & end time of ButterflyModel
                                        c.startDate = b_.startDate;
                                        c.expiredDate = b_.expiredDate;
                                    }
                                    c.account = mLoginStatusModel.userName;
                                    c.sellerId = b_.sellerId;
                                    // The reply has no seller nick, so it is left null, while
                                    // sellerId comes from the butterfly.
                                    c.sellerNick = null;
                                    // discount and useCondition must be integer-readable, or the
                                    // whole coupon is rejected through the JSONException branch.
                                    c.discount = jo.getInt("discount");
                                    c.discountCondition = jo.getInt("useCondition");
                                    c.name = jo.getString("name");

                                    // The model is assigned only after every field parsed, so a
                                    // failure leaves the entry's previous lotteryModel in place.
                                    b_.lotteryModel = c;

                                } catch (JSONException e) {
                                    displayCatchUnsuccessLabel(false);

                                    return;
                                }
                            }
                            requestQuantityReduce(mButterflyList.get(mCatchedIdx).id);
                        }else if (resp.errCode.equals("ERR_BONUS_PER_EXCEED") || resp.errCode.equals("ERR_BONUS_BUYER_EXCEED")) {
                            TaoLog.Logd("cm_fly", "shop bonus per exceed");
                            displayCatchUnsuccessLabel(true);

                        }else{
                            TaoLog.Logd("cm_fly", "shop bonus failed");
                            displayCatchUnsuccessLabel(false);

                        }
                    }
                }, apiProperty);
                return true;
            }
        }

        /**
         * Uses the same lucky-draw API and shared token as requestLuckydraw. On success it chains
         * a second request for the won item's detail before any model is stored. It returns false
         * only when offline.
         */
        public boolean requestOrientedcoupon(String promotionId, boolean isAsync){
            TaoLog.Logd("cm_fly", ">>>>>>>>>>>> requestOrientedCoupon");
            CMButterflyRequest req = new CMButterflyRequest("https://api.m.taobao.com/rest/api3.do?", mLoginStatusModel.ecode, mLoginStatusModel.sid);
            String reqUrl = req.generalUrl(mCtx.getString(R.string.str_catchme_api_LuckyDrawButterfly), true, true, true, "1.0",
                    new String[]{"promotionId", promotionId,
                    "rt", mLuckyDrawToken
            });
            if (!NetWork.isNetworkAvailable(FlyActivity.this)) {
                displayCatchUnsuccessLabel(false);
                return false;
            }

            mReqMgr_.setTimeout(3000, 3000, 3000);
            mReqMgr_.UpdateNetworkStatus();
            ApiProperty apiProperty = new ApiProperty();
            apiProperty.setRetryTimes(1);

            mReqMgr_.asyncConnect(reqUrl, new AsyncDataListener(){
                @Override
                public void onProgress(String api, int prog, int total) {
                    if(mIsPaused) return ;
                }

                @Override
                public void onDataArrive(ApiResult ret) {
                    if(mIsPaused) return ;
                    TaoLog.Logd("cm_fly", "ret>>>"+ ret.toString() + ": " + ret.errCode + ", " + ret.errDescription);

                    if(!ret.isSuccess()) {
                        displayCatchUnsuccessLabel(false);

                        return ;

                    }
                    String respStr = "";
                    try {
                        respStr = new String(ret.bytedata, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        TaoLog.Logd("cm_", "err: " + e.toString());
                        displayCatchUnsuccessLabel(false);

                        return;
                    }
                    ApiResponse resp = (new ApiResponse()).parseResult(respStr);
                    TaoLog.Logd("cm_fly", "oriented couopn lucky draw: " + respStr);

                    if(resp.success){
                        TaoLog.Logd("cm_fly", "oriented coupon lucky draw: success");
                        CMOrientedCouponModel cm = null;
                        JSONObject jo = resp.data;
                        // When itemNumId is absent, cm stays null. The token below is still
                        // refreshed before the null check rejects the reply.
                        if(!jo.isNull("itemNumId")){
                            cm = new CMOrientedCouponModel();
                            try{
                                cm.myPreciousId = jo.getString("itemNumId");
                            } catch (JSONException e){
                                cm.myPreciousId = null;
                                displayCatchUnsuccessLabel(false);

                                return;
                            }
                        }
                        if(!jo.isNull("rt")){
                            try {
                                mLuckyDrawToken = jo.getString("rt");
                            }catch (JSONException e){
                                e.printStackTrace();
                                displayCatchUnsuccessLabel(false);

                                return ;
                            }
                        }

                        // Covers both a missing itemNumId and one whose read failed, so no detail
                        // request is made without an item id.
                        if(cm == null ||cm.myPreciousId == null ){
                            displayCatchUnsuccessLabel(false);

                            return ;
                        }

                        // fetch the item detail of the won coupon synchronously
                        CMButterflyRequest req_ = new CMButterflyRequest("https://api.m.taobao.com/rest/api3.do?", mLoginStatusModel.ecode,
                                mLoginStatusModel.sid);
                        // The detail request carries one pair, itemNumId, and asks for version
                        // "3.0" of the item detail API.
                        String reqStr_ = req_.generalUrl(mCtx.getString(R.string.str_catchme_api_GetItemDetail), true, false,
                                "3.0", new String[]{"itemNumId", cm.myPreciousId
                        });

                        mReqMgr_.UpdateNetworkStatus();
                        ApiProperty apiProperty = new ApiProperty();
                        apiProperty.setRetryTimes(1);
                        // This call waits on the listener's thread for the detail reply and uses
                        // the timeouts already set on the shared manager before the first request.
                        ApiResult ret_ = mReqMgr_.syncConnect(reqStr_, apiProperty);
                        if(!ret_.isSuccess()) {
                            displayCatchUnsuccessLabel(false);
                            return ;
                        }
                        String respStr_ = "";
                        try {
                            respStr_ = new String(ret_.bytedata, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            TaoLog.Logd("cm_", "err: " + e.toString());
                            displayCatchUnsuccessLabel(false);

                            return;
                        }
                        ApiResponse resp_ = (new ApiResponse()).parseResult(respStr_);
                        TaoLog.Logd("cm_fly", "oriented coupon detail: " + respStr_);
                        if(resp_.success) {
                            //映射为CMOrientedCouponModel,会有一些字段缺失
                            JSONObject djo = resp_.data;
                            CMButterflyModel b_ = mButterflyList.get(mCatchedIdx);
                            try{
                                cm.bid = b_.id;
                                cm.uid = mLoginStatusModel.uid;
                                // Type 5 marks an oriented coupon; its dates come from the
                                // butterfly, not from the detail reply.
                                cm.type = 5;
                                cm.startDate = b_.startDate;
                                cm.expiredDate = b_.expiredDate;
                                // The first price unit gives the discounted price and the last
                                // gives the original. With units A, B and C, discounted is A and
                                // original is C; with one unit both are the same. A missing
                                // priceUnits key throws JSONException, which shows failure.
                                JSONArray djoa = djo.getJSONArray("priceUnits");
                                if (djoa.length() > 0) {
                                    cm.discountedPriceStr = djoa.getJSONObject(0).getString("price");

                                    JSONObject lastPriceItem = djoa.getJSONObject(djoa.length() - 1);
                                    cm.originalPriceStr = lastPriceItem.getString("price");
                                }
                                if(!djo.isNull("item")){
                                    JSONObject itemObject = djo.getJSONObject("item");
                                    if (itemObject != null) {
                                        JSONArray imgArray = itemObject.getJSONArray("picsPath");
                                        if(imgArray.length() > 0){
                                            // The first picture path gets "_120x120.jpg" appended,
                                            // so "p/x.jpg" becomes "p/x.jpg_120x120.jpg".
                                            cm.previewUri = String.format("%1$s_120x120.jpg", imgArray.getString(0));
                                            TaoLog.Logd("cm_fly", "cm.previewUri: " + cm.previewUri);
                                        }
                                        // The sku, itemStatus and title keys are required inside
                                        // item; if any is missing, the coupon is rejected through
                                        // the JSONException branch.
                                        cm.isSKU = itemObject.getBoolean("sku");
                                        cm.status = itemObject.getString("itemStatus");
                                        cm.name = itemObject.getString("title");
                                    }
                                }
                                // Seller details are optional as a whole, but when seller is
                                // present, userNumId and nick are both required.
                                if(!djo.isNull("seller")){
                                    JSONObject sellerObject = djo.getJSONObject("seller");
                                    if(sellerObject != null){
                                        cm.sellerId = sellerObject.getString("userNumId");
                                        cm.sellerNick = sellerObject.getString("nick");
                                    }
                                }
                            } catch (JSONException e) {
                                displayCatchUnsuccessLabel(false);

                                return;
                            }
                            // Only the final assignment is locked; the model was built outside the
                            // lock from the entry read above.
                            synchronized (mButterflyList) {
                                mButterflyList.get(mCatchedIdx).lotteryModel = cm;
                            }
                            // Quantity is reduced only after both the draw and the detail request
                            // succeeded and the model was stored.
                            requestQuantityReduce(mButterflyList.get(mCatchedIdx).id);

                        }else{
                            TaoLog.Logd("cm_fly", "oriented coupon detail failed");
                            displayCatchUnsuccessLabel(false);

                            return ;
                        }
                    }else{
                        // A failed draw still refreshes the token when data is present, matching
                        // the failure path of requestLuckydraw.
                        TaoLog.Logd("cm_fly", "oriented coupon lucky draw failed");
                        if(resp.data != null) {
                            JSONObject jo = resp.data;
                            try {
                                if (!jo.isNull("rt")) {
                                    mLuckyDrawToken = jo.getString("rt");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        displayCatchUnsuccessLabel(false);

                        return ;
                    }
                }
            }, apiProperty);

            return true;
        }

        /**
         * Always returns true without sending any request or touching the catch state.
         */
        @Deprecated
    	public boolean requestKakaPrivilege(String privilegeId){
    		return true;
    	}

    }

}
