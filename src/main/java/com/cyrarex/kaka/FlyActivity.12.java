/*
 * Catches a personal butterfly through a remote API and records the catch in the local SQLite
 * store, then opens a detail screen that matches the caught butterfly's type. It also fetches the
 * personal butterfly action list and shows a message tip when that list has entries. Both requests
 * run through the inner FlyActivityDALHelper and read state the activity owns: mLoginStatusModel
 * supplies credentials, and mButterflyList with mCatchedIdx picks the caught butterfly. Results
 * come back in AsyncDataListener callbacks, and every screen change is posted through
 * mUIThreadHdl, so network work and UI updates happen in separate steps.
 */
package com.cyrarex.kaka;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.util.NetWork;
import android.taobao.util.TaoLog;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.cyrarex.kaka.catchme.CMActivityDALHelper;
import com.cyrarex.kaka.catchme.CMButterflyRequest;
import com.cyrarex.kaka.catchme.CMDASqliteProvider;
import com.cyrarex.kaka.catchme.CMGLSurfaceView;
import com.cyrarex.kaka.catchme.CMImgDownloader;
import com.cyrarex.kaka.catchme.CMJSONParser;
import com.cyrarex.kaka.catchme.CMObjectPool;
import com.cyrarex.kaka.catchme.butterflydetail.CMBusinessButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMPersonalButterflyDetailActivity;
import com.cyrarex.kaka.catchme.model.CMActivityModel;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.model.CMCatchActionModel;
import com.cyrarex.kaka.catchme.model.CMPersonalInfoModel;
import com.cyrarex.kaka.catchme.views.CMButterflyTypePicker;
import com.cyrarex.kaka.login.Login;
import com.taobao.statistic.TBS;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Activity that hosts the catch flow; the catch and action-list requests live in
 * FlyActivityDALHelper, and their callbacks report back here through displayCatchUnsuccessLabel,
 * msgTipView and hasMsg.
 */
public final class FlyActivity extends KakaLoadActivity implements
        SurfaceHolder.Callback, CMImgDownloader.ImgDownloaderListener, CMGLSurfaceView.ButterInSightListener,
        CMButterflyTypePicker.CMButterflyTypePickerButtonOnClickCallback, PopupWindow.OnDismissListener,
        CMActivityDALHelper.ActivityListActivityResponseListener
{

    /**
     * Tip icon that the action-list callback makes visible, after a 500 ms delay, when pending
     * actions exist; it must be set before that request completes.
     */
    private ImageView msgTipView;

    /**
     * Built with no Looper argument, so it binds to the looper of the thread that constructs the
     * activity; the callbacks post UI work through it rather than touching views directly.
     */
    final Handler mUIThreadHdl = new Handler();
    /**
     * True after the last successful action-list response held at least one action, false after
     * one held none; a failed request leaves the previous value.
     */
    private boolean hasMsg = false;
    
    // *****************
    //
    // catch
    //
    // *****************
    ArrayList<CMButterflyModel> mButterflyList;
    /**
     * Read by both requests for ecode and sid, so it must be filled before either request runs, or
     * building the request fails on a null model.
     */
    LoginStatusModel mLoginStatusModel;
    private String mSid;
    private String mEcode;
    /**
     * Index into mButterflyList of the butterfly being caught; the catch callback reads it both on
     * the callback thread and again inside the posted runnable, so its value at each moment
     * decides which entry is stored and shown.
     */
    int mCatchedIdx;

    // *****************
    //
    // data access layer
    //
    // *****************
    class FlyActivityDALHelper
    {
        /**
         * Uses the application context, not the activity, for resources, the SQLite provider and
         * the network check in the action-list request.
         */
        Context mCtx = FlyActivity.this.getApplicationContext();
        /**
         * Local store that the catch callback writes the lottery, butterfly, activity and account
         * counters into.
         */
        public CMDASqliteProvider mSqlProvider;
        /**
         * Shared ApiRequestMgr instance, so timeout and network-status settings made before a
         * request apply to that instance as a whole.
         */
        ApiRequestMgr mReqMgr_;

        /**
         * Construct after the activity has its application context, because the field initializer
         * above calls getApplicationContext on the enclosing activity.
         */
        public FlyActivityDALHelper()
        {
            mSqlProvider = new CMDASqliteProvider(mCtx);
            mReqMgr_ = ApiRequestMgr.getInstance();
        }

        /**
         * Sends the catch request for butterfly bid at the given distance. The return value only
         * says whether the request was sent: false means no network, and the failure label is
         * shown right away. When the server confirms the catch, the callback stores it locally and
         * opens the matching detail screen. Any failure after sending shows the failure label
         * instead.
         */
        public boolean requestCatchPersonalButterfly(Long bid, String distance)
        {
            boolean shouldContinue = true;

            // Uses the ecode and sid from mLoginStatusModel, which must be set before this call.
            // The action-list request below uses the same values.
            CMButterflyRequest req = new CMButterflyRequest(
                    "https://api.m.taobao.com/rest/api3.do?",
                    mLoginStatusModel.ecode, mLoginStatusModel.sid);
            // The URL carries the API name from the string resources, version "1.0", and bid and
            // distance as name/value pairs in one flat array.
            String reqUrl = req.generalUrl(mCtx
                    .getString(R.string.str_catchme_api_CatchPersonalButterfly),
                    true, true, "1.0",
                            new String[] { "bid", String.valueOf(bid),
                                    "distance", distance });
            // Checked against the activity itself, while the action-list request checks the
            // application context; with no network, nothing is sent and the caller gets false.
            if (!NetWork.isNetworkAvailable(FlyActivity.this))
            {
                shouldContinue = false;
                displayCatchUnsuccessLabel(false);
            }
            else
            {
                TaoLog.Logd("cm_fly",
                        "sync req catch personal butterfly in thread id: "
                                + String.valueOf(Thread.currentThread().getId()));
                // Timeout and network status are set on the shared manager just before connecting,
                // so they hold for this request even if another caller changed them.
                mReqMgr_.setTimeout(0, 0, 30000);
                mReqMgr_.UpdateNetworkStatus();
                ApiProperty prop = new ApiProperty();
                // One retry is allowed, passed to asyncConnect through prop.
                prop.setRetryTimes(1);
                mReqMgr_.asyncConnect(reqUrl, new AsyncDataListener()
                {
                    public void onProgress(String api, int progress, int total)
                    {
                    }

                    // Each failure path (unsuccessful transport result, undecodable bytes, or a
                    // response whose success flag is false) ends in
                    // displayCatchUnsuccessLabel(false) without touching the local store.
                    public void onDataArrive(ApiResult ret)
                    {
                        String data = null;
                        TaoLog.Logd("cm_fly",
                                "ret>>>" + ret.toString() + ": " + ret.errCode
                                        + ", " + ret.errDescription);
                        if (!ret.isSuccess())
                        {
                            displayCatchUnsuccessLabel(false);
                        }
                        else
                        {
                            try
                            {
                                // The body is decoded as UTF-8 before ApiResponse parses it.
                                data = new String(ret.bytedata, "UTF-8");
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                TaoLog.Logd("cm_", "err: " + e.toString());
                                displayCatchUnsuccessLabel(false);
                                // Returns without parsing, because data would still be null.
                                return;
                            }
                            ApiResponse resp = new ApiResponse().parseResult(data);
                            TaoLog.Logd("cm_",
                                    "recv resp " + resp.api
                                            + "in thread: "
                                            + String.valueOf(Thread.currentThread().getId()));
                            // Only a successful server response changes local state; from here the
                            // steps run in a fixed order so the count read below sees the store
                            // before this butterfly is added.
                            if (resp.success)
                            {
                                TaoLog.Logd(
                                        "cm_",
                                        "will back to ui thread from thread id: "
                                                + String.valueOf(Thread.currentThread().getId()));
                                // sleep for experience
                                FlyActivity.this.delay(1000L);
                                // Holds the caught butterfly at index 0 and its activity model at
                                // index 1, handed to the detail screen through CMObjectPool; final
                                // so the posted runnable can use it.
                                final ArrayList<Object> pool_ = new ArrayList<Object>();

                                // Stays -1 only if the count query below is never reached; the
                                // activity model's quantity is set only when the count is 0 or
                                // more.
                                int personalButterflyCount = -1;

                                // The lock keeps the lottery insert, id update, count read and
                                // slotIdx write as one step for any other code that also
                                // synchronizes on mButterflyList.
                                synchronized (mButterflyList)
                                {
                                    // The returned local row id replaces the lottery id only when
                                    // positive, so a failed insert leaves the model's id
                                    // unchanged.
                                    long localLid = mSqlProvider.addPersonalLottery(mButterflyList.get(mCatchedIdx).lotteryModel);
                                    TaoLog.Logd("cm_pp", "local_lottery_id:" + String.valueOf(localLid));
                                    if (localLid > 0)
                                    {
                                        mButterflyList.get(mCatchedIdx).lotteryModel.id = localLid;
                                    }

                                    // 是否是他的第一只个人蝴蝶
                                    personalButterflyCount = mSqlProvider
                                            .getPersonalButterflyCountByUid(mButterflyList
                                                    .get(mCatchedIdx).lotteryModel.uid);
                                    // Slot is one past the existing personal butterflies for the
                                    // lottery owner's uid: with 2 already stored, this butterfly
                                    // gets slot 3.
                                    mButterflyList.get(mCatchedIdx).slotIdx = personalButterflyCount + 1;

                                    TaoLog.Logd("cm_", "added new lottery:: local id: "
                                            + String.valueOf(localLid));
                                }

                                // Added after slotIdx is set, so the stored butterfly carries its
                                // slot; it is not counted in the query above.
                                mSqlProvider.addPersonalButterfly(mButterflyList
                                        .get(mCatchedIdx));

                                // Builds the personal-butterfly activity record: id from the
                                // butterfly's aid, a fixed name from resources, and the
                                // butterfly's start and expiry dates.
                                CMActivityModel model = new CMActivityModel();
                                model.id = mButterflyList.get(mCatchedIdx).aid;
                                model.name = mCtx
                                        .getResources()
                                        .getString(
                                                R.string.str_catchme_literal_personal_butterfly_activity_name);
                                // Quantity counts this butterfly too: an existing count of 0 gives
                                // 1; a negative count leaves the model's default.
                                if (personalButterflyCount >= 0)
                                {
                                    model.butterflyQuantity = personalButterflyCount + 1;
                                }
                                // Personal activities have no detail page, so the URL is stored
                                // empty.
                                model.detailWapUrl = "";
                                model.startDate = mButterflyList.get(mCatchedIdx).startDate;
                                model.expiredDate = mButterflyList.get(mCatchedIdx).expiredDate;
                                // Writes the activity, then bumps the owner's personal butterfly
                                // count, then links an activity to the account.
                                mSqlProvider.addPersonalButterflyActivity(model);

                                // Increase butterfly count
                                mSqlProvider
                                        .updatePersonalButterflyCountForAccount(mButterflyList
                                                .get(mCatchedIdx).lotteryModel.uid);

                                // Update personal butterfly aid for account
                                long aid = mSqlProvider
                                        .GetAccountPersonalButterflyAid(mButterflyList
                                                .get(mCatchedIdx).lotteryModel.uid);
                                // An aid of 0 means the account has no personal butterfly activity
                                // yet, so this butterfly's aid becomes it; a nonzero aid is kept.
                                if (aid == 0L)
                                {
                                    mSqlProvider.UpdateAccountPersonalButterflyAid(
                                            mButterflyList.get(mCatchedIdx).lotteryModel.uid,
                                            mButterflyList.get(mCatchedIdx).aid);
                                }

                                // Order matters to the detail screen that reads the pool:
                                // butterfly first, then activity model.
                                pool_.add(mButterflyList.get(mCatchedIdx));
                                pool_.add(model);

                                // Everything after the local writes runs on the handler's thread:
                                // the statistics event, the bounds check, and the start of the
                                // detail activity.
                                mUIThreadHdl.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        TaoLog.Logd("cm_",
                                                "call req activity from catch personal butterfly now in thread id: "
                                                        + String.valueOf(Thread.currentThread().getId()));
                                        // Records the successful catch as a statistics event
                                        // before the type is checked, so it is logged even when
                                        // the type is unexpected.
                                        TBS.Page.buttonClicked("Action_Personal_Catch_Success");
                                        
                                        // ////////////////////
                                        //
                                        // business logic when catch butterfly
                                        // successfully
                                        //
                                        // started an activity if need
                                        // ////////////////////
                                        // 商业蝶被抓
                                        if (mButterflyList != null
                                                && mCatchedIdx >= 0
                                                && mCatchedIdx < mButterflyList.size())
                                        {
                                            // Type 8 opens the business detail screen, type 7 the
                                            // personal one, and any other type shows the failure
                                            // label.
                                            if (mButterflyList.get(mCatchedIdx).type == 8)
                                            {
                                                // The pool is registered under the detail class; the
                                                // screen starts only if the pool can read it back,
                                                // otherwise the failure label is shown.
                                                CMObjectPool
                                                        .setObject(pool_,
                                                                CMBusinessButterflyDetailActivity.class);
                                                if (CMObjectPool
                                                        .getObject(CMBusinessButterflyDetailActivity.class) != null)
                                                {
                                                    Intent intent = new Intent(FlyActivity.this,
                                                            CMBusinessButterflyDetailActivity.class);
                                                    // kShouldRelease tells the detail screen it may
                                                    // release the pooled object it was given.
                                                    intent.putExtra("kShouldRelease", true);
                                                    startActivity(intent);
                                                }
                                                else
                                                {
                                                    displayCatchUnsuccessLabel(false);
                                                }
                                            }
                                            // 个人蝶被抓
                                            else if (mButterflyList.get(mCatchedIdx).type == 7)
                                            {
                                                // Same register-and-verify step as the business
                                                // branch, keyed to the personal detail class.
                                                CMObjectPool
                                                        .setObject(pool_,
                                                                CMPersonalButterflyDetailActivity.class);
                                                if (CMObjectPool
                                                        .getObject(CMPersonalButterflyDetailActivity.class) != null)
                                                {
                                                    Intent intent = new Intent(FlyActivity.this,
                                                            CMPersonalButterflyDetailActivity.class);
                                                    // kShouldLoadFromLocalPersistence is false because
                                                    // the freshly caught butterfly is passed in memory
                                                    // through the pool.
                                                    intent.putExtra(
                                                            "kShouldLoadFromLocalPersistence",
                                                            false);
                                                    intent.putExtra("kShouldRelease", true);
                                                    intent.putExtra("bid",
                                                            mButterflyList
                                                                    .get(mCatchedIdx).id);
                                                    // The lottery model is cast to CMPersonalInfoModel
                                                    // to reach ownerId; this branch expects type 7
                                                    // butterflies to carry that subtype.
                                                    intent.putExtra("ownerId",
                                                            ((CMPersonalInfoModel)mButterflyList
                                                            .get(mCatchedIdx).lotteryModel).ownerId);
                                                    // The catcher is the logged-in user, so the detail
                                                    // screen gets both owner and catcher ids.
                                                    intent.putExtra("catcherId",
                                                            Long.valueOf(Login.getInstance(FlyActivity.this)
                                                            .getUserId()));
                                                    intent.putExtra("aid",
                                                            mButterflyList.get(mCatchedIdx).aid);
                                                    TaoLog.Logd(
                                                            "cm_fly",
                                                            "personal aid: "
                                                                    + String.valueOf(mButterflyList
                                                                            .get(mCatchedIdx).aid));
                                                    startActivity(intent);
                                                }
                                                else
                                                {
                                                    displayCatchUnsuccessLabel(false);
                                                }
                                            }
                                            // //////////////////////////
                                            // unexpected type
                                            // //////////////////////////
                                            else
                                            {
                                                // A butterfly type other than 7 or 8 starts no
                                                // screen.
                                                displayCatchUnsuccessLabel(false);
                                            }
                                        }
                                        // /////////////////////////
                                        // safe guard
                                        // /////////////////////////
                                        else
                                        {
                                            // Shown when the list was cleared or mCatchedIdx moved
                                            // out of range before this runnable ran.
                                            displayCatchUnsuccessLabel(false);
                                        }
                                    }
                                });
                            }
                            else
                            {
                                // The server answered but reported failure; nothing is written
                                // locally.
                                TaoLog.Logd("cm_fly", "catch personal butterfly failed");
                                displayCatchUnsuccessLabel(false);
                            }
                        }
                    }
                }, prop);
            }
            // Only the network check is reflected here; the catch result arrives later through the
            // callback.
            return shouldContinue;
        }

        /**
         * Fetches personal butterfly catch actions since the given time and updates hasMsg and
         * msgTipView from the result. Returns false only when there is no network, and then shows
         * nothing; true means the request was sent.
         */
        public boolean requestPersonalButterflyActionsList(String time)
        {
            boolean shouldContinue = true;
            // Unlike the catch request, a missing network shows no label and only returns false.
            if (!NetWork.isNetworkAvailable(mCtx))
            {
                shouldContinue = false;
            }
            else
            {
                // Sends the login model's ecode and sid.
                CMButterflyRequest request = new CMButterflyRequest(
                        "https://api.m.taobao.com/rest/api3.do?",
                        mLoginStatusModel.ecode, mLoginStatusModel.sid);
                // The time argument is passed through unchanged as the single name/value pair.
                String reqUrlString = request.generalUrl(mCtx
                        .getString(R.string.str_catchme_api_GetPersonalButterflyActionList), true, true,
                        "1.0", new String[] { "time", time });
                mReqMgr_.setTimeout(0, 0, 30000);
                mReqMgr_.UpdateNetworkStatus();
                ApiProperty prop = new ApiProperty();
                prop.setRetryTimes(1);
                // Uses the same shared manager settings as the catch request: timeout reset, one
                // retry.
                mReqMgr_.asyncConnect(reqUrlString, new AsyncDataListener()
                {

                    @Override
                    public void onProgress(String api, int progress, int total)
                    {
                    }

                    @Override
                    public void onDataArrive(ApiResult ret)
                    {
                        String data;
                        TaoLog.Logd("cm_activity",
                                ret.toString() + ": " + ret.errCode + ", "
                                        + ret.errDescription);
                        // A failed transport result or a UTF-8 decode error exits silently,
                        // leaving hasMsg and the tip as they were.
                        if (ret.isSuccess())
                        {
                            try
                            {
                                data = new String(ret.bytedata, "UTF-8");
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                return;
                            }
                            ApiResponse resp = new ApiResponse().parseResult(data);

                            // resp.data is logged before resp.success is checked; a response
                            // without data logs null here.
                            TaoLog.Logd("cm_msueum_notification_center_dal_helper", "resp.data: "
                                    + resp.data);
                            TaoLog.Logd("cm_museum_notification_center_dal_helper", "errCode: "
                                    + resp.errCode);
                            TaoLog.Logd("cm_museum_notification_center_dal_helper", resp.errInfo);

                            // A response flagged unsuccessful is only logged.
                            if (resp.success)
                            {
                                JSONObject jo = resp.data;
                                CMJSONParser parser = new CMJSONParser();
                                ArrayList<CMCatchActionModel> actionList = parser
                                        .parsePersonalButterflyCatchActionList(jo);
                                // Treats a null list and an empty list the same way: no pending
                                // messages.
                                if (actionList != null && actionList.size() > 0)
                                {
                                    // Set on the callback thread right away, while the tip appears
                                    // only when the delayed runnable runs.
                                    hasMsg = true;
                                    // Shows the tip after 500 ms; nothing here hides it again when
                                    // a later response has no actions.
                                    mUIThreadHdl.postDelayed(new Runnable()
                                    {

                                        @Override
                                        public void run()
                                        {
                                            msgTipView.setVisibility(View.VISIBLE);
                                        }
                                    }, 500);
                                }
                                else
                                {
                                    // Clears the flag but leaves msgTipView's visibility
                                    // unchanged.
                                    hasMsg = false;
                                }
                            }
                        }
                    }

                }, prop);
            }
            // Reflects only whether the request was sent, not whether messages exist.
            return shouldContinue;
        }
    }

    /**
     * Holds the logged-in account's details; both requests read only sid and ecode from it.
     */
    class LoginStatusModel
    {
        public long uid;
        public String userName;
        public String userNick;
        public String sid;
        public String ecode;
    }
}
