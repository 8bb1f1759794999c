/*
 * Runs the camera-backed butterfly catching screen: a camera preview sits behind a GL view, the
 * server is asked for butterflies near the user's location, their images are downloaded, and the
 * list is handed to the GL view to render. Each resume checks the stored session; a valid one
 * leads straight to the butterfly request, otherwise an auto-login whose handler repeats the same
 * steps, or a login prompt. Progress runs from the list request (0–25) through image download
 * (about 44–88) to 100 when the images arrive, and only then are the navigation buttons enabled. A
 * catch, started by the GL motion callback or a tap on the aiming box, animates the net, asks the
 * server whether the catch succeeded, stores the prize through the nested data-access helper and
 * opens the matching detail screen, or shows a failure label and restarts the search. Network and
 * downloader callbacks post their view work through mUIThreadHdl, and most of them drop their
 * results once mIsPaused is set.
 */
package com.cyrarex.kaka;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.util.NetWork;
import android.taobao.util.TaoLog;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrarex.kaka.catchme.CMActivityDALHelper;
import com.cyrarex.kaka.catchme.CMButterflyRequest;
import com.cyrarex.kaka.catchme.CMCameraView;
import com.cyrarex.kaka.catchme.CMDALErrCodeStringEnum;
import com.cyrarex.kaka.catchme.CMDASqliteProvider;
import com.cyrarex.kaka.catchme.CMGLSurfaceView;
import com.cyrarex.kaka.catchme.CMImgDownloader;
import com.cyrarex.kaka.catchme.CMJSONParser;
import com.cyrarex.kaka.catchme.CMMsgDASqliteProvider;
import com.cyrarex.kaka.catchme.CMObjectPool;
import com.cyrarex.kaka.catchme.CMSimpleDialog;
import com.cyrarex.kaka.catchme.activity.CMActivityListActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMBonusButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMBusinessButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMCollectionPointsButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMCouponButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMJokeButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMOfflineButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMOrientedCouponButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMPersonalButterflyDetailActivity;
import com.cyrarex.kaka.catchme.flyButterflys.CheckPrivater;
import com.cyrarex.kaka.catchme.flyButterflys.FlyButterProperties;
import com.cyrarex.kaka.catchme.model.CMActivityDetailModel;
import com.cyrarex.kaka.catchme.model.CMActivityModel;
import com.cyrarex.kaka.catchme.model.CMBonusModel;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.model.CMCatchActionModel;
import com.cyrarex.kaka.catchme.model.CMCollectionPointsModel;
import com.cyrarex.kaka.catchme.model.CMJokeModel;
import com.cyrarex.kaka.catchme.model.CMOfflineModel;
import com.cyrarex.kaka.catchme.model.CMOrientedCouponModel;
import com.cyrarex.kaka.catchme.model.CMPersonalInfoModel;
import com.cyrarex.kaka.catchme.model.CMShopCouponModel;
import com.cyrarex.kaka.catchme.museum.CMMuseumActivity;
import com.cyrarex.kaka.catchme.museum.notification.CMMuseumNotificationCenterActivity;
import com.cyrarex.kaka.catchme.views.CMButterflyTypePicker;
import com.cyrarex.kaka.catchme.views.CMLotteryMarqueeView;
import com.cyrarex.kaka.location.LocationInfo;
import com.cyrarex.kaka.location.LocationService;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.login.LoginActivity;
import com.cyrarex.kaka.util.Utils;
import com.taobao.statistic.TBS;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own surface-holder callback for the camera preview, image-downloader listener, GL
 * sight listener, type-picker callback, popup dismiss listener and activity-list listener, so all
 * of those events meet in this one object and share its fields.
 */
public final class FlyActivity extends KakaLoadActivity implements SurfaceHolder.Callback, CMImgDownloader.ImgDownloaderListener, CMGLSurfaceView.ButterInSightListener, CMButterflyTypePicker.CMButterflyTypePickerButtonOnClickCallback, PopupWindow.OnDismissListener, CMActivityDALHelper.ActivityListActivityResponseListener {

    /**
     * Looked up again in every onResume, and its holder either starts the camera directly or
     * registers this activity for surface callbacks.
     */
    SurfaceView mCameraPreview; //PreviewLayer,camera Manager
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume reads it to decide between
	 * starting the camera now and waiting for the surface.
	 */
	boolean bHasSurface=false;
	CMCameraView  mCamView;
    Camera mCamera;
    ImageView mImgAimingBox; //aimingBox
    /**
     * Aiming box rectangle as [left, top, width, height], filled by the one-shot layout listener
     * in onStart and passed to the GL view's prepareRenderer when images arrive.
     */
    int[] mAimingBoxSize;

    CMGLSurfaceView mGLView;	
    

    /**
     * Created lazily by the butterfly-list responses, cleared before each new request, and read by
     * catch handling and image download; adds and clears lock on the list itself because responses
     * arrive off the UI thread.
     */
    ArrayList <CMButterflyModel> mButterflyList;
    ApiRequestMgr mReqMgr;
    /**
     * Created lazily in onResume rather than onCreate and kept for the life of the activity; it
     * holds the local database providers and issues every server request.
     */
    FlyActivityDALHelper mDALHelper;
    /**
     * Null until the first successful login check; after that the same object is refreshed on
     * later resumes instead of being replaced.
     */
    LoginStatusModel mLoginStatusModel;
    
    FrameLayout mCatchBannerLayout; 
    FrameLayout mCatchNetLayout; 
    FrameLayout mBottomBarLayout;
    ImageView mButterflyCatchedPlaceholder;
    LinearLayout mSearchingLayout;
    ProgressBar mSearchingProgressBar;
    FrameLayout mLotteryMarqueeFrame;
    LinearLayout mCatchPromptLayout;
    AnimationDrawable mCatchPromptDrawable;
    TextView mDiscoverButterflyLabel;
    TextView mLotteryCatchUnsuccessLabel;
    Button mActivityButton;
    Button mMuseumButton;
    Button mNavBackButton;
    Button mPersonalButterflyButton;
    private TextView msgNumView;
    private FrameLayout msgNumViewLayout;
    /**
     * Unread message count taken from the launching intent; counts from 1 to 99 are shown as
     * digits, 100 and above as "N", and 0 hides the badge.
     */
    private int msgNum;
    public Button btnChangeBack;
    
    /**
     * Read from the database per user; 1 makes the "new" tip visible next to the picker.
     */
    public int neverFlyPersonal;
    /**
     * Created during construction on the UI thread, so Runnables posted to it from network,
     * downloader or worker threads run on the UI thread.
     */
    final Handler mUIThreadHdl = new Handler();
    
    /**
     * Cleared in onCreate, onStart and onResume and set in onPause; callbacks test it to drop
     * results that arrive after the screen has been paused.
     */
    boolean mIsPaused;
    /**
     * Index into mButterflyList of the butterfly being caught; -1 before a catch, and equal to the
     * list size when the requested id was not found.
     */
    int mCatchedIdx;
    
    /**
     * Guards NetsShouldUp and NetsShouldDown so repeated calls in the same state do not restart
     * the net animation.
     */
    boolean netsIsUp = false;
    /**
     * Also bound to the UI thread at construction; used only to push progress-bar updates from
     * callbacks.
     */
    Handler handler = new Handler();
    /**
     * Progress value shared between callback threads and the UI thread; 5 at the start of a
     * search, up to 25 from the list request, about 44 to 88 during image download, 100 when done
     * or failed.
     */
    private int mProgressStatus = 5;
    Thread progressThread = null; 
    boolean isFliedAway = false;
    /**
     * Counts failed butterfly-list requests the user chose to retry; below 3 a reload dialog is
     * offered, at 3 the no-butterfly dialog is shown and the counter resets.
     */
    private int requestTimes;

    public Button selectButton;
    public CMButterflyTypePicker mButterflyTypePicker;
    public View pickerMaskView;
    private ImageView msgTipView;
    public TextView tipNew;
    
    public int selectedButterflyType; //目标蝴蝶类型
    /**
     * Receives the result of Login.autologin(7, ...); message what == 1 means success.
     */
    Handler mAutoLoginHandler;
    private String mSid, mEcode;
    /**
     * Set when the login screen returns result code 0 so onResume returns before the login check
     * instead of prompting again.
     */
    private boolean isLoginCanceled = false;
    /**
     * Set by the personal action list response when new actions exist; forwarded to the museum
     * screen and then cleared.
     */
    private boolean hasMsg = false;

    private static String mLuckyDrawToken = "";
    //for catch
    
    int mScrWidth, mScrHeight;

    /**
     * Ensures the display metrics fallback for mScrWidth/mScrHeight is read only once; the onStart
     * layout listener later overwrites both with the measured root view size.
     */
    boolean mIsFirstRender;
    
    Object syncCamera = new Object();

    /**
     * Intent extra with the unread message count; removed after reading so a later read of the
     * same intent returns the default 0.
     */
    public static final String msgNumIntentExtraName = "FlyActivityMsgNumIntentExtraName";
    /**
     * Message codes handled by BannerHandler: 1 shows the banner with text, 2 replaces the text, 3
     * hides it.
     */
    public static final int WHAT_SHOW_BANNER = 1;
    public static final int WHAT_UPDATE_MESSAGE = 2;
    public static final int WHAT_DISMISS_MESSAGE = 3;
    private BannerHandler bannerHandler = new BannerHandler();

    /**
     * When this extra is true and the activity id extra is non-zero, butterflies are requested for
     * that one activity instead of by location and type.
     */
    public static final String isActivityBasedIntentExtraName = "FlyActivityIsActivityBasedIntentExtraName";
    public boolean isActivityBased;
    public static final String specialEventActivityIdIntentExtraName = "FlyActivitySpecialEventActivityIdIntentExtraName";
    public long specialEventActivityId;
    /**
     * Set when BannerHandler shows the banner; while true, later image responses skip fetching the
     * activity list.
     */
    public boolean activityNotificationAlreadyBeenShown;
    public Button activityNotificationBanner;
    
    /**
     * Request code paired with result code 1000 in onActivityResult, whose data carries fly
     * properties under "KEY_PRO".
     */
    public static final int PERSONAL_BUTTERFLY_REQUEST_CODE = 8888;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Page_Name = "Page_CatchMe";
        super.onCreate(savedInstanceState);
        TaoLog.Logd("cm_", "fly activity: onCreated");

        mIsPaused = false;
        selectedButterflyType=8; //默认目标蝴蝶类型
        neverFlyPersonal = 1;
        // Keeps the screen on while the camera and GL view run, and the next lines lock the
        // activity to portrait, which matches the 90-degree preview rotation in initCamera.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.activity_fly);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            
        mGLView = (CMGLSurfaceView) findViewById(R.id.glCatchMeGLView);
        if(mGLView!=null){
            TaoLog.Logd("cm_", "fetch gl surface view instance from xml");
            }
        else{
            //fetching gl view from xml failed.
            mGLView=null;
            }
            
        // The aiming box starts disabled; NetsShouldUp enables it while the net is raised and
        // NetsShouldDown disables it again.
        mImgAimingBox = (ImageView) findViewById(R.id.fly_activity_sight_imageview);        
        if (mImgAimingBox != null) {
            mImgAimingBox.setEnabled(false);
        }
        else{
            mImgAimingBox=null; //cannot load aiming box from xml
        }

        // Resets all fetch state so the first onResume starts from an empty list and a new helper.
        mIsFirstRender = true;      
        mButterflyList = null;           
        mReqMgr = null;		
    	mDALHelper = null;
        mLoginStatusModel = null;

        // The shared image downloader must be initialised before onResume issues the first
        // butterfly request, whose response starts image downloads.
        CMImgDownloader.getInstance().initDownloader(getApplicationContext()); //initialize image downloader

        //load ui resource (butterfly catch prompt) from xml
        ImageView catchPromptImageView = (ImageView) findViewById(R.id.fly_activity_sight_catch_prompt);
        mCatchPromptDrawable = (AnimationDrawable) catchPromptImageView.getDrawable();
        mCatchPromptLayout = (LinearLayout) findViewById(R.id.fly_activity_sight_catch_prompt_layout);
        mCatchPromptLayout.setVisibility(View.VISIBLE);
        mBottomBarLayout = (FrameLayout) findViewById(R.id.fly_activity_bottom_bar_layout);
        // Calling stop before start makes the frame animation restart from its first frame even if
        // it was already running.
        if (mCatchPromptDrawable != null) {
            mCatchPromptDrawable.stop();
            mCatchPromptDrawable.start();        
        }

        mCatchBannerLayout= (FrameLayout) findViewById(R.id.fly_activity_catch_banner);
        // Hidden until onImgResponse fades it in with showCatchBanner(true).
        mCatchBannerLayout.setVisibility(View.INVISIBLE);

        mCatchNetLayout = (FrameLayout) findViewById(R.id.fly_activity_catch_net_layout);
        mButterflyCatchedPlaceholder = (ImageView) findViewById(R.id.fly_activity_butterfly_catched_placeholder); 

        mSearchingLayout = (LinearLayout) findViewById(R.id.fly_activity_searching_layout);
        mSearchingProgressBar = (ProgressBar)findViewById(R.id.fly_activity_progress_bar);
        mSearchingProgressBar.setInterpolator(this, android.R.anim.accelerate_decelerate_interpolator);
	    mDiscoverButterflyLabel = (TextView) findViewById(R.id.fly_activity_label_discover_butterfly);
	    if(mDiscoverButterflyLabel != null){
	    	mDiscoverButterflyLabel.setVisibility(View.GONE);
	    }
        mLotteryMarqueeFrame = (FrameLayout) findViewById(R.id.fly_activity_lottery_marquee_layout);
        // The marquee view is added in code and stays hidden until a catch starts in luckydraw.
        CMLotteryMarqueeView marqueeView = new CMLotteryMarqueeView(this, null);
        mLotteryMarqueeFrame.addView(marqueeView); 
        mLotteryMarqueeFrame.setVisibility(View.GONE);
        
        mActivityButton = (Button) findViewById(R.id.fly_activity_btn_message_list);
        mMuseumButton = (Button) findViewById(R.id.fly_activity_btn_museum);
        mNavBackButton = (Button) findViewById(R.id.fly_activity_btn_back);
        mPersonalButterflyButton = (Button) findViewById(R.id.fly_activity_btn_personal_butterfly);
        msgTipView = (ImageView) findViewById(R.id.fly_activiy_icon_message_notification_tip);
        
        // Navigation buttons stay disabled until butterflies are rendered in onImgResponse or the
        // no-butterfly dialog is dismissed, so the user cannot leave mid-request through them.
        mActivityButton.setEnabled(false);
        mMuseumButton.setEnabled(false);
        mNavBackButton.setEnabled(false);
        mPersonalButterflyButton.setEnabled(false);
        
        msgTipView.setVisibility(View.GONE);

        msgNumView = (TextView) findViewById(R.id.fly_activity_icon_msg_num);
        msgNumViewLayout = (FrameLayout) findViewById(R.id.fly_activity_icon_msg_num_layout);

        // Example: an extra of 42 shows "42", 150 shows "N", and a missing extra gives 0, which
        // hides the badge.
        msgNum = getIntent().getIntExtra(msgNumIntentExtraName, 0);
        getIntent().removeExtra(msgNumIntentExtraName);
        if (msgNum > 0) {
            if (msgNum < 100) {
                msgNumView.setText(String.valueOf(msgNum));
            } else {
                msgNumView.setText("N");
            }
            msgNumViewLayout.setVisibility(View.VISIBLE);
        } else {
            msgNumView.setText("");
            msgNumViewLayout.setVisibility(View.GONE);
        }

        selectButton = (Button) findViewById(R.id.fly_activity_btn_picker);
        selectButton.setText(R.string.str_catchme_fly_activity_btn_picker);
        // The picker reports choices through the two CMButterflyTypePicker callbacks and its
        // dismissal through onDismiss, both of which hide the mask.
        mButterflyTypePicker = new CMButterflyTypePicker(this);
        mButterflyTypePicker.setOnDismissListener(this);
        pickerMaskView = findViewById(R.id.fly_activity_mask);      
        pickerMaskView.setVisibility(View.INVISIBLE);
        // Tapping the dimming mask closes the picker sheet as well as the mask itself.
        pickerMaskView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    mButterflyTypePicker.dismissSheet();
                    dismissMask();
                }
        
            });

        tipNew = (TextView) findViewById(R.id.fly_activity_icon_new);
        tipNew.setVisibility(View.GONE);      
        
        // Tapping the activity notification banner opens the activity list; buttons are disabled
        // first so the user cannot open a second screen before this one pauses.
        activityNotificationBanner = (Button) findViewById(R.id.fly_activity_activity_notification_banner);
        activityNotificationBanner.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                disableButtons();
                Intent i = new Intent(FlyActivity.this, CMActivityListActivity.class);
                startActivity(i);
            }
        });
        activityNotificationAlreadyBeenShown = false;
        mLotteryCatchUnsuccessLabel = (TextView) findViewById(R.id.fly_activity_label_catch_unsuccess);
        mLotteryCatchUnsuccessLabel.setVisibility(View.GONE);        
        // Both activity extras are removed after reading so they apply only to this launch of the
        // intent.
        isActivityBased = getIntent().getBooleanExtra(isActivityBasedIntentExtraName, false);
        getIntent().removeExtra(isActivityBasedIntentExtraName);
        specialEventActivityId = getIntent().getLongExtra(specialEventActivityIdIntentExtraName, 0);
        getIntent().removeExtra(specialEventActivityIdIntentExtraName);
        TaoLog.Logd("cm_fly", "special activityId: " + String.valueOf(specialEventActivityId));
        
        btnChangeBack = (Button) findViewById(R.id.fly_activity_btn_change_back);
        btnChangeBack.setVisibility(View.GONE);
        btnChangeBack.setEnabled(false);
        //autologin
        mAutoLoginHandler = new Handler(){
            public void handleMessage(Message msg) {
                TaoLog.Logd("cm_fly", "autologin handler");
                if(msg.what == 1){ //success
                    mSid = Login.getInstance(FlyActivity.this).getSid();
                    mEcode = Login.getInstance(FlyActivity.this).getEcode();
                    TaoLog.Logd("cm_fly", "autologin success");
                    // A first login creates the model and writes the account to the database; a
                    // later one only refreshes fields on the existing model.
                    if (mLoginStatusModel == null) {
                        mLoginStatusModel = new LoginStatusModel();
                        mLoginStatusModel.uid = Long.valueOf(Login.getInstance(FlyActivity.this).getUserId());
                        mLoginStatusModel.sid = mSid;
                        mLoginStatusModel.ecode = mEcode;
                        mLoginStatusModel.userName = Login.getInstance(FlyActivity.this).getUserName();
                		mLoginStatusModel.userNick = Login.getInstance(FlyActivity.this).getNick();
                        TaoLog.Logd("cm_", "login status username: " + mLoginStatusModel.userName);
                        TaoLog.Logd("cm_", "login status uid: " + String.valueOf(mLoginStatusModel.uid));
                        mDALHelper.addAccount();
                        mDALHelper.resetPersonalButterflyActivity(); //reset activity id
                     } else {
                        TaoLog.Logd("cm_", "already login username: " + mLoginStatusModel.userName);
                        mLoginStatusModel.uid = Long.valueOf(Login.getInstance(FlyActivity.this).getUserId());
                        mLoginStatusModel.sid = mSid;
                        mLoginStatusModel.ecode = mEcode;
                        mLoginStatusModel.userName = Login.getInstance(FlyActivity.this).getUserName();
                		mLoginStatusModel.userNick = Login.getInstance(FlyActivity.this).getNick();
                        TaoLog.Logd("cm_", "login status username: " + mLoginStatusModel.userName);
                        TaoLog.Logd("cm_", "login status uid: " + String.valueOf(mLoginStatusModel.uid));
                        mDALHelper.resetPersonalButterflyActivity(); //reset activity id
                    }
    
                    // A zero uid skips the per-user steps: the message database, the stored
                    // butterfly type and the never-flown flag.
                    if (mLoginStatusModel != null && mLoginStatusModel.uid != 0) {
                        mDALHelper.createMsgDB(mLoginStatusModel.uid);
                        selectedButterflyType = mDALHelper.mSqlProvider.getSelectedButterflyType(mLoginStatusModel.uid);
                        // A stored type of 0 means none was saved, so the default 8 is used; 7 and
                        // 8 each set their own picker label.
                        if (selectedButterflyType == 0) {
            				selectedButterflyType=8;
            				}
        				switch (selectedButterflyType) {
        					case 7:
        						selectButton.setText(R.string.str_catchme_fly_activity_btn_picker_personal);
        						break;
        					case 8:
        						selectButton.setText(R.string.str_catchme_fly_activity_btn_picker_others);
        						break;
        				}
                        neverFlyPersonal = mDALHelper.mSqlProvider.getNeverPersonalFlyStatus(mLoginStatusModel.uid);
                        if(neverFlyPersonal == 1){
            				tipNew.setVisibility(View.VISIBLE);
            			}else{
            				tipNew.setVisibility(View.GONE);
            			}           
                    }
    
                    // Display metrics give the screen size before the onStart layout listener has
                    // measured the root view; the measured values replace these later.
                    if (mIsFirstRender) {
                        mIsFirstRender = false;                
                        DisplayMetrics dm = new DisplayMetrics(); 
                        getWindowManager().getDefaultDisplay().getMetrics(dm); 
                        mScrWidth = dm.widthPixels;
                        mScrHeight = dm.heightPixels;
                    }                
    
                    // Clears cached butterflies under the list lock, because a response thread may
                    // still be adding to the same list.
                    if (mButterflyList != null) { //cache
                        synchronized(mButterflyList) {
                            mButterflyList.clear();
                        }
                    }

                    mCatchedIdx = -1;
                    LocationInfo locationInfo = getCurrentLocation();
                    // Activity mode needs both the flag and a non-zero id; without a location fix,
                    // 0,0 is sent as the coordinates.
                    if (isActivityBased && specialEventActivityId != 0) {
                        if (locationInfo == null) {
                            TaoLog.Logd("cm_fly_loc", "Location Info Failed");
                            mDALHelper.request3dButterfliesByActivityId2(0.0, 0.0, selectedButterflyType, specialEventActivityId);
                        } else {
                            TaoLog.Logd("cm_fly_loc", "lat: " + String.valueOf(locationInfo.getLatitude()) + ", lng: " + String.valueOf(locationInfo.getLongitude()));
                            mDALHelper.request3dButterfliesByActivityId2(locationInfo.getLongitude(), locationInfo.getLatitude(), selectedButterflyType, specialEventActivityId);
                        }
                    } else {
                        if (locationInfo == null) {
                            TaoLog.Logd("cm_fly_loc", "Location Info Failed");
                            mDALHelper.request3dButterflies2(0.0, 0.0, selectedButterflyType);
                        } else {
                            TaoLog.Logd("cm_fly_loc", "lat: " + String.valueOf(locationInfo.getLatitude()) + ", lng: " + String.valueOf(locationInfo.getLongitude()));
                            mDALHelper.request3dButterflies2(locationInfo.getLongitude(), locationInfo.getLatitude(), selectedButterflyType);
                        }
                    }

                    // The GL view is resumed before the list arrives; the model is injected later
                    // in onImgResponse.
                    mGLView.onResume();        
                    // The request time stored for this account is sent so the server reports
                    // personal butterfly actions since then; a null model gives a null time.
                    mDALHelper.requestPersonalButterflyActionsList(mDALHelper.getLastPersonalButterflyActionRequestTime());
                } else {
                    TaoLog.Logd("cm_fly", "autologin failed");
                    // Delays the login prompt by 2 seconds after a failed auto-login.
                    mUIThreadHdl.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startLoginActivity();
                            
                        }}, 2000);
                }
            }
        };
        
    }


    /**
     * Request code 1 is the login screen: result 0 means the user backed out, so the screen closes
     * and onResume is told not to prompt again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1 == requestCode) { 
            if(resultCode == 0){
                //用户取消登录，关闭页面
                TaoLog.Logd("pp_fly", "login result == 0");
                isLoginCanceled = true;
                finish();
            }
            else{
                isLoginCanceled = false;
            }
        }
        // Result 1000 from the personal butterfly screen carries the fly properties, whose
        // butterfly total is shown in a toast.
        if(PERSONAL_BUTTERFLY_REQUEST_CODE == requestCode && resultCode == 1000){
        	FlyButterProperties.Properties properties = (FlyButterProperties.Properties) data.getSerializableExtra("KEY_PRO");
        	showFlySuccessDialog(properties);
        }
        
    }

    public void showFlySuccessDialog(FlyButterProperties.Properties properties) {


        Utils.makeToast(getMessage(properties));
	}

    /**
     * Fills the localized fly-success format string with properties.butterflyTotal.
     */
    public String getMessage(FlyButterProperties.Properties properties) {
		String msg = getString(R.string.fly_fly_success);
		return String.format(msg, properties.butterflyTotal);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mIsPaused = false;
		TaoLog.Logd("cm_", "fly activity: onStart");
		
		// A global layout listener on the decor view runs once after layout, when measured sizes
		// exist, then removes itself; it is added again on every onStart.
		final View rootView = getWindow().getDecorView();
		final ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
	    if (viewTreeObserver.isAlive()) {
	        viewTreeObserver.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rootView.getViewTreeObserver().                                       
                                            removeGlobalOnLayoutListener(this);                                                          
                        // Overwrites the screen size from onCreate/onResume with the measured root
                        // view size, which the net and placeholder animations use.
                        mScrHeight = rootView.getMeasuredHeight();
                        mScrWidth = rootView.getMeasuredWidth();
                        TaoLog.Logd("cm_fly", "view height: " + String.valueOf(rootView.getMeasuredHeight()));
                        
                        // A top margin of height - 1 places the net just below the visible area
                        // until a catch animation raises it.
                        FrameLayout.LayoutParams newParamsNet = (FrameLayout.LayoutParams)mCatchNetLayout.getLayoutParams();
                        newParamsNet.setMargins(0,  
                                rootView.getMeasuredHeight() - 1, 0, 0);
                        mCatchNetLayout.setBackgroundResource(R.drawable.cm_nets);
                        TaoLog.Logd("cm_fly", "net height: " + String.valueOf(mCatchNetLayout.getMeasuredHeight()));
                        FrameLayout.LayoutParams newParamsButterflyCatchedPlaceholder = (FrameLayout.LayoutParams)mButterflyCatchedPlaceholder.getLayoutParams();
                        newParamsButterflyCatchedPlaceholder.setMargins(0, 0, 0, 
                                rootView.getMeasuredHeight());
                        
                        // Allocated even when the aiming box is missing, in which case the
                        // rectangle stays all zeros.
                        mAimingBoxSize = new int[4];
                        if (mImgAimingBox != null) {
                        	mAimingBoxSize[0] = mImgAimingBox.getLeft();
                        	mAimingBoxSize[1] = mImgAimingBox.getTop();
                        	mAimingBoxSize[2] = mImgAimingBox.getMeasuredWidth();
                        	mAimingBoxSize[3] = mImgAimingBox.getMeasuredHeight();
                        } 
                           
                    }
                });  
	    }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		TaoLog.Logd("cm_", "fly activity: onStop");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TaoLog.Logd("cm_", "fly activity: onPause");
		// Set first so callbacks that fire while the rest of this method runs already see the
		// paused state.
		mIsPaused = true;
		
		// Stops the shared camera preview and closes the driver; initCamera reopens it on the next
		// resume.
		if(CaptureFragment.mCm != null) {
			CaptureFragment.mCm.stopPreview();
			CaptureFragment.mCm.closeDriver();
		}
		
		mCatchPromptLayout.setVisibility(View.GONE);
		if(mCatchPromptDrawable != null) {
			mCatchPromptDrawable.stop();
		}
		
		// Closes the database provider's current connection while paused.
		if(mDALHelper != null) {
			mDALHelper.closeDb();
		}
		
		if(mGLView != null) {
			mGLView.onPause();
			
			// Resets the net's top margin to just below the screen, as in the onStart layout
			// listener.
			FrameLayout.LayoutParams newParams = (FrameLayout.LayoutParams)mCatchNetLayout.getLayoutParams();
			newParams.setMargins(0,  
					mScrHeight - 1, 0, 0);
			
		}
		
		// Drops pending image downloads so onImgResponse is not reached for a search that is being
		// abandoned.
		CMImgDownloader.getInstance().flushDownloader(true);
		
		// A fresh resume gets three reload offers again.
		requestTimes = 0;
		
		TaoLog.Logd("cm_fly", "onPause >>>>> mScrWidth: " + String.valueOf(mScrWidth) + 
				", mScrHeight: " + String.valueOf(mScrHeight));
		
		resetNetsAndPlaceholder();
		
		showCatchBanner(false);
		
		mProgressStatus = 100;
		mSearchingProgressBar.setProgress(mProgressStatus);
		
		activityNotificationBanner.clearAnimation();
		
		// Removes the auto-login listener registered with id 7 in onResume and in the
		// session-error branches.
		Login.getInstance(this).deleteLoadedListener(7);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		TaoLog.Logd("cm_", "flyActivity::onResume thread id: " + String.valueOf(Thread.currentThread().getId()));
		
		String rawString = "sdfsdfsdfsdfsdf'sdfsdfsdfsdf";
		String escapedString = rawString.replaceAll("\\'", "\\\\'");
		
		TaoLog.Logd("cm_pp", ">>>>>>>> escape string: " + escapedString);
		
		mIsPaused = false;
		
		// Each resume starts with a fresh retry budget for the butterfly-list request.
		requestTimes = 0;
		
		//////////////////////////////////////////////////
		// camera init snippet
		//////////////////////////////////////////////////
		TaoLog.Logd("cm_", "onResume: camera snippet");
		mCameraPreview = (SurfaceView)findViewById(R.id.fly_camera_preview); 
		SurfaceHolder surfaceHolder = mCameraPreview.getHolder();
		// If the surface already exists the camera starts now; otherwise surfaceCreated starts it
		// once the surface is ready.
		if(bHasSurface) {
			TaoLog.Logd("cm_", "onResume: hasSurface");
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			// Push-buffer surfaces are needed for camera preview on older Android versions.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		/////////////////////////////////////////////////
		// animation snippet
		/////////////////////////////////////////////////
		TaoLog.Logd("cm_", "onResume: aniamtion snippet");
		
		mCatchPromptLayout.setVisibility(View.VISIBLE);
		
		if(mCatchPromptDrawable != null) {
			mCatchPromptDrawable.stop();
				mCatchPromptDrawable.start();
		}
		
		// Restores the searching state: progress 5, prompt animation running, buttons disabled,
		// catch labels hidden and net and placeholder visible.
		mProgressStatus = 5;
		mSearchingProgressBar.setProgress(mProgressStatus);
		
		mSearchingLayout.setVisibility(View.VISIBLE);
		mActivityButton.setEnabled(false);
		mMuseumButton.setEnabled(false);

		mNavBackButton.setEnabled(false);
		mPersonalButterflyButton.setEnabled(false);
		
		btnChangeBack.setEnabled(false);
		
		if(mDiscoverButterflyLabel != null) {
			mDiscoverButterflyLabel.setVisibility(View.GONE);
		}
		mLotteryMarqueeFrame.setVisibility(View.GONE);
		mLotteryCatchUnsuccessLabel.setVisibility(View.GONE);
		mImgAimingBox.setVisibility(View.VISIBLE);
		mCatchNetLayout.setVisibility(View.VISIBLE);
		mButterflyCatchedPlaceholder.setVisibility(View.VISIBLE);
		
		// In activity mode the type picker is replaced by the button that leaves activity mode.
		if (isActivityBased && specialEventActivityId != 0) {
        	selectButton.setVisibility(View.GONE);
        	btnChangeBack.setVisibility(View.VISIBLE);
        } else {
        	selectButton.setVisibility(View.VISIBLE);
        	btnChangeBack.setVisibility(View.GONE);
        }
		
		// Created here because its constructor needs the application context; it is reused on
		// later resumes.
		if(mDALHelper == null) {
			TaoLog.Logd("cm_", "create new fly activity dal helper instance");
			mDALHelper = new FlyActivityDALHelper();
		}
		
		// Without a network the search stops here: a dialog is shown, progress jumps to 100 and
		// the prompt is hidden, and no login or request happens.
		if(!NetWork.isNetworkAvailable(this)) {
			CMSimpleDialog.showAlertDialogWithMessageInContext(this, 
					getResources().getString(R.string.cm_label_no_network));
			mProgressStatus = 100;
			mSearchingProgressBar.setProgress(mProgressStatus);
			if(mCatchPromptDrawable != null) {
				mCatchPromptDrawable.stop();
			}
			mCatchPromptLayout.setVisibility(View.GONE);
		} else {
		
			//////////////////////////////////////////////////
			// login snippet
			//////////////////////////////////////////////////
			TaoLog.Logd("cm_", "onResume: login snippet");
			
			mSid = Login.getInstance(this).getSid();
			mEcode = Login.getInstance(this).getEcode();
			
			// After the user cancelled login the activity is finishing, so nothing more is
			// started.
			if (isLoginCanceled) {
				
					return;
				
			}
			// A null or empty sid or ecode means there is no stored session, so the login prompt
			// is shown instead of fetching.
			if(mSid == null | mEcode == null
				|| (mSid != null && mSid.length() < 1)
				|| (mEcode != null && mEcode.length() < 1) ) {
			
				TaoLog.Logd("cm_fly", "sid null. Should Login >>>>>> ");
		
				this.startLoginActivity();
				
			} else {
			
				// Reads the session again; if it is still complete the fetch proceeds here,
				// otherwise the stored sid and ecode are cleared and auto-login runs, finishing in
				// mAutoLoginHandler.
				mSid = Login.getInstance(this).getSid();
				mEcode = Login.getInstance(this).getEcode();
				if(mSid != null && mSid.length() > 0 
						&& mEcode != null && mEcode.length() > 0) {
				
					TaoLog.Logd("cm_fly", "autologin success");
					
					// First login in this activity: builds the model from Login and stores the
					// account in a background thread, which may replace uid with the value the
					// database returns.
					if(mLoginStatusModel == null) {
						mLoginStatusModel = new LoginStatusModel();
						mLoginStatusModel.uid = Long.valueOf(Login.getInstance(this).getUserId());
						mLoginStatusModel.sid = mSid;
						mLoginStatusModel.ecode = mEcode;
						mLoginStatusModel.userName = Login.getInstance(this).getUserName();
						mLoginStatusModel.userNick = Login.getInstance(this).getNick();
						TaoLog.Logd("cm_", "login status username: " + mLoginStatusModel.userName);
						TaoLog.Logd("cm_", "login status uid: " + String.valueOf(mLoginStatusModel.uid));
						mDALHelper.addAccount();
						mDALHelper.resetPersonalButterflyActivity();
					} else {
						TaoLog.Logd("cm_", "already login username: " + mLoginStatusModel.userName);
						mLoginStatusModel.uid = Long.valueOf(Login.getInstance(this).getUserId());
						mLoginStatusModel.sid = mSid;
						mLoginStatusModel.ecode = mEcode;
						mLoginStatusModel.userName = Login.getInstance(this).getUserName();
						mLoginStatusModel.userNick = Login.getInstance(this).getNick();
						TaoLog.Logd("cm_", "login status username: " + mLoginStatusModel.userName);
						TaoLog.Logd("cm_", "login status uid: " + String.valueOf(mLoginStatusModel.uid));
						mDALHelper.resetPersonalButterflyActivity();
					}
					
					// Per-user setup only runs with a non-zero uid; it opens the message database
					// and restores the saved picker choice and the never-flown flag.
					if (mLoginStatusModel != null && mLoginStatusModel.uid != 0) {
						mDALHelper.createMsgDB(mLoginStatusModel.uid);
						selectedButterflyType = mDALHelper.mSqlProvider.getSelectedButterflyType(mLoginStatusModel.uid);
						// A stored type of 0 means no choice was saved, so the default type 8 is
						// used.
						if (selectedButterflyType == 0) {
							selectedButterflyType = 8;
						}
						switch (selectedButterflyType) {
						case 7:
							selectButton.setText(R.string.str_catchme_fly_activity_btn_picker_personal);
							break;
						case 8:
							selectButton.setText(R.string.str_catchme_fly_activity_btn_picker_others);
							break;
						default:
							break;
						}
                        neverFlyPersonal = mDALHelper.mSqlProvider
                                .getNeverPersonalFlyStatus(mLoginStatusModel.uid);
						
						if (neverFlyPersonal == 1) {
							tipNew.setVisibility(View.VISIBLE);
						} else {
                            tipNew.setVisibility(View.GONE);
                        }
                        

					}
					
				  // Display metrics are read once as a fallback screen size; the onStart layout
				  // listener replaces them with the measured root size.
				  if(mIsFirstRender) {
					mIsFirstRender = false;
					
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					mScrWidth = dm.widthPixels;
					mScrHeight = dm.heightPixels;
				}
				
				// Any butterflies from the last search are cleared before the next request so the
				// new response does not append to stale entries.
				if(mButterflyList != null) {
					synchronized (mButterflyList) {
						mButterflyList.clear();
					}
				}
				
				mCatchedIdx = -1;
				LocationInfo info = getCurrentLocation();
	    		// Longitude is passed first to both request methods; 0,0 is used when no location
	    		// fix is available.
	    		if (isActivityBased && specialEventActivityId != 0) {
	    			TaoLog.Logd("cm_fly", "activity based");
		    		if(info == null) {
		    			TaoLog.Logd("cm_fly_loc", "Location Info Failed");
		    			mDALHelper.request3dButterfliesByActivityId2(0, 
		    					0,
		    					selectedButterflyType,
		    					specialEventActivityId);
		    		}
		    		else {
		    			TaoLog.Logd("cm_fly_loc", "lat: " + String.valueOf(info.getLatitude()) 
		    					+ ", lng: " + String.valueOf(info.getLongitude()));
		    			mDALHelper.request3dButterfliesByActivityId2(info.getLongitude(),
		    					info.getLatitude(),
		    					selectedButterflyType,
		    					specialEventActivityId);
		    		}
	    		} else {
	    			TaoLog.Logd("cm_fly", "not activity based: " + String.valueOf(isActivityBased) + ", aid: " + String.valueOf(specialEventActivityId));
	    			 if(info == null) {
	 	    			TaoLog.Logd("cm_fly_loc", "Location Info Failed");
	 		    		mDALHelper.request3dButterflies2(0, 0,
	 		    				selectedButterflyType);
	 		    	} else {
	 		    		TaoLog.Logd("cm_fly_loc", "lat: " + String.valueOf(info.getLatitude()) 
		    					+ ", lng: " + String.valueOf(info.getLongitude()));
	 		    		mDALHelper.request3dButterflies2(info.getLongitude(),
	 		    				info.getLatitude(),
	 		    				selectedButterflyType);
	 		    	}
	    		}
		    	
		    	// Resumes GL rendering; butterflies appear only after their images download and
		    	// onImgResponse injects the list.
		    	mGLView.onResume();
		    	mDALHelper.requestPersonalButterflyActionsList(mDALHelper.getLastPersonalButterflyActionRequestTime());
		    	
				} else {
					cleanLoginInfoForAutoLogin();
					Login.getInstance(this).autologin(7, mAutoLoginHandler);
				}
				// The activity banner is hidden on each resume; it can reappear when onImgResponse
				// triggers a new activity list request.
				if(activityNotificationBanner != null) {
					activityNotificationBanner.setVisibility(View.INVISIBLE);
				}
			}	
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		TaoLog.Logd("cm_", "fly activity::onDestroy thread id: " + String.valueOf(Thread.currentThread().getId()));
		
		// Resets the flag so the banner may appear again for a new instance of this screen.
		activityNotificationAlreadyBeenShown = false;
	}
	
	/**
	 * Starts the shared camera preview on the given surface: opens the driver when no camera is
	 * open yet, otherwise rebinds the existing camera to this holder. Returns early if no camera
	 * manager exists or binding throws an IOException; a failure to start the preview only shows a
	 * toast.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
        try { 
            if(CaptureFragment.mCm == null) {
                return; 
            }
            if(CaptureFragment.mCm.getCamera() == null) {
                CaptureFragment.mCm.openDriver(surfaceHolder);
            } else {
                CaptureFragment.mCm.setPreviewDisplay(surfaceHolder); 
            }
            // Rotates the preview 90 degrees to match the portrait lock set in onCreate.
            CaptureFragment.mCm.setDisplayOrientation(90);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        } 
        try {  
            CaptureFragment.mCm.startPreview();
        } catch (Exception e) {
            Utils.makeToast(R.string.camera_start_failed);
        } 
    }

    /**
     * Shows the type picker sheet over the root layout and dims the screen with the mask view.
     */
    public void ButtonPickerOnClick(View view) {
    	mButterflyTypePicker.showPicker(R.id.fly_activity_root);
    	showMask();
    }
    
    /**
     * Asks for confirmation before leaving activity mode; cancel only dismisses the dialog.
     */
    public void ButtonChangeBackOnClick(View view) {
    	final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setTitle(R.string.str_catchme_fly_activity_cancel_activity_based_butterfly_confirm);
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TBS.Page.buttonClicked("page_hudie_main_qiehuan");
				// Clearing both the flag and the id makes restartCatchMe and later resumes use the
				// location and type request instead of the activity request.
				isActivityBased = false;
				specialEventActivityId = 0;
				
				disableButtons();
				
				// Hides the GL view while the new search runs; onImgResponse shows it again once
				// images arrive.
				mGLView.onPause();
				mGLView.setVisibility(View.INVISIBLE);
				selectButton.setVisibility(View.VISIBLE);
				btnChangeBack.setVisibility(View.GONE);
				
				resetNetsAndPlaceholder();
				
				restartCatchMe();
			}
		});
		alert.show();
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		TaoLog.Logd("cm_", "cam surface changed...");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		TaoLog.Logd("cm_", "cam surface created...");
		// Only the first creation starts the camera; bHasSurface stays set until surfaceDestroyed.
		if(!bHasSurface) {
			bHasSurface = true;
			initCamera(holder);
		}
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		TaoLog.Logd("cm_", "cam surface destroyed...");
		bHasSurface = false;
	}	

	/**
	 * Called by the image downloader once the butterfly images are ready; the UI work is posted
	 * through mUIThreadHdl because this may run on another thread.
	 */
	@Override
	public void onImgResponse(int statusCode) {
		TaoLog.Logd("cm_", "fly activity: img ok thread id: " + String.valueOf(Thread.currentThread().getId()));
		// Drops a response that arrives after onPause so a paused screen does not start rendering.
		if (mIsPaused) {
			return;
		}

		mUIThreadHdl.post(new Runnable() {
			@Override
			public void run() {
				TaoLog.Logd("cm_", "start to render gl surface in thread id: " + String.valueOf(Thread.currentThread().getId()) + " (ui thread)");
				mGLView.callback = FlyActivity.this;
				// Hands the current list and the aiming box rectangle to the GL view; only if
				// prepareRenderer returns true is the GL view made visible.
				mGLView.injectGLModel(mButterflyList);
				if (mGLView.prepareRenderer(mAimingBoxSize)) {
					mGLView.mIsAlreadyPaused = false;
					
					if (mCatchPromptDrawable != null) {
						mCatchPromptDrawable.stop();
					}
					mCatchPromptLayout.setVisibility(View.GONE);

					if (mGLView.getVisibility() == View.INVISIBLE) {
						mGLView.setVisibility(View.VISIBLE);
					}
				}
				
				// The searching state ends whether or not the renderer was prepared: progress goes
				// to 100, the buttons are enabled and the catch banner fades in.
				if (mCatchPromptDrawable != null) {
					mCatchPromptDrawable.stop();
				}
				mCatchPromptLayout.setVisibility(View.GONE);

				mProgressStatus = 100;
				mSearchingProgressBar.setProgress(mProgressStatus);

				mSearchingLayout.setVisibility(View.GONE);
				mDiscoverButterflyLabel.setVisibility(View.VISIBLE);

				mActivityButton.setEnabled(true);
				mMuseumButton.setEnabled(true);
				mNavBackButton.setEnabled(true);	
				mPersonalButterflyButton.setEnabled(true);	
				btnChangeBack.setEnabled(true);	

				showCatchBanner(true);
			}
		});

		// 判断是否需要显示活动提示
		if (!activityNotificationAlreadyBeenShown && selectedButterflyType == 7 && !isActivityBased) {
			TaoLog.Logd("cm_fly", "should check activity list");

			final CMActivityDALHelper activityDALHelper = new CMActivityDALHelper(this); 

			// The location lookup and list request run on a named background thread; results
			// arrive in onActivityListActivityResponse, which queues banner messages.
			new Thread(new Runnable() {
				@Override
				public void run() {
					LocationInfo locationInfo = getCurrentLocation();
					if (locationInfo != null) {
						// Asks for items starting at 0 with a count of 100000, using the current
						// location or 0,0 without a fix.
						activityDALHelper.requestActivityList(locationInfo.getLatitude(), locationInfo.getLongitude(), 0, 100000, FlyActivity.this);
					} else {
						activityDALHelper.requestActivityList(0.0, 0.0, 0, 100000, FlyActivity.this);
					}
				}
			}, "cm_checkactivitylist").start();
		}

	}

	@Override
	public void onImgProgress(String uri, int progress, int total) {
		// Maps image download progress onto roughly 44–88: half of the download percent plus 50,
		// scaled by 8/9; for example progress 0 of 4 gives 44, 2 of 4 gives 66 and 4 of 4 gives
		// 88.
		mProgressStatus = (int)((100.0f*progress/total/2.0f+50.0f)*8.0f/9.0f);
		
		//Send this task to a handler and proceed it in parent thread
		handler.post(new Runnable() {
            public void run() {
                mSearchingProgressBar.setProgress(mProgressStatus);
            }
        });
		TaoLog.Logd("cm_fly", "progress: " + String.valueOf(progress) + ", total: " + String.valueOf(total) + ", mProgressStatus: " + String.valueOf(mProgressStatus));
	}

	public void buttonBackOnClick(View v) {
		this.finish();
	}
	/**
	 * Opens the notification center and hides the unread message count.
	 */
	public void messageListOnClick(View v) {
		TaoLog.Logd("cm_", "activity btn tapped...");
		disableButtons();
		Intent activityListActivityIntent = new Intent(getApplicationContext(), 
				CMMuseumNotificationCenterActivity.class);
		startActivity(activityListActivityIntent);
		msgNumViewLayout.setVisibility(View.GONE);
	}

	/**
	 * Opens the personal butterfly flow: marks the user as having flown a personal butterfly in a
	 * background thread, then shows a progress dialog while CheckPrivater runs.
	 */
	public void personalButterflyButtonOnClick(View v) {
		TaoLog.Logd("cm_", "personal butterfly btn tapped...");
		disableButtons();
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(mLoginStatusModel != null) {
					long uid = mLoginStatusModel.uid;
					if(uid != 0) 
						mDALHelper.mSqlProvider.updateNeverPersonalFlyStatus(uid);
				}
			}
		}).start();

		showProgressDialog();
		CheckPrivater checkPrivater = new CheckPrivater();
		checkPrivater.checkPrivate(this, new CheckPrivater.CompleteListener() {	
			@Override
			public void onComplete(int flysCount) {
				enableButtons();
				dismissProgressDialog();
				// Any count other than 1 reported by CheckPrivater shows the no-more-butterflies
				// dialog.
				if(flysCount != 1)
					showNoMoreFlysDialog();
			}
		});
	}
	
	public void showNoMoreFlysDialog() {
		CMSimpleDialog.showAlertDialogWithMessageInContextNotFinish(this, getString(R.string.fly_nomore_flys));
	}

	public void museumButtonOnClick(View v) {
		TaoLog.Logd("cm_", "museum btn tapped...");
		disableButtons();
		Intent museumActivityIntent = new Intent(this, CMMuseumActivity.class );
		// Passes the pending personal-action flag to the museum and then clears it and its tip, so
		// the same actions are flagged only once.
		if (hasMsg) {
			museumActivityIntent.putExtra("kHasPersoanlButterflyMsg", true);
		} else {
			museumActivityIntent.putExtra("kHasPersoanlButterflyMsg", false);
		}
		
		hasMsg = false;
		msgTipView.setVisibility(View.GONE);
		startActivity(museumActivityIntent);
	}

	/* Disable the navigation buttons */
	public void disableButtons() {
		mPersonalButterflyButton.setEnabled(false);
		mMuseumButton.setEnabled(false);
		mActivityButton.setEnabled(false);
		mNavBackButton.setEnabled(false);
		btnChangeBack.setEnabled(false);
	}

	public void enableButtons() {
		mPersonalButterflyButton.setEnabled(true);
		mMuseumButton.setEnabled(true);
		mActivityButton.setEnabled(true);
		mNavBackButton.setEnabled(true);
		btnChangeBack.setEnabled(true);
	}

	/**
	 * Called by the GL view when it detects a catch motion; a negative bid is ignored, and a
	 * non-negative one starts the catch on the UI thread.
	 */
	@Override
	public void onCaptureMotionDetected(final long bid) {
		if (bid >= 0) {
			TaoLog.Logd("cm_", "call butterfly catched from thread id: " + String.valueOf(Thread.currentThread().getId()));
			mUIThreadHdl.post(new Runnable() {
				@Override
				public void run() {
					luckydraw(bid);						
				}
			});
		}			
	}
 
	/**
	 * Tapping the aiming box catches the butterfly reported by mCurCatchableIdx, but only when
	 * that value is 0 or more.
	 */
	public  void btnAimingBox_OnClick(View v) {
		if (mGLView.mCurCatchableIdx >= 0) {
			luckydraw();
		}			
	}

	/**
	 * Passes mCurCatchableIdx on as the butterfly id to the catch routine.
	 */
	private void luckydraw() {
		final long bid = mGLView.mCurCatchableIdx;				
		luckydraw(bid);
	}

	/**
	 * Starts a catch for butterfly bid: pauses and hides the GL view, disables all buttons, finds
	 * the butterfly's list position, animates the net and placeholder, then asks the server
	 * through requestCatchButterfly. The server reply later opens a detail screen or shows the
	 * failure label.
	 */
	private void luckydraw(final long bid) {
		TBS.Page.buttonClicked("Action_Catch");
		mImgAimingBox.setEnabled(false);
		mGLView.onPause();
		mGLView.setVisibility(View.INVISIBLE);
		mActivityButton.setEnabled(false);
		mMuseumButton.setEnabled(false);
		mNavBackButton.setEnabled(false);
		mPersonalButterflyButton.setEnabled(false);
		btnChangeBack.setEnabled(false);
		// snatch animation start
		mCatchedIdx = 0;
		for (CMButterflyModel butterfly : mButterflyList) {
			if (butterfly.id == bid) {
				break;
			} else {
				mCatchedIdx++;
			}
		}

		// An id not in the list restarts the search instead of catching.
		if (mCatchedIdx >= mButterflyList.size()) {
			restartCatchMe();
		} else {

			mImgAimingBox.setVisibility(View.GONE);
			
			// Moves the net up by half the screen height plus half its own height over 160 ms;
			// fill-after keeps it there until reset. For a 1280 px screen and a 400 px net that is
			// 840 px.
			final TranslateAnimation catchAnim = 
					new TranslateAnimation(
							TranslateAnimation.ABSOLUTE, 0,
							TranslateAnimation.ABSOLUTE, 0,
							TranslateAnimation.ABSOLUTE, 0,
							TranslateAnimation.ABSOLUTE, -mScrHeight/2 - mCatchNetLayout.getMeasuredHeight()/2);	
							
			catchAnim.setDuration(160);
			catchAnim.setFillAfter(true);
			catchAnim.setStartOffset(0);
			// Marks the net as not raised so the GL sight callbacks can raise it again after the
			// next search.
			netsIsUp=false;
			mCatchNetLayout.startAnimation(catchAnim);

			mLotteryMarqueeFrame.setVisibility(View.VISIBLE);
			mDiscoverButterflyLabel.setVisibility(View.GONE);

			// 设置贴图
			if (CMImgDownloader.getInstance() != null && mButterflyList.get(mCatchedIdx).uri2 != null) {
				Uri imgUri = CMImgDownloader.getInstance().getUriViaUrl(mButterflyList.get(mCatchedIdx).uri2);
				
				if (imgUri != null && imgUri.toString().length() > 0) {
					mButterflyCatchedPlaceholder.setImageURI(imgUri);
				} else {
					CMImgDownloader.getInstance().downloadImg(mButterflyList.get(mCatchedIdx).uri2, mButterflyCatchedPlaceholder);
				}
			}

			showButterflyPlaceholder(true);
			showCatchBanner(false);
			// snatch animation done			

			// 从服务器验证是否抓住
			LocationInfo locationInfo = getCurrentLocation();
			if( locationInfo != null){
				mDALHelper.requestCatchButterfly(bid, 
						mButterflyList.get(mCatchedIdx).type,
						locationInfo.getLatitude(), 
						locationInfo.getLongitude());
			} else {
				mDALHelper.requestCatchButterfly(bid, 
						mButterflyList.get(mCatchedIdx).type,
						0.0, 
						0.0);
			}
			
		}		
	}
	
	/**
	 * Called when a butterfly enters the sight: raises the net by 3/7 of its height over 160 ms
	 * and enables the aiming box, so taps only catch while a butterfly is aimed at. For a 700 px
	 * net the rise is 300 px.
	 */
	@Override
	public void NetsShouldUp(){
		if (!netsIsUp) {
			netsIsUp=true;
			
			mUIThreadHdl.post(new Runnable() {
				@Override
				public void run() {
					mImgAimingBox.setEnabled(true);
					final TranslateAnimation netAnim = 
							new TranslateAnimation(
									TranslateAnimation.ABSOLUTE, 0, 
									TranslateAnimation.ABSOLUTE, 0, 
									TranslateAnimation.ABSOLUTE, 0, 
									TranslateAnimation.ABSOLUTE, 
									-mCatchNetLayout.getMeasuredHeight()*3/7);
						netAnim.setDuration(160);
						netAnim.setFillAfter(true);
						netAnim.setStartOffset(0);
	
						netAnim.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {
							}
	
							public void onAnimationRepeat(Animation animation) {
							}
	
							public void onAnimationEnd(Animation animation) {
							}
						});												
					mCatchNetLayout.startAnimation(netAnim);
				}
			});
		}
	}
	
	/**
	 * Reverse of NetsShouldUp: lowers the net from the same 3/7 offset back to 0 and disables the
	 * aiming box.
	 */
	@Override
	public void NetsShouldDown(){
		if (netsIsUp) {
			netsIsUp = false;

			mUIThreadHdl.post(new Runnable() {
				@Override
				public void run() {
					mImgAimingBox.setEnabled(false);
					final TranslateAnimation netAnim = 
							new TranslateAnimation(
									TranslateAnimation.ABSOLUTE, 0, 
									TranslateAnimation.ABSOLUTE, 0, 
									TranslateAnimation.ABSOLUTE, 
									-mCatchNetLayout.getMeasuredHeight()*3/7,
									TranslateAnimation.ABSOLUTE, 0);
					netAnim.setDuration(160);
					netAnim.setFillAfter(true);
					netAnim.setStartOffset(0);

					netAnim.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
						}
					});
					mCatchNetLayout.startAnimation(netAnim);
				}
			});
		}
	}

	/**
	 * Returns the location service's last known location, which may be null; every caller then
	 * falls back to 0,0.
	 */
	private LocationInfo getCurrentLocation() {
		return LocationService.getInstance().getLocationInfo();
	}
	
	/**
	 * Non-cancellable login prompt: Cancel closes this screen, Login opens the login screen with
	 * request code 1, handled in onActivityResult.
	 */
	private void startLoginActivity(){
		AlertDialog.Builder builder = new AlertDialog.Builder(FlyActivity.this);
		builder.setMessage(R.string.cm_label_require_to_login);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.cm_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();			
			}
		});
		builder.setPositiveButton(R.string.cm_button_login, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(FlyActivity.this, LoginActivity.class);
				startActivityForResult(intent , 1);
			}
		});
		builder.show();
	}
	
	/**
	 * Shows a random "catch failed" message after a 2 second pause, drops the net and placeholder,
	 * then restarts the search 1 second later. Each stage first checks mIsPaused and stops if the
	 * screen has been paused.
	 */
	private void displayCatchUnsuccessLabel(final boolean isShopBonusOutOfLimitErr) {
		TaoLog.Logd("cm_fly","=-=-=-=-=-=-=-=-=-=-=-=");
		if(mIsPaused) {
			return; //exit directly
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				String labelTxtPrefix = FlyActivity.this.getResources().getString(R.string.str_cm_catch_unsuccess_label_prefix);
				int id = R.string.str_cm_catch_unsuccess_label_1;
				final ArrayList<String> validStrs = new ArrayList<String>();

				synchronized (validStrs) {
					String tempStr;
					// label strings are consecutive resource ids starting at label_1
					for (int i = 0; i < 21; i++) {
						TaoLog.Logd("cm_fly",">>>>>>>>>> str: " + FlyActivity.this.getResources().getString(id + i));
						// Each entry is the prefix string followed by one of the 21 label strings.
						tempStr = labelTxtPrefix + FlyActivity.this.getResources().getString(id + i);
						validStrs.add(tempStr);
					}
				}

				// Sleeps on this worker thread, not the UI thread, so the catch animation can play
				// before the failure text appears.
				delay(2000);

				if(mIsPaused) {
					return;
				}

				// (int)(Math.random() * 20) yields 0 to 19, which always indexes inside the 21
				// collected strings.
				int tt = (int)(Math.random() * 20.0f);
				final int rdmIdx = tt;

				mUIThreadHdl.post(new Runnable() {
					@Override
					public void run() {
						// A shop bonus limit error uses its own fixed message instead of a random
						// one.
						if(isShopBonusOutOfLimitErr) {
							mLotteryCatchUnsuccessLabel.setText(FlyActivity.this.getResources().getString(R.string.str_cm_catch_unsuccess_shopbonusOutOfLimit));
						}else {
							if (validStrs.get(rdmIdx) != null) {
								mLotteryCatchUnsuccessLabel.setText(validStrs.get(rdmIdx));
							} else {
								mLotteryCatchUnsuccessLabel.setText(FlyActivity.this.getResources().getString(R.string.str_cm_catch_unsuccess_label_1));
							}
						}

						synchronized (mLotteryCatchUnsuccessLabel) {
							mLotteryCatchUnsuccessLabel.setVisibility(View.VISIBLE);
						}

						synchronized (mCatchNetLayout) {
							// Drops the net from its caught position (half screen plus half net
							// height above) back to its resting place over 300 ms.
							final TranslateAnimation netDownAnimation = 
									new TranslateAnimation(
											TranslateAnimation.ABSOLUTE, 0, 
											TranslateAnimation.ABSOLUTE, 0, 
											TranslateAnimation.ABSOLUTE, 
											-(mScrHeight/2.0f + mCatchNetLayout.getMeasuredHeight()/2.0f), 
											TranslateAnimation.ABSOLUTE, 0);
							netDownAnimation.setDuration(300);
							netDownAnimation.setFillAfter(true);

							mCatchNetLayout.startAnimation(netDownAnimation);
						}

						synchronized (mButterflyCatchedPlaceholder) {
							showButterflyPlaceholder(false);
						}

						mLotteryMarqueeFrame.setVisibility(View.GONE);

						// A second worker waits 1 second, then restarts the search on the UI
						// thread if the screen is still not paused.
						new Thread(new Runnable() {
							@Override
							public void run() {
								delay(1000);

								if(mIsPaused) {
									return;
								}

								mUIThreadHdl.post(new Runnable() {
									@Override
									public void run() {
										if(mIsPaused) {
											return;
										}
										restartCatchMe();
									}
								});					
							}
						}).start();
					}
				});	
			}
		}).start();
	}

	/**
	 * Sleeps the calling thread; an interrupt only prints a stack trace and returns early.
	 */
	private void delay(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Data-access helper for this screen: owns the local SQLite providers and builds and sends
	 * every server request, posting results back through the outer activity's handlers and fields.
	 * It reads mLoginStatusModel, so the login steps must create the model before any request
	 * method is called.
	 */
	class FlyActivityDALHelper
	{
		Context mCtx;
		
		public CMDASqliteProvider mSqlProvider;
		public CMMsgDASqliteProvider mMsgSqlProvider;
		ApiRequestMgr mReqMgr_;
		SimpleDateFormat mFmt;
		SimpleDateFormat mDbFmt;
		
		public FlyActivityDALHelper()
		{
			// Uses the application context so the providers do not hold this activity.
			mCtx = getApplicationContext();
			
			mSqlProvider = new CMDASqliteProvider(mCtx);
			mReqMgr_ = ApiRequestMgr.getInstance();
			// Server times are parsed with mFmt as "yyyy-MM-dd HH:mm:ss", for example a startTime
			// string of that shape becomes a Date; a parse failure falls back as described at each
			// use.
			mFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			mDbFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		}
		
		public void closeDb()
		{
			mSqlProvider.compulsoryCloseCurrentDb();
		}
		
		/**
		 * Writes the current account to the database on a background thread and stores the
		 * returned id in mLoginStatusModel.uid; returns true at once, before the write happens, so
		 * code right after the call still sees the login uid.
		 */
		public boolean addAccount()
		{
			// 在线程中把当前登录账号写入数据库，并取回uid
			new Thread(new Runnable()
			{
				public void run()
				{
					TaoLog.Logd("cm_", "call FlyActivityHelper::addAccount thread id: " + String.valueOf(Thread.currentThread().getId()));
					
					mLoginStatusModel.uid = mSqlProvider.addAccount(mLoginStatusModel.uid, mLoginStatusModel.userName, mLoginStatusModel.userNick);
				}
			}, "cm_addAccountThread").start();
			
			return true;
		}
		
		/**
		 * Creates the per-user message database provider and then closes its current connection
		 * immediately.
		 */
		public void createMsgDB(long uid)
		{
			mMsgSqlProvider = new CMMsgDASqliteProvider(mCtx, uid);
			mMsgSqlProvider.compulsoryCloseCurrentDb();
		}
		
		/**
		 * On a background thread, rebuilds the account's personal butterfly activity record from
		 * local data: when the account has a non-zero personal activity id, it stores that id with
		 * the localized name, the local butterfly count and an empty detail URL. Returns true
		 * before the work runs.
		 */
		public boolean resetPersonalButterflyActivity()
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					if(mLoginStatusModel != null)
					{
						TaoLog.Logd("cm_fly", "mLoginStatusModel is not null");
						
						long personalButterflyAid = mSqlProvider.GetAccountPersonalButterflyAid(mLoginStatusModel.uid);
						
						if(personalButterflyAid != 0)
						{
							int personalButterflyCount = mSqlProvider.getPersonalButterflyCountByUid(mLoginStatusModel.uid);
							
							CMActivityModel personalActivity = new CMActivityModel();
							personalActivity.id = personalButterflyAid;
							personalActivity.name = mCtx.getResources().getString(R.string.str_catchme_literal_personal_butterfly_activity_name);
							personalActivity.butterflyQuantity = personalButterflyCount;
							personalActivity.detailWapUrl = "";
							mSqlProvider.addPersonalButterflyActivity(personalActivity);
						}
					}
				}
			}, "cm_resetPersonalButterflyActivityThread").start();
			
			return true;
		}
		
		/**
		 * Synchronous database read on the caller's thread; returns null when nobody is logged in.
		 */
		public String getLastPersonalButterflyActionRequestTime()
		{
			String lastRequestTime = null;
			
			if(mLoginStatusModel != null)
			{
				lastRequestTime = mSqlProvider.GetAccountLastPersonalButterflyActionRequestTime(mLoginStatusModel.uid);
			}
			
			return lastRequestTime;
		}

		/**
		 * Requests butterflies near lng/lat of the given type and parses the "butterflys" array
		 * into mButterflyList, then starts image downloads whose callbacks continue in
		 * onImgProgress and onImgResponse. Returns false only when the network is unavailable;
		 * with no request manager it returns true without sending.
		 */
		public boolean request3dButterflies2(double lng, double lat, int type) {
			boolean retval = true;

			// Uses the ecode and sid of mLoginStatusModel, so it must not be called before the
			// login model exists.
			CMButterflyRequest req = new CMButterflyRequest(
					"https://api.shop-mobile.example/rest/api3.do?",
					mLoginStatusModel.ecode, mLoginStatusModel.sid);
			// Parameters are passed as name/value pairs in one array: type, platform, latitude,
			// longitude.
			String reqUrl = req.generalUrl(
					mCtx.getString(R.string.str_catchme_api_GiveButterfly),
					true, true, "1.0", new String[] { "type", String.valueOf(type),
					"equType", "android",
					"lat", String.valueOf(lat),
					"lng", String.valueOf(lng) });

			if (mReqMgr_ != null) {
				Context ctx = FlyActivity.this;

				if (NetWork.isNetworkAvailable(ctx)) {
					TaoLog.Logd("cm_<<<<", "requesting butterflies");

					// Sets a 30 second timeout and allows one retry for this request.
					mReqMgr_.setTimeout(0, 0, 30000);
					mReqMgr_.UpdateNetworkStatus();

					ApiProperty apiProperty = new ApiProperty();
					apiProperty.setRetryTimes(1);

					mReqMgr_.asyncConnect(reqUrl, new AsyncDataListener() {
						@Override
						public void onProgress(String api, int prog, int total) {
							// Progress is ignored once paused so a stale request cannot move the
							// bar.
							if (mIsPaused) {
								return;
							} else {
								// What here is need is just one 4th
								// download
								// progress, so cut down the value of
								// progress to 2/8
								mProgressStatus = (int) (100.0F * prog / total / 4.0F);

								handler.post(new Runnable() {
									@Override
									public void run() {
										mSearchingProgressBar
												.setProgress(mProgressStatus);
									}
								});

								TaoLog.Logd(
										"cm_fly",
										"progress: " + String.valueOf(prog)
												+ ", total: "
												+ String.valueOf(total)
												+ ", mProgressStatus: "
												+ String.valueOf(mProgressStatus));
							}
						}

						@Override
						public void onDataArrive(ApiResult ret) {
							if (mIsPaused) {
								return;
							} else {
								// result callback
								if (!ret.isSuccess()) {
									TaoLog.Logd("cm_fly",
											"ret>>>"
													+ String.valueOf(ret.resultCode));
									mUIThreadHdl.post(new Runnable(){

										@Override
										public void run() {
											mProgressStatus = 100;
											mCatchPromptLayout.setVisibility(View.GONE);
											if(requestTimes < 3){
												AlertDialog.Builder alert_ = new AlertDialog.Builder(FlyActivity.this);
												alert_.setMessage(getResources().getString(R.string.cm_label_require_to_reload));
												alert_.setCancelable(false);
												alert_.setNegativeButton(R.string.cm_button_cancel, new DialogInterface.OnClickListener(){

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														requestTimes = 0;
														FlyActivity.this.finish();
													}
												});
												
												alert_.setPositiveButton(R.string.cm_button_ok, new DialogInterface.OnClickListener(){

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Retrying restarts the whole search and increments
														// the counter that limits reload offers.
														restartCatchMe();
														requestTimes++;
													}
												});
												alert_.show();
											}else {
												requestTimes = 0;
												showNoButterflyDialog();
											}
											
										}
									});
								} else {
									// A successful transport resets the retry budget, even if the
									// server reply itself reports an error.
									requestTimes = 0;
									String respStr;
									try {
										respStr = new String(ret.bytedata,
												"UTF-8");
									} catch (UnsupportedEncodingException e) {
										TaoLog.Logd("cm_",
												"err: " + e.toString());
										return;
									}
									ApiResponse resp = new ApiResponse()
											.parseResult(respStr);
									TaoLog.Logd(
											"cm_",
											"recv resp "
													+ resp.api
													+ "in thread: "
													+ String.valueOf(Thread
															.currentThread()
															.getId()));

									if (resp.success) {
										try {
											JSONObject jo = resp.data;
											TaoLog.Logd("cm_fly",
													"butterflies>>>>>"
															+ resp.data);
											if (resp.data == null) {
												return;
											}
											// A missing or empty "butterflys" array shows the
											// no-butterfly dialog instead of starting downloads.
											if (jo.isNull("butterflys")) {
												mUIThreadHdl
														.post(new Runnable() {

															@Override
															public void run() {
																showNoButterflyDialog();
																
															}
														});
												return;
											}

											JSONArray ja = jo
													.getJSONArray("butterflys");
											if (ja == null || ja.length() <= 0) {
												mUIThreadHdl
														.post(new Runnable() {

															@Override
															public void run() {
																showNoButterflyDialog();
																
															}
														});
												
											} else {
												// Each non-null entry becomes a model with id, type
												// and three image URLs; missing fields keep the
												// model's defaults.
												for (int i = 0; i < ja.length(); i++) {
													if (!ja.isNull(i)) {
														JSONObject jao = ja
															.getJSONObject(i);
														if (mButterflyList == null) {
															mButterflyList = new ArrayList<CMButterflyModel>();
														}
														CMButterflyModel b = new CMButterflyModel();
														if (!jao.isNull("butterflyId")) {
															b.id = jao.getLong("butterflyId");
														}
														if (!jao.isNull("type")) {
															b.type = jao.getInt("type");
														}
														if (!jao.isNull("url1")) {
															b.uri1 = jao.getString("url1");
														}
														if (!jao.isNull("url2")) {
															b.uri2 = jao.getString("url2");
														}
														if (!jao.isNull("url3")) {
															b.uri3 = jao.getString("url3");
														}
														// Appends under the list lock because the UI thread
														// may clear the same list in restartCatchMe.
														synchronized (mButterflyList) {
															mButterflyList.add(b);
															TaoLog.Logd(
																	"cm_",
																	"got butterfly: "
																			+ b.name
																			+ " type: "
																			+ String
																					.valueOf(b.type)
																			+ " id: "
																			+ String
																					.valueOf(b.id));
														}
													}
												}
											}
										} catch (JSONException e) {
											TaoLog.Logd("cm_",
													"json parsing err: "
															+ e.toString());
										} catch (Exception e) {
											TaoLog.Logd("cm_",
													"other err: " + e.toString());
										} finally {
											// Runs even after a parse error, so butterflies parsed
											// before the error are still downloaded.
											if (mButterflyList != null && mButterflyList.size() > 0) {
												mUIThreadHdl.post(new Runnable() {

													@Override
													public void run() {

														TaoLog.Logd(
																"cm_",
																"start to download imgs in thread id: "
																		+ String.valueOf(Thread
																				.currentThread()
																				.getId())
																		+ " this should be ui thread or it's strange..");

														// Downloads only each butterfly's second URL, in
														// list order; the downloader reports to this
														// activity.
														ArrayList<String> tlist = new ArrayList<String>();

														for (CMButterflyModel butterfly : mButterflyList) {
															TaoLog.Logd("cm_",
																	butterfly.uri2);
															tlist.add(butterfly.uri2);
														}

														CMImgDownloader.getInstance()
																.downloadImg(tlist,
																		FlyActivity.this);
													}
												});
											}
										}
									} else {
										TaoLog.Logd("cm_", ">>>> "
												+ resp.errCode + "::"
												+ resp.errInfo);
										// An invalid session or rejected authorization clears the
										// stored sid and ecode and starts auto-login, whose
										// handler repeats the fetch on success.
										if (resp.errCode
												.equals(CMDALErrCodeStringEnum.ERR_SID_INVALID)
												|| resp.errCode
														.equals(CMDALErrCodeStringEnum.ERRCODE_AUTH_REJECT)) {
											mUIThreadHdl.post(new Runnable() {

												@Override
												public void run() {
													TaoLog.Logd("cm_fly",
															"PP SID INVALID");
													cleanLoginInfoForAutoLogin();
													Login.getInstance(
															FlyActivity.this)
															.autologin(
																	7,
																	mAutoLoginHandler);

												}
											});
										} else if (resp.errCode
												.equals(CMDALErrCodeStringEnum.FAIL_SYS_HSF_TIMEOUT)) {
											mUIThreadHdl.post(new Runnable() {

												@Override
												public void run() {
													CMSimpleDialog
															.showAlertDialogWithMessageInContext(
																	FlyActivity.this,
																	getResources()
																			.getString(
																					R.string.cm_label_no_network));
												}
											});
										} else {
											// Any other server error ends the search: progress
											// goes to 100, the prompt hides and the no-butterfly
											// dialog opens.
											mUIThreadHdl.post(new Runnable() {

												@Override
												public void run() {
													mProgressStatus = 100;
													mSearchingProgressBar
															.setProgress(mProgressStatus);
													mCatchPromptLayout
															.setVisibility(View.GONE);
													showNoButterflyDialog();
												}
											});

										}
									}
								}
							}
						}
					}, apiProperty);
				} else {
					// Reached on the caller's thread, so the dialog shows directly without
					// posting.
					CMSimpleDialog
							.showAlertDialogWithMessageInContext(
									FlyActivity.this,
									getResources().getString(
											R.string.cm_label_no_network));
					retval = false;
				}
			}
			return retval;
		}

	/**
	 * According to the activity Id to see whether exist any butterfly.
	 *
	 * @param activityId - the activity branch filter
	 */
	public
	boolean request3dButterfliesByActivityId2(final double lng, final double lat, final int type, final long activityId)
	{
			// Requests the butterflies of one activity; the request carries only the activity id
			// and parses a "model" array into mButterflyList, with the same retry, download and
			// error handling as request3dButterflies2. Returns false only when the network is
			// unavailable.
			CMButterflyRequest cmReq = new CMButterflyRequest("https://api.shop.example/rest/api3.do?",
												   mLoginStatusModel.ecode, mLoginStatusModel.sid);

			String reqUrl = cmReq.generalUrl(mCtx.getString(R.string.str_catchme_api_GetButterflyCatchInfoWithActivityID),
				 							 true, true, "1.0", new String[] {"activityId", String.valueOf(activityId)
				 							 });
			
			if (mReqMgr_ != null) 
	        {
				if(!NetWork.isNetworkAvailable(FlyActivity.this)){

					CMSimpleDialog.showAlertDialogWithMessageInContext(
							FlyActivity.this,
							FlyActivity.this.getResources().getString(R.string.cm_label_no_network));
					
					return false;
				}

	            mReqMgr_.setTimeout(0, 0, 30000);//30s
	            mReqMgr_.UpdateNetworkStatus();

	            ApiProperty apiProperty = new ApiProperty();
	            apiProperty.setRetryTimes(1);
	            mReqMgr_.asyncConnect(reqUrl,

	            	new AsyncDataListener() 
            	{

            			@Override
	            		public void onProgress(String api, int progress, int total) 
	            		{
            				if(!FlyActivity.this.mIsPaused){
            				
	            				// Maps the list download onto 0–25 percent: for example 50 of 100
	            				// bytes gives 12.
	            				FlyActivity.this.mProgressStatus  = (int) ((100 * (float) progress / total)/4);
	
	            				handler.post(new Runnable() {
	
	            					public void run() {
	
	            						// Update the progress bar
	            						FlyActivity.this.mSearchingProgressBar.setProgress(FlyActivity.this.mProgressStatus);
	
	            					}
	            				});
	            				TaoLog.Logd("cm_fly","progress: " + String.valueOf(progress) + ", total: " + String.valueOf(total) + ", mProgressStatus: " + String.valueOf(mProgressStatus));
            				}
	            		}

            			@Override
            			public void onDataArrive(ApiResult ret) {
            				if(!FlyActivity.this.mIsPaused){
            					if(!ret.isSuccess()){
            						TaoLog.Logd("cm_fly", "ret>>>" + String.valueOf(ret.resultCode));
            						mUIThreadHdl.post(new Runnable()
            						{
            							public void run()
            							{
            								mProgressStatus = 100;
            								mCatchPromptLayout.setVisibility(View.GONE);

            								// Same reload budget as the location request: three
            								// reload offers, then the no-butterfly dialog.
            								if(FlyActivity.this.requestTimes < 3){
            									AlertDialog.Builder restartAlert = new AlertDialog.Builder(FlyActivity.this);
            									restartAlert.setMessage(FlyActivity.this.getResources().getString(R.string.cm_label_require_to_reload));
            									restartAlert.setCancelable(false);
            									restartAlert.setNegativeButton(R.string.cm_button_cancel, new DialogInterface.OnClickListener() 
            										{
            											public void onClick(DialogInterface dialog, int whichButton)
            											{
            												FlyActivity.this.requestTimes = 0;
            												finish();
            											}
            										});
            									restartAlert.setPositiveButton(R.string.cm_button_ok, new DialogInterface.OnClickListener() 
            										{
            											public void onClick(DialogInterface dialog, int whichButton)
            											{
            												restartCatchMe();
            												FlyActivity.this.requestTimes++;
            											}
            										});
            									restartAlert.show();
            								}else{
            									FlyActivity.this.requestTimes = 0;
            									showNoButterflyDialog();
            								}
            							}
            						});
            					}else{
            						FlyActivity.this.requestTimes = 0;
            						String ansi;

            						try
            						{
            							ansi = new String(ret.bytedata,"UTF-8");
            						}catch(UnsupportedEncodingException e)
            						{
            							TaoLog.Logd("cm_", "err: " + e.toString());
            							return;
            						}

            						ApiResponse apiResp = new ApiResponse().parseResult(ansi);
            						TaoLog.Logd("cm_","recv resp "+apiResp.api+"in thread: "+String.valueOf(Thread.currentThread().getId()));
            						if(apiResp.success){
            							try
            							{
            								JSONObject jo = apiResp.data;
            								TaoLog.Logd("cm_fly", "butterflies>>>>>" + apiResp.data);

            								if(apiResp.data == null){
            									return;
            								}

            								// A missing "model" key, a null array or an empty
            								// array each show the no-butterfly dialog.
            								if(!jo.isNull("model")){

            									JSONArray ja = jo.getJSONArray("model");

            									if(ja != null){
            										if(ja.length() > 0){
            											for(int n = 0; n < ja.length(); n++){
            												if(!ja.isNull(n)){
            													JSONObject jao = ja.getJSONObject(n);

            													if(mButterflyList == null){
            														mButterflyList = new ArrayList<CMButterflyModel>();
            													}

            													CMButterflyModel b = new CMButterflyModel();

            													if(!jao.isNull("butterflyId")){
            														b.id = jao.getLong("butterflyId");
            													}

            													if(!jao.isNull("type")){
            														b.type = jao.getInt("type");
            													}

            													if(!jao.isNull("url1")){
            														b.uri1 = jao.getString("url1");
            													}

            													if(!jao.isNull("url2")){
            														b.uri2 = jao.getString("url2");
            													}

            													if(!jao.isNull("url3")){
            														b.uri3 = jao.getString("url3");
            													}

            													synchronized(mButterflyList){
            														mButterflyList.add(b);
            														TaoLog.Logd("cm_",
            																    "got butterfly: " + b.name + " type: " + String.valueOf(b.type) + " id: " + String.valueOf(b.id));
            													}
            												}
            											}
            										}else{//length of ja == 0
            											mUIThreadHdl.post(new Runnable()
            												{
            													public void run()
            													{
            														showNoButterflyDialog();
            													}
            												});
            										}
            									}else{
            										mUIThreadHdl.post(new Runnable()
            											{
            												public void run()
            												{
            													showNoButterflyDialog();
            												}
            											});
            									}
            								}else{
            									TaoLog.Logd("cm_fly", "jo.isNull(\"butterflylist\")");
            									mUIThreadHdl.post(new Runnable()
            										{
            											public void run()
            											{
            												showNoButterflyDialog();
            											}
            										});
            								}

            							}catch(JSONException e)
            							{
            								TaoLog.Logd("cm_", "json parsing err: " + e.toString());
            							}catch(Exception e){
            								TaoLog.Logd("cm_", "other err: " + e.toString());
            							}finally{
            								// start downloading the images of all butterflies received so far
            								if(mButterflyList != null && mButterflyList.size() > 0){
            									FlyActivity.this.mUIThreadHdl.post(new Runnable()
            										{
            											public void run()
            											{
            												TaoLog.Logd("cm_", "start to download imgs in thread id: " + String.valueOf(Thread.currentThread().getId()) + " this should be ui thread or it's strange..");
            												ArrayList<String> tlist = new ArrayList<String>();

            												for(CMButterflyModel b : mButterflyList){
            													TaoLog.Logd("cm_", b.uri2);
            													tlist.add(b.uri2);
            												}
            												CMImgDownloader.getInstance().downloadImg(tlist, FlyActivity.this);
            											}
            										});
            								}
            							}
            							// Returning here ends the success branch; the error-code
            							// handling below applies only when the server reply
            							// reports failure.
            							return;
            						}else{
            							TaoLog.Logd("cm_", ">>>> " + apiResp.errCode + "::" + apiResp.errInfo);

            							// Session errors trigger auto-login, a server timeout
            							// shows the no-network message, and any other code ends
            							// the search with the no-butterfly dialog.
            							if(apiResp.errCode.equals(CMDALErrCodeStringEnum.ERR_SID_INVALID) || apiResp.errCode.equals(CMDALErrCodeStringEnum.ERRCODE_AUTH_REJECT)){
            								mUIThreadHdl.post(new Runnable()
            									{
            										public void run()
            										{
            											TaoLog.Logd("cm_fly", "PP SID INVALID");
            											cleanLoginInfoForAutoLogin();
            											Login.getInstance(FlyActivity.this).autologin(7,mAutoLoginHandler);
            										}
            									});

            							}else if(apiResp.errCode.equals(CMDALErrCodeStringEnum.FAIL_SYS_HSF_TIMEOUT)){

            								mUIThreadHdl.post(new Runnable()
            									{
            										public void run()
            										{
            											CMSimpleDialog.showAlertDialogWithMessageInContext(FlyActivity.this, FlyActivity.this.getResources().getString(R.string.cm_label_no_network));
            										}
            									});

            							}else{

            								mUIThreadHdl.post(new Runnable()
            									{
            										public void run()
            										{
            											mProgressStatus = 100;
            											mSearchingProgressBar.setProgress(mProgressStatus);
            											mCatchPromptLayout.setVisibility(View.GONE);
            											showNoButterflyDialog();
            										}
            									});
            							}
            						}
            					}
            				}
            			}
	            }, apiProperty);

	        }

	        return true;
	    }

		/**
		 * 请求抓取蝴蝶的详细信息
		 * @param bid - 蝴蝶Id
		 * @param type - 与蝴蝶关联的礼品的类型
		 * @param lat - 抓取蝴蝶时的纬度坐标
		 * @param lng - 抓取蝴蝶时的经度坐标
		 */
		public  void requestCatchButterfly( //注意这里的参数排列顺序要与传入这个方法中的顺序一致
				long bid, //蝴蝶id
				int type,  //蝴蝶类型
				double lat, //纬度坐标
				double lng) {
			
			//先发出RequestAPI的请求以检索这只蝴蝶的详细信息
			CMButterflyRequest req = new CMButterflyRequest(
					"https://api.m.taobao.com/rest/api3.do?", //根接口URL
					mLoginStatusModel.ecode,
					mLoginStatusModel.sid);
			// Parameter pairs in order: butterfly id, type, latitude and longitude.
			String reqUrl = req.generalUrl(
					mCtx.getString(R.string.str_catchme_api_CatchButterfly), //接口名称
					true,
					true,
					"1.0", //版本号 
					new String[]{
					"id",String.valueOf(bid), //蝴蝶id 
					"type", String.valueOf(type),  //蝴蝶类型
					"lat", String.valueOf(lat), //纬度坐标
					"lng", String.valueOf(lng)}); //经度坐标
			
			TaoLog.Logd("cm_", "will req luckydraw in thread id: " + String.valueOf(Thread.currentThread().getId()));
			
			// Without a network the catch fails at once with the unsuccess label, which then
			// restarts the search.
			if(!NetWork.isNetworkAvailable(FlyActivity.this)){
				displayCatchUnsuccessLabel(false);
			}
			else{
				// Catch requests use 3 second timeouts and one retry, shorter than the 30 second
				// list requests.
				mReqMgr_.setTimeout(3000, 3000, 3000);
				mReqMgr_.UpdateNetworkStatus();
				ApiProperty pty = new ApiProperty();
				pty.setRetryTimes(1);
				mReqMgr_.asyncConnect(reqUrl, new AsyncDataListener() {

					@Override
					public void onProgress(String api, int prog, int total) {
					
					}

					@Override
					public void onDataArrive(ApiResult ret) {
						// A reply after onPause is dropped entirely, so neither the prize is
						// stored nor a detail screen opened.
						if(!mIsPaused){
							TaoLog.Logd("cm_fly", "ret>>>" + ret.toString() + ": " + ret.errCode + ", " + ret.errDescription);
							// A transport failure, a decode error, a failed server reply or an
							// empty data object each show the unsuccess label.
							if(!ret.isSuccess()) {
								displayCatchUnsuccessLabel(false);
							}
							else{
								JSONObject jo = null;
								String respStr = null;
								try {
									respStr = new String(ret.bytedata, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									TaoLog.Logd("cm_", "err: " + e.toString());
									displayCatchUnsuccessLabel(false);
									return;
								}
								ApiResponse resp = new ApiResponse().parseResult(respStr);
								TaoLog.Logd("cm_", "recv resp " + resp.api + "in thread: " + String.valueOf(Thread.currentThread().getId()));
								TaoLog.Logd("cm_", "catch butterfly request: " + respStr);
								if(!resp.success) {
									displayCatchUnsuccessLabel(false);
								}
								else{
									jo = resp.data;
									TaoLog.Logd("cm_fly", "catch butterfly data: "+jo);
									
									if(jo==null) {
										displayCatchUnsuccessLabel(false);
									}
									else {
										JSONObject dataInfo = jo;
										CMButterflyModel butterfly = new CMButterflyModel();
										CMActivityModel activity = new CMActivityModel();
										
										try {
											if(!dataInfo.isNull("butterflyId")) {
												butterfly.id = dataInfo.getLong("butterflyId");
											}
											if(!dataInfo.isNull("type")) {
												butterfly.type = dataInfo.getInt("type");
											}
											if(!dataInfo.isNull("throwable")) {
												// The JSON boolean is stored as 1 for true and 0 for
												// false.
												butterfly.throwable = dataInfo.getBoolean("throwable")?1:0;
											}
											if(!dataInfo.isNull("name")) {
												butterfly.name = dataInfo.getString("name");
											}
											if(!dataInfo.isNull("url1")) {
												butterfly.uri1 = dataInfo.getString("url1");
											}
											if(!dataInfo.isNull("url2")) {
												butterfly.uri2 = dataInfo.getString("url2");
											}
											// An unparseable butterfly start or end time leaves
											// that date null.
											if(!dataInfo.isNull("startTime")) {
												try {
													butterfly.startDate = mFmt.parse(dataInfo.getString("startTime"));
												} catch (ParseException e) {
													butterfly.startDate = null;
												}
											}
											if(!dataInfo.isNull("endTime")) {
												try {
													butterfly.expiredDate  = mFmt.parse(dataInfo.getString("endTime"));
												} catch (ParseException e) {
													butterfly.expiredDate = null;
												}
											}
											
											// The third URL is set to the second one for caught
											// butterflies.
											butterfly.uri3 = butterfly.uri2;
											
											// A reply without "activityInfo" counts as a failed
											// catch and stores nothing.
											if(!dataInfo.isNull("activityInfo")) {
												JSONObject activityInfo = dataInfo.getJSONObject("activityInfo");
												if(!activityInfo.isNull("id")) {
													activity.id = activityInfo.getLong("id");
												}
												if(!activityInfo.isNull("name")) {
													activity.name = activityInfo.getString("name");
												}
												
												if(!activityInfo.isNull("descUrl")){
													activity.detailWapUrl = activityInfo.getString("descUrl");
												}
												
												//startTime
												if(!activityInfo.isNull("startTime")) {
													try {
														activity.startDate = mFmt.parse(activityInfo.getString("startTime"));
													} catch (ParseException e) {
														activity.startDate = butterfly.startDate;
													}
												}
												
												//endTime
												if(!activityInfo.isNull("endTime")) {
													try {
														activity.expiredDate  = mFmt.parse(activityInfo.getString("endTime"));
													} catch (ParseException e) {
														activity.expiredDate = butterfly.expiredDate;
													}
												}
												
												//获取最新的蝴蝶鉴赏列表
												if(!activityInfo.isNull("butterflyList")) {
													// The do/while(false) only groups the list parsing;
													// it runs once.
													do {
														JSONArray butterflyArray = activityInfo.getJSONArray("butterflyList");
														if(butterflyArray!=null) {
															activity.butterflyList = new ArrayList<Long>();
															
															activity.butterflyListString = butterflyArray.toString(); 
															TaoLog.Logd("cm_fly", "butterfly list string: " + activity.butterflyListString);
															// Copies the activity's id list and records the
															// caught butterfly's 1-based position in it; for ids
															// [5, 9, 12] and butterfly 9, slotIdx becomes 2 and
															// the quantity 3.
															for(int i =0 ; i < butterflyArray.length();i++) {
																long bid = butterflyArray.getLong(i);
																if (bid == butterfly.id)
																	butterfly.slotIdx = i + 1;// 给鉴赏列表的索引做个赋值
																activity.butterflyList.add(i,bid);
															}
															activity.butterflyQuantity = activity.butterflyList.size();
														}
														else{
															activity.butterflyList = null;
															activity.butterflyQuantity = 0; 
														}
													}while(false);
												}
												
												
												// Links the butterfly to the activity only when the
												// activity data is present.
												butterfly.aid = activity.id;
											}
											else{
												displayCatchUnsuccessLabel(false);
												return;
											}
											
											//最后读取奖品的信息
											if(!dataInfo.isNull("awardInfo")) {
												JSONObject awardInfo = dataInfo.getJSONObject("awardInfo");
												TaoLog.Logd("cm_fly", "catch butterfly awardInfo: " + awardInfo.toString());
												// Each award type builds its own lottery model
												// subclass, and later casts depend on this. A type
												// not listed here is reported as a failed catch
												// before the shared fields are written below.
												switch(butterfly.type) {
													//添加对店铺优惠劵的抓取
													case 3:
													{
											
														// Shop coupon prize: name, seller, discount amount
														// and condition, with award dates falling back to
														// the butterfly's dates when unparseable.
														butterfly.lotteryModel = new CMShopCouponModel();
														butterfly.lotteryModel.type = 3;
														
														try {
															if(!awardInfo.isNull("name")) {
																((CMShopCouponModel)
																 (butterfly.lotteryModel)).name = awardInfo.getString("name");
															}
															if(!awardInfo.isNull("sellerId")) {
																((CMShopCouponModel)
																 (butterfly.lotteryModel)).sellerId = awardInfo.getString("sellerId");
															}
															if(!awardInfo.isNull("sellerNick")) {
																((CMShopCouponModel)
																 (butterfly.lotteryModel)).sellerNick = awardInfo.getString("sellerNick");
															}
															if(!awardInfo.isNull("discount")) {
																((CMShopCouponModel)
																 (butterfly.lotteryModel)).discount = awardInfo.getInt("discount");
															}
															if(!awardInfo.isNull("condition")) {
																((CMShopCouponModel)
																 (butterfly.lotteryModel)).discountCondition = awardInfo.getInt("condition");
															}
															
															//startTime
															if(!awardInfo.isNull("startTime")) {
																try {
																	((CMShopCouponModel)
																	 (butterfly.lotteryModel)).startDate = mFmt.parse(awardInfo.getString("startTime"));
																} catch (ParseException e) {
																	((CMShopCouponModel)
																	 (butterfly.lotteryModel)).startDate = butterfly.startDate;
																}
															}
															
															//endTime
															if(!awardInfo.isNull("endTime")) {
																try {
																	((CMShopCouponModel)
																	 (butterfly.lotteryModel)).expiredDate  = mFmt.parse(awardInfo.getString("endTime"));
																} catch (ParseException e) {
																	((CMShopCouponModel) (butterfly.lotteryModel)).expiredDate = butterfly.expiredDate;
																}
															}

															
															break;
														} catch(JSONException e) {
															((CMShopCouponModel)(butterfly.lotteryModel)).expiredDate = null;
															((CMShopCouponModel)(butterfly.lotteryModel)).expiredDate = null;
														}
														
														
														break;
													}
													case 4:
													{
														// Joke prize: takes title and content, and uses the
														// butterfly's dates for its own.
														butterfly.lotteryModel = new CMJokeModel();
														butterfly.lotteryModel.type = 4;
														butterfly.lotteryModel.startDate = butterfly.startDate;
														butterfly.lotteryModel.expiredDate = butterfly.expiredDate;
														
														try {
															
															
															if(!awardInfo.isNull("title")) {
																((CMJokeModel)(
																butterfly.lotteryModel)).jokeTitle = awardInfo.getString("title");
															}
															if(!awardInfo.isNull("content")) {
																((CMJokeModel)(
																butterfly.lotteryModel)).jokeContent = awardInfo.getString("content");
															}
															TaoLog.Logd("cm_fly", "catch butterfly joke title: " + ((CMJokeModel)(
																	butterfly.lotteryModel)).jokeTitle+ ", content: " + ((CMJokeModel)(
																			butterfly.lotteryModel)).jokeContent);
															break;
														} catch(JSONException e) {
															((CMJokeModel)(butterfly.lotteryModel)).jokeTitle = null;
															((CMJokeModel)(butterfly.lotteryModel)).jokeContent = null;
														}
														break;
													}
													case 5:
													{
														// Oriented coupon prize: id, name, prices and
														// discount as strings, seller, status and SKU flag,
														// all optional.
														butterfly.lotteryModel = new CMOrientedCouponModel();
														butterfly.lotteryModel.type = 5;
														butterfly.lotteryModel.startDate = butterfly.startDate;
														butterfly.lotteryModel.expiredDate = butterfly.expiredDate;

														if(!awardInfo.isNull("id")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).myPreciousId = awardInfo.getString("id");
														}
														if(!awardInfo.isNull("name")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).name = awardInfo.getString("name");
														}
														if(!awardInfo.isNull("price")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).discountedPriceStr = awardInfo.getString("price");
														}
														if(!awardInfo.isNull("originalPrice")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).originalPriceStr = awardInfo.getString("originalPrice");
														}
														if(!awardInfo.isNull("discount")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).discountRateStr= awardInfo.getString("discount");
														}
														if(!awardInfo.isNull("sellerId")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).sellerId = awardInfo.getString("sellerId");
														}
														if(!awardInfo.isNull("sellerNick")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).sellerNick = awardInfo.getString("sellerNick");
														}
														// Builds the preview image name by appending
														// "_120x120.jpg" to the award URL, so "img" becomes
														// "img_120x120.jpg".
														if(!awardInfo.isNull("url")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).previewUri = String.format("%1$s_120x120.jpg", awardInfo.getString("url"));
														}
														if(!awardInfo.isNull("status")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).status = awardInfo.getString("status");
														}
														if(!awardInfo.isNull("isSKU")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).isSKU = awardInfo.getBoolean("isSKU");
														}

														break;
													}
													case 1:
													{
														// Bonus prize: the amount string is read as a float;
														// the finally block stores it even when the key is
														// missing, leaving 0.
														butterfly.lotteryModel = new CMBonusModel();
														butterfly.lotteryModel.type = 1;
														butterfly.lotteryModel.startDate = butterfly.startDate;
														butterfly.lotteryModel.expiredDate = butterfly.expiredDate;
														float _amount = 0;
														do {
															try {
																if(!awardInfo.isNull("amount")) {
																	_amount = Float.valueOf(awardInfo.getString("amount"));
																	break;
																}
															} catch(JSONException e) {
																
															} finally{
																((CMBonusModel)(
																	butterfly.lotteryModel)).amount  = _amount;
															}
														}while(false);
														break;
													}
													case 2:
													{
														// Offline prize: stores the encrypted token on the
														// prize and the award id on the butterfly, and
														// always marks the address as not yet submitted.
														butterfly.lotteryModel = new CMOfflineModel();
														butterfly.lotteryModel.type = 2;
														butterfly.lotteryModel.startDate = butterfly.startDate;
														butterfly.lotteryModel.expiredDate = butterfly.expiredDate;
														do{
															try {
																if(!awardInfo.isNull("encryptToken")) {
																	((CMOfflineModel)(butterfly.lotteryModel)).encryptoToken = awardInfo.getString("encryptToken");
																}
																
																if(!awardInfo.isNull("id")) {
																	butterfly.luckyDrawId = awardInfo.getString("id");
																}
															} catch(JSONException e) {
																
															} finally {
																((CMOfflineModel)(butterfly.lotteryModel)).addressHasBeenSubmitted = false;
															}
														}while(false);
														break;
													}
													case 7:
													case 8:
													{
														/**
														 * 使用CMPersonalInfoModel来处理
														 */
														butterfly.lotteryModel = new CMPersonalInfoModel();																
														butterfly.lotteryModel.type = 
																(butterfly.type == 7)?7:8;
														butterfly.lotteryModel.startDate = butterfly.startDate;
														butterfly.lotteryModel.expiredDate = butterfly.expiredDate;
														
														if(!awardInfo.isNull("content")){
															((CMPersonalInfoModel)(butterfly.lotteryModel)).content = awardInfo.getString("content");
														}
														
														if(!awardInfo.isNull("contentUrl")){
															((CMPersonalInfoModel)(butterfly.lotteryModel)).photoUrl = awardInfo.getString("contentUrl");
														}
														
														if(!awardInfo.isNull("userWeibo")){
															((CMPersonalInfoModel)(butterfly.lotteryModel)).userWeiboAccount = awardInfo.getString("userWeibo");
														}
														if(!awardInfo.isNull("distance")){
															((CMPersonalInfoModel)(butterfly.lotteryModel)).distance = awardInfo.getString("distance");
														}
														
														/**个人讯息type = 7*/
														if(butterfly.type == 7){
															if(!awardInfo.isNull("ownerId")){
																((CMPersonalInfoModel)(butterfly.lotteryModel)).ownerId = awardInfo.getLong("ownerId");
															}
															if(!awardInfo.isNull("ownerAcc")){
																((CMPersonalInfoModel)(butterfly.lotteryModel)).ownerAccount = awardInfo.getString("ownerAcc");
															}
															if(!awardInfo.isNull("catcherId")){
																((CMPersonalInfoModel)(butterfly.lotteryModel)).catcherId = awardInfo.getLong("catcherId");
															}
															if(!awardInfo.isNull("catcherNick")){
																((CMPersonalInfoModel)(butterfly.lotteryModel)).catcherAccount = awardInfo.getString("catcherNick");
															}
														}
														/** 商家讯息type = 8*/
														else{
															if(!awardInfo.isNull("latitude")){
																((CMPersonalInfoModel)(butterfly.lotteryModel)).lat = awardInfo.getDouble("latitude");
															}
															if(!awardInfo.isNull("longitude")){
																((CMPersonalInfoModel)(butterfly.lotteryModel)).lng = awardInfo.getDouble("longitude");
															}
															if(!awardInfo.isNull("storeName")){
																((CMPersonalInfoModel)(butterfly.lotteryModel)).storeName = awardInfo.getString("storeName");
															}
															if(!awardInfo.isNull("storeAddr")){
																((CMPersonalInfoModel)(butterfly.lotteryModel)).storeAddr = awardInfo.getString("storeAddr");
															}
															if(!awardInfo.isNull("storePhone")){
																((CMPersonalInfoModel)(butterfly.lotteryModel)).storePhone = awardInfo.getString("storePhone");
															}
														}
														break;
													}
													
													/**添加对积分的奖券的抓取*/
													case 9:
													{
														butterfly.lotteryModel = new CMCollectionPointsModel();
														butterfly.lotteryModel.type = 9;
														butterfly.lotteryModel.startDate = butterfly.startDate;
														butterfly.lotteryModel.expiredDate = butterfly.expiredDate;
														// Collection points prize: the amount string is read
														// as an integer; a missing key leaves 0.
														int _amount = 0;
														do {
															try {
																if(!awardInfo.isNull("amount")) {
																	_amount = Integer.valueOf(awardInfo.getString("amount"));
																	break;
																}
															} catch(JSONException e) {
																
															} finally{
																((CMCollectionPointsModel)(
																	butterfly.lotteryModel)).collection_points_amount  = _amount;
															}
														}while(false);
														break;
													}
													default:
														displayCatchUnsuccessLabel(false);
														return;
												}
												
												// Shared prize fields are filled only after the
												// switch, so every type that reaches here has a
												// prize model.
												butterfly.lotteryModel.bid = butterfly.id;
												butterfly.lotteryModel.uid = mLoginStatusModel.uid; 
												butterfly.lotteryModel.account = mLoginStatusModel.userName;
												// Passed to the detail screen through CMObjectPool
												// with the activity at index 0 and the butterfly at
												// index 1.
												final ArrayList<Object> pool_ = new ArrayList<Object>();
												
												/**public 蝴蝶的阅览*/
												if(butterfly.type != 7 
															&& butterfly.type != 8){
													// Public prizes are stored as a lottery, butterfly
													// and activity; a positive local id returned by the
													// database becomes the prize id.
													final long localLid = mSqlProvider.addLottery(butterfly.lotteryModel);
													if(localLid > 0)
														butterfly.lotteryModel.id = localLid;
													
													TaoLog.Logd("cm_", "added new lottery:: local id: " + String.valueOf(localLid));
													
													mSqlProvider.addButterfly(butterfly);
													mSqlProvider.addActivity(activity);
													pool_.add(activity);
													pool_.add(butterfly);
													
													
													final CMButterflyModel butterfly_ = butterfly;
									
													mUIThreadHdl.post(new Runnable(){
														public void run() {
															// Picks the detail screen by butterfly type and
															// stores the pool under that screen's class; if
															// CMObjectPool then has nothing for the class, or
															// the type has no screen, the unsuccess label is
															// shown instead.
															switch(butterfly_.type) {
																case 2:
																	TaoLog.Logd("cm_fly", "Start Offline");
																	CMObjectPool.setObject(pool_, CMOfflineButterflyDetailActivity.class);
																	if(CMObjectPool.getObject(CMOfflineButterflyDetailActivity.class) != null) {
																		Intent intent = new Intent(FlyActivity.this, CMOfflineButterflyDetailActivity.class);
																		startActivity(intent);
																	}
																	else{
																		displayCatchUnsuccessLabel(false);
																	}
																	break;
																case 1:
																	TaoLog.Logd("cm_fly", "Start Bonus");
																	CMObjectPool.setObject(pool_, CMBonusButterflyDetailActivity.class);
																	if(CMObjectPool.getObject(CMBonusButterflyDetailActivity.class) != null) {
																		Intent intent = new Intent(FlyActivity.this, CMBonusButterflyDetailActivity.class);
																		startActivity(intent);
																	}
																	else{
																		displayCatchUnsuccessLabel(false);
																	}
																	break;
																case 6:
																	TaoLog.Logd("cm_fly", "Start Privilege");
																	displayCatchUnsuccessLabel(false);
																	break;
																case 5:
																	TaoLog.Logd("cm_fly", "Start Oriented Coupon");
																	CMObjectPool.setObject(pool_, CMOrientedCouponButterflyDetailActivity.class);
																	if(CMObjectPool.getObject(CMOrientedCouponButterflyDetailActivity.class) != null) {
																		Intent intent = new Intent(FlyActivity.this, CMOrientedCouponButterflyDetailActivity.class);
																		startActivity(intent);
																	}
																	else{
																		displayCatchUnsuccessLabel(false);
																	}
																	break;
																	
																case 3:
																	TaoLog.Logd("cm_fly", "Start Shop Coupon");
																	CMObjectPool.setObject(pool_, CMCouponButterflyDetailActivity.class);
																	if(CMObjectPool.getObject(CMCouponButterflyDetailActivity.class) != null) {
																		Intent intent = new Intent(FlyActivity.this, CMCouponButterflyDetailActivity.class);
																		startActivity(intent);
																	}
																	else{
																		displayCatchUnsuccessLabel(false);
																	}
																	break;
																case 4:
																	TaoLog.Logd("cm_fly", "Start Joke - title: "+ ((CMJokeModel)(
																			butterfly_.lotteryModel)).jokeTitle + ", content: " + ((CMJokeModel)(
																					butterfly_.lotteryModel)).jokeContent);
																	CMObjectPool.setObject(pool_, CMJokeButterflyDetailActivity.class);
																	if(CMObjectPool.getObject(CMJokeButterflyDetailActivity.class) != null) {
																		Intent intent = new Intent(FlyActivity.this, CMJokeButterflyDetailActivity.class);
																		startActivity(intent);
																	}
																	else{
																		displayCatchUnsuccessLabel(false);
																	}
																	break;
																	
																case 9:
																	TaoLog.Logd("cm_fly", "Start Collection Points");
																	CMObjectPool.setObject(pool_, CMCollectionPointsButterflyDetailActivity.class);
																	if(CMObjectPool.getObject(CMCollectionPointsButterflyDetailActivity.class) != null) {
																		Intent intent = new Intent(FlyActivity.this, CMCollectionPointsButterflyDetailActivity.class);
																		startActivity(intent);
																	}
																	else{
																		displayCatchUnsuccessLabel(false);
																	}
																	break;
																default:
																	TaoLog.Logd("cm_fly", "unknown_type");
																	displayCatchUnsuccessLabel(false);
													
															}
														}
														
													});
												}
												/**personal/business 蝴蝶的阅览*/
												else{
													// Personal and business prizes go to the personal
													// tables: the new butterfly's slot is one past the
													// account's current personal count, for example 4
													// when 3 are stored.
													final long localLid = mSqlProvider.addPersonalLottery(butterfly.lotteryModel);
													TaoLog.Logd("cm_pp","local_lottery_id:"+String.valueOf(localLid));
													if(localLid > 0)
														butterfly.lotteryModel.id = localLid;
													
													int personalButterflyCount = mSqlProvider.getPersonalButterflyCountByUid(butterfly.lotteryModel.uid);
													
													butterfly.slotIdx = personalButterflyCount + 1;//添加个人蝴蝶鉴赏列表索引
													TaoLog.Logd("cm_", "added new lottery:: local id: " + String.valueOf(localLid));
													
													mSqlProvider.addPersonalButterfly(butterfly);// 蝴蝶数据写入蝴蝶表
													
													// The activity's quantity is set to the stored count
													// plus one to include the butterfly being added.
													if(personalButterflyCount >= 0)
														activity.butterflyQuantity = personalButterflyCount + 1;
													
													mSqlProvider.addPersonalButterflyActivity(activity);// 活动数据写入活动表 
													mSqlProvider.updatePersonalButterflyCountForAccount(butterfly.lotteryModel.uid);// 更新活动表的蝴蝶数量
													// 先获取当前用户的活动id,如果没有活动id，则赋值抓到的蝴蝶活动的id
													long currentAid = mSqlProvider.GetAccountPersonalButterflyAid(butterfly.lotteryModel.uid);
													if (currentAid == 0)
													{
														mSqlProvider.UpdateAccountPersonalButterflyAid(butterfly.lotteryModel.uid, butterfly.aid);// 重新对该用户的活动id赋值 
													}
										
													
													pool_.add(activity);
													pool_.add(butterfly);
													final CMButterflyModel butterfly_ = butterfly;
													mUIThreadHdl.post(new Runnable(){
														public void run() {
															TaoLog.Logd("cm_", "call req activity from catch personal butterfly now in thread id: " + String.valueOf(Thread.currentThread().getId()));
															TBS.Page.buttonClicked("Action_Personal_Catch_Success");
															
															if(butterfly_ == null || butterfly_.lotteryModel == null)
															{
																displayCatchUnsuccessLabel(false);
																return;
															}
																/**商户详情 type:8*/
															if (butterfly_.type == 8){
																CMObjectPool.setObject(pool_, CMBusinessButterflyDetailActivity.class);
																if(CMObjectPool.getObject(CMBusinessButterflyDetailActivity.class) != null) {
																	Intent intent = new Intent(FlyActivity.this, CMBusinessButterflyDetailActivity.class);
																	intent.putExtra("kShouldRelease", true);
																	startActivity(intent);
																}
																else{
																	displayCatchUnsuccessLabel(false);
																}
															}
															/**个人详情 type:7*/
															else if(butterfly_.type == 7){
																CMObjectPool.setObject(pool_, CMPersonalButterflyDetailActivity.class);
																if(CMObjectPool.getObject(CMPersonalButterflyDetailActivity.class) != null) {
																	Intent intent = new Intent(FlyActivity.this, CMPersonalButterflyDetailActivity.class);
																	intent.putExtra("kShouldLoadFromLocalPersistence", false);
																	intent.putExtra("kShouldRelease", true);
																	intent.putExtra("bid", butterfly_.id);
																	intent.putExtra("ownerId", ((CMPersonalInfoModel)(butterfly_.lotteryModel)).ownerId);
																	intent.putExtra("catcherId", Long.valueOf(Login.getInstance(FlyActivity.this).getUserId()));
																	intent.putExtra("aid", butterfly_.aid);
																	TaoLog.Logd("cm_fly","personal aid: "+String.valueOf(butterfly_.aid));
																	startActivity(intent);
																}
																else{
																	displayCatchUnsuccessLabel(false);
																}
															}
															else{
																displayCatchUnsuccessLabel(false);
															}
														}
														
													});
												}
											}
											else {
												displayCatchUnsuccessLabel(false);
											}
										} catch (JSONException e) {
											e.printStackTrace();
											displayCatchUnsuccessLabel(false);
										}
									}
								}
							
							}
							
						}
					}
					
				});
			}
		}

        /**
         * Asks the server for personal butterfly actions since time; when the list is non-empty it
         * sets hasMsg and shows the message tip after 500 ms. Returns false only when there is no
         * network.
         */
        public boolean requestPersonalButterflyActionsList(String time)
        {
            boolean shouldContinue = true;
            if (!NetWork.isNetworkAvailable(mCtx))
            {
                shouldContinue = false;
            }
            else
            {
                // Uses the activity's mEcode and mSid fields rather than the login model.
                CMButterflyRequest request = new CMButterflyRequest(
                        "https://api.m.taobao.com/rest/api3.do?",
                        mEcode, mSid);
                String reqUrlString = request.generalUrl(mCtx
                        .getString(R.string.str_catchme_api_GetPersonalButterflyActionList), true, true,
                        "1.0", new String[] { "time", time });
                mReqMgr_.setTimeout(0, 0, 30000);
                mReqMgr_.UpdateNetworkStatus();
                ApiProperty prop = new ApiProperty();
                prop.setRetryTimes(1);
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

                            // resp.data is logged before resp.success is checked, so a
                            // response without data logs null here.
                            TaoLog.Logd("cm_msueum_notification_center_dal_helper", "resp.data: "
                                    + resp.data);
                            TaoLog.Logd("cm_museum_notification_center_dal_helper", "errCode: "
                                    + resp.errCode);
                            TaoLog.Logd("cm_museum_notification_center_dal_helper", resp.errInfo);

                            if (resp.success)
                            {
                                JSONObject jo = resp.data;
                                CMJSONParser parser = new CMJSONParser();
                                ArrayList<CMCatchActionModel> actionList = parser
                                        .parsePersonalButterflyCatchActionList(jo);
                                // An empty or null action list clears hasMsg so the museum screen
                                // is not told about new actions.
                                if (actionList != null && actionList.size() > 0)
                                {
                                    hasMsg = true;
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
                                    hasMsg = false;
                                }
                            }
                        }
                    }

                }, prop);
            }
            return shouldContinue;
        }
	}

	
	/**
	 * Values of selectedButterflyType and of the personal prize types: 7 for personal butterflies,
	 * 8 for the others.
	 */
	public static class CMButterflyCatchInfoRequestType
	{
		public static final int PERSONAL = 7;
		public static final int OTHERS = 8;
	}
	
	/**
	 * Drives the activity notification banner from queued messages: 1 slides it in with text, 2
	 * swaps the text, 3 slides it out; see onActivityListActivityResponse for the timing.
	 */
	private class BannerHandler extends Handler
	{
		/**
		 * Cancels any queued banner messages and hides the banner at once; called by
		 * restartCatchMe so a new search does not keep showing old banner text.
		 */
		public void destory()
		{
			this.removeMessages(1);
			this.removeMessages(2);
			this.removeMessages(3);
			Button activityBanner = (Button)findViewById(R.id.fly_activity_activity_notification_banner);
			if(activityBanner	!= null)
			{
				activityBanner.clearAnimation();
				activityBanner.setVisibility(View.INVISIBLE);
			}
		}
		
    	public void handleMessage(Message msg)
    	{
    		Button activityBanner = (Button)findViewById(R.id.fly_activity_activity_notification_banner);
    		if(activityBanner	!= null)
    		{
    			switch(msg.what)
    			{
    				case 1:
    					activityBanner.setText((CharSequence)msg.obj);
						// Slides in from one banner height above its place over 500 ms, and marks
						// the banner as shown so later image responses skip the activity check.
						TranslateAnimation activityBannerUpAnim = new TranslateAnimation(0, 0, -activityBanner.getMeasuredHeight(), 0);
						activityBannerUpAnim.setDuration(500);
						
						activityBanner.clearAnimation();
						activityBanner.startAnimation(activityBannerUpAnim);
						activityBanner.setVisibility(View.VISIBLE);
						
						FlyActivity.this.activityNotificationAlreadyBeenShown = true;
						break;
    				case 2:
    					activityBanner.setText((CharSequence)msg.obj);
    					activityBanner.requestLayout();
    					break;
    				case 3:
    					// Slides up by its own height over 500 ms and is set invisible.
    					TranslateAnimation activityBannerDownAnim = new TranslateAnimation(0, 0, 0, -activityBanner.getMeasuredHeight());
						activityBannerDownAnim.setDuration(500);
						
						activityBanner.clearAnimation();
						activityBanner.startAnimation(activityBannerDownAnim);
						activityBanner.setVisibility(View.INVISIBLE);
    					break;
    			}
    		}
    	}
    }

	/**
	 * Starts a new search from scratch if not paused: flushes downloads, restores the searching UI
	 * and disabled buttons, clears the list, and requests butterflies again in the current mode.
	 * Without a network it stops after showing the no-network dialog.
	 */
	private void restartCatchMe()
	{
		TaoLog.Logd("cm_fly", "<><><><><><><><><><><>");
		if(!mIsPaused)
		{
			CMImgDownloader.getInstance().flushDownloader(true);
			
			mCatchPromptLayout.setVisibility(View.VISIBLE);
			if(mCatchPromptDrawable != null)
			{
				mCatchPromptDrawable.stop();
				mCatchPromptDrawable.start();
			}
			
			// Pending banner messages from the last search are cancelled before the new one
			// starts.
			this.bannerHandler.destory();
			
			// Resets the net state so the next sight callback raises it again.
			netsIsUp = false;
			mImgAimingBox.setVisibility(View.VISIBLE);
			
			mProgressStatus = 5;
			mSearchingProgressBar.setProgress(mProgressStatus);
			mSearchingLayout.setVisibility(View.VISIBLE);
			
			mActivityButton.setEnabled(false);
			mMuseumButton.setEnabled(false);
			mNavBackButton.setEnabled(false);
			mPersonalButterflyButton.setEnabled(false);
			btnChangeBack.setEnabled(false);
			if(mDiscoverButterflyLabel != null)
			{
				mDiscoverButterflyLabel.setVisibility(View.GONE);
			}
			mLotteryMarqueeFrame.setVisibility(View.GONE);
			mLotteryCatchUnsuccessLabel.setVisibility(View.GONE);
			
			// 添加判断当无网络时，给用户提示，不再去获取蝴蝶信息
			if(!NetWork.isNetworkAvailable(this))
			{
				CMSimpleDialog.showAlertDialogWithMessageInContext(this, getResources().getString(R.string.cm_label_no_network));
				mProgressStatus = 100;
				mSearchingProgressBar.setProgress(mProgressStatus);
				if(mCatchPromptDrawable != null)
				{
					mCatchPromptDrawable.stop();
				}
				mCatchPromptLayout.setVisibility(View.GONE);
			}
			else
			{
				// Cleared under the list lock because a late response thread may still be
				// appending.
				if(mButterflyList != null)
				{
					synchronized(mButterflyList)
					{
						mButterflyList.clear();
					}
				}
				
				mCatchedIdx = -1;
				
				// 重装蝴蝶信息
				{
					LocationInfo currentLoc = getCurrentLocation();
					
					if(isActivityBased && specialEventActivityId != 0)
					{
						if(currentLoc == null)
						{// get 0, 0
							TaoLog.Logd("cm_fly_loc", "Location Info Failed");
							mDALHelper.request3dButterfliesByActivityId2(0.0d, 0.0d, selectedButterflyType, specialEventActivityId);
						}
						else
						{// get realtime
							TaoLog.Logd("cm_fly_loc", "lat: " + String.valueOf(currentLoc.getLatitude()) + ", lng: " + String.valueOf(currentLoc.getLongitude()));
							
							mDALHelper.request3dButterfliesByActivityId2(currentLoc.getLongitude(), currentLoc.getLatitude(), selectedButterflyType, specialEventActivityId);
						}
					}
					else
					{
						if(currentLoc == null)
						{// get 0, 0
							TaoLog.Logd("cm_fly_loc", "Location Info Failed");
							mDALHelper.request3dButterflies2(0.0d, 0.0d, selectedButterflyType);
						}
						else
						{// get realtime
							TaoLog.Logd("cm_fly_loc", "lat: " + String.valueOf(currentLoc.getLatitude()) + ", lng: " + String.valueOf(currentLoc.getLongitude()));
							
							mDALHelper.request3dButterflies2(currentLoc.getLongitude(), currentLoc.getLatitude(), selectedButterflyType);
						}
					}
					
					// The GL view is resumed before the list arrives; onImgResponse shows it once
					// images are ready.
					mGLView.onResume();
				}
			}
		}
	}
	
	/**
	 * Fades the catch banner in or out over 500 ms; fill-after holds the end state, and the
	 * fade-out also sets the banner invisible when it ends.
	 */
	private void showCatchBanner(boolean bShow)
	{
		if(bShow)
		{
			AlphaAnimation catchBannerShowAnimation = new AlphaAnimation(0, 1);
			
			catchBannerShowAnimation.setDuration(500);
			catchBannerShowAnimation.setFillAfter(true);
			
			mCatchBannerLayout.startAnimation(catchBannerShowAnimation);
		}
		else
		{
			AlphaAnimation catchBannerShowAnimation = new AlphaAnimation(1, 0);
			
			catchBannerShowAnimation.setDuration(500);
			catchBannerShowAnimation.setFillAfter(true);
			catchBannerShowAnimation.setAnimationListener(
					
					new Animation.AnimationListener()
					{

						public void onAnimationEnd(Animation animation)
						{
							mCatchBannerLayout.setVisibility(View.INVISIBLE);
						}

						public void onAnimationRepeat(Animation animation)
						{
						}

						public void onAnimationStart(Animation animation)
						{
						}
				
					});
			
			mCatchBannerLayout.startAnimation(catchBannerShowAnimation);
		}
	}
	
	/**
	 * Show: moves the placeholder down by half the screen plus half its height in 160 ms and adds
	 * a width pulse between 100% and 90% that repeats until cleared. Hide: clears that animation
	 * and moves it back up over 800 ms. For a 1280 px screen and a 200 px placeholder the move is
	 * 740 px.
	 */
	private void showButterflyPlaceholder(boolean bShow)
	{
		if(bShow)
		{
			// 先移动到屏幕中间，卷缩
			TranslateAnimation moveDownAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, 
						mScrHeight / 2.0f + mButterflyCatchedPlaceholder.getMeasuredHeight() / 2.0f);
			moveDownAnimation.setDuration(160);
			moveDownAnimation.setFillAfter(true);
			moveDownAnimation.setStartTime(0);
			
			
			ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.90f,
						1.0f, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(100);
			scaleAnimation.setRepeatCount(Animation.INFINITE);
			scaleAnimation.setRepeatMode(Animation.REVERSE);
			scaleAnimation.setStartTime(160);
			
			AnimationSet aniSet = new AnimationSet(true);
			aniSet.addAnimation(moveDownAnimation);
			aniSet.addAnimation(scaleAnimation);
			mButterflyCatchedPlaceholder.startAnimation(aniSet);
		}
		else
		{
			mButterflyCatchedPlaceholder.clearAnimation();
			
			TranslateAnimation moveUpAnimation = new TranslateAnimation(0.0f, 0.0f, mScrHeight / 2.0f + mButterflyCatchedPlaceholder.getMeasuredHeight() / 2.0f, 0.0f);
			moveUpAnimation.setDuration(800);
			moveUpAnimation.setFillAfter(true);
			
			mButterflyCatchedPlaceholder.startAnimation(moveUpAnimation);
		}
	}
	
	
	/**
	 * Clears the stored sid and ecode so the following autologin does not reuse them.
	 */
	private void cleanLoginInfoForAutoLogin()
	{
        Login.getInstance(this).cleanSID();
        Login.getInstance(this).cleanEcode();
	}
		
	private void showMask()
	{
		pickerMaskView.setVisibility(View.VISIBLE);
	}
	
	private void dismissMask()
	{
		pickerMaskView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Personal choice from the picker: stores type 7, saves it for a known user on the calling
	 * thread, then on the UI thread closes the picker and restarts the search for the new type.
	 */
	public void CMButterflyTypePickerButtonPersonalOnClickCallback()
	{
        selectedButterflyType = CMButterflyCatchInfoRequestType.PERSONAL;
        
        if(mLoginStatusModel != null && mLoginStatusModel.uid != 0)
        {
        	// 选择时，就将选择记录到数据库中
        	mDALHelper.mSqlProvider.updateSelectedButterflyType(mLoginStatusModel.uid, selectedButterflyType);
        }
        
        mUIThreadHdl.post(new Runnable()
        {
            public void run()
            {            	
            	mButterflyTypePicker.dismissSheet();
                selectButton.setText(R.string.str_catchme_fly_activity_btn_picker_personal);
                
                dismissMask();
                
                //重新获取蝴蝶
                disableButtons();
                
                // Hides the GL view and resets the net before restarting so the old butterflies
                // disappear at once.
                mGLView.onPause();
				mGLView.setVisibility(View.INVISIBLE);
				
                resetNetsAndPlaceholder();
                
                restartCatchMe();
           }		
        });
	}
	
	/**
	 * Same as the personal callback but for type 8.
	 */
	public void CMButterflyTypePickerButtonOthersOnClickCallback()
	{
        selectedButterflyType = CMButterflyCatchInfoRequestType.OTHERS;
        
        if(mLoginStatusModel != null && mLoginStatusModel.uid != 0)
        {
        	// 选择时，就将选择记录到数据库中
        	mDALHelper.mSqlProvider.updateSelectedButterflyType(mLoginStatusModel.uid, selectedButterflyType);
        }
        
        mUIThreadHdl.post(new Runnable()
        {
            public void run()
            {            	
            	mButterflyTypePicker.dismissSheet();
                selectButton.setText(R.string.str_catchme_fly_activity_btn_picker_others);
                
                dismissMask();
                
                //重新获取蝴蝶
                disableButtons();
                
                mGLView.onPause();
				mGLView.setVisibility(View.INVISIBLE);
				
                resetNetsAndPlaceholder();
                
                restartCatchMe();
            }
        });
	}
	
	/**
	 * Called when the picker popup is dismissed by any means, so the mask never stays behind it.
	 */
	public void onDismiss()
	{
        dismissMask();
	}
	
	/**
	 * Hides the net and placeholder and, once the screen height is known, moves both just outside
	 * the visible area; clearing their animations drops any fill-after positions left by a catch.
	 */
	private void resetNetsAndPlaceholder()
	{		
		mCatchNetLayout.setVisibility(View.GONE);
		mButterflyCatchedPlaceholder.setVisibility(View.GONE);
		
		{
			// With a screen height of 0 (no size yet) only the visibility and animations are
			// reset.
			if(mScrHeight != 0)
			{
				TaoLog.Logd("cm_fly", "hide nets and butterfly preview placeholder");

				FrameLayout.LayoutParams newParamsNet = (FrameLayout.LayoutParams)mCatchNetLayout.getLayoutParams();

				newParamsNet.setMargins(0, mScrHeight - 1, 0, 0);//unvisibity
						
				mCatchNetLayout.setBackgroundResource(R.drawable.cm_nets);
						
				mCatchNetLayout.setLayoutParams(newParamsNet);

				FrameLayout.LayoutParams bParams = (FrameLayout.LayoutParams)mButterflyCatchedPlaceholder.getLayoutParams();
						
				bParams.setMargins(0, 0, 0, mScrHeight - 1);
						
				mButterflyCatchedPlaceholder.setLayoutParams(bParams);
			}			
		}
		
		mCatchNetLayout.clearAnimation();
		mButterflyCatchedPlaceholder.clearAnimation();
	}
	
	/**
	 * Queues the banner sequence: the first activity shows at once, up to two more replace the
	 * text 2 seconds apart, and the banner hides 2 seconds after the last. For 5 activities: show
	 * at 0, updates at 2500 and 4500 ms, hide at 6500 ms; for 1: show, then hide at 2500 ms.
	 */
	public void onActivityListActivityResponse(ArrayList<CMActivityDetailModel> anewActivityList, int startAt, int itemsCount)
	{
		if(anewActivityList != null && anewActivityList.size() > 0)
		{
			// 优先出现当前spotlight活动
			CMActivityModel spotlightActivity = anewActivityList.get(0);
			
			Message bannerShowMsg = bannerHandler.obtainMessage(1, spotlightActivity.name);
			bannerHandler.sendMessage(bannerShowMsg);
			
			int size = anewActivityList.size();
			int mostSize = 3;
			int limitSize = size > mostSize ? mostSize : size;
			for(int i = 1; i < limitSize; i++) 
			{
				CMActivityModel item = anewActivityList.get(i);
				
				Message msg = bannerHandler.obtainMessage(2, item.name);
				bannerHandler.sendMessageDelayed(msg, 500 + 2000 * i);
			}
			
			bannerHandler.sendEmptyMessageDelayed(3, 500 + 2000 * limitSize);
		}
	}
	
	public void onActivityListRequestInvalidSIDResponse()
	{
	}
	
	public void onActivityListReqeustFailed(String errCode)
	{
	}
	
	/**
	 * Non-cancellable dialog when no butterflies were found: Cancel ends the searching state and
	 * enables the buttons, the other button runs the personal butterfly check.
	 */
	private void showNoButterflyDialog()
	{
		AlertDialog.Builder normalPromptDialog = new AlertDialog.Builder(this);
        
		normalPromptDialog.setMessage(R.string.cm_label_no_butterfly_and_try);
		normalPromptDialog.setCancelable(false);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                
                FlyActivity.this.mProgressStatus = 100;
				FlyActivity.this.mSearchingProgressBar.setProgress(FlyActivity.this.mProgressStatus);
				FlyActivity.this.mSearchingLayout.setVisibility(View.GONE);
				mCatchPromptLayout.setVisibility(View.GONE);
				
				FlyActivity.this.mActivityButton.setEnabled(true);
				FlyActivity.this.mMuseumButton.setEnabled(true);
				FlyActivity.this.mNavBackButton.setEnabled(true);
				FlyActivity.this.mPersonalButterflyButton.setEnabled(true);
				btnChangeBack.setEnabled(true);
            }
        };
        normalPromptDialog.setNegativeButton(R.string.cm_button_cancel, listener);
        
        listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                
                disableButtons();
                
        		showProgressDialog();
        		
        		// 检查个人蝴蝶，若没有则提示没有更多蝴蝶
        		CheckPrivater checkPrivater = new CheckPrivater();
        		checkPrivater.checkPrivate(FlyActivity.this, new CheckPrivater.CompleteListener()
        		{
        			public void onComplete(int result)
        			{
        				FlyActivity.this.mPersonalButterflyButton.setEnabled(true);
        				
        				dismissProgressDialog();
        				// A result of 0 from CheckPrivater shows the no-more-butterflies dialog;
        				// only the personal button is re-enabled here.
        				if(result == 0)
        				{
	        				showNoMoreFlysDialog();
        				}

        			}
        		});
            }
        };
		normalPromptDialog.setPositiveButton(R.string.fly_activity_btn_personal_butterfly, listener);

        normalPromptDialog.show();
        
	}

    /**
     * Session data for the current user; uid may be replaced later by the id the database returns
     * in addAccount.
     */
    class LoginStatusModel {
        public long uid;
        public String sid;
        public String ecode;
        public String userName;
        public String userNick;
    }
}
