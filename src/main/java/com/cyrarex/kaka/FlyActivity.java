package com.cyrarex.kaka;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.util.TaoLog;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrarex.kaka.catchme.CMActivityDALHelper;
import com.cyrarex.kaka.catchme.CMCameraView;
import com.cyrarex.kaka.catchme.CMGLSurfaceView;
import com.cyrarex.kaka.catchme.CMImgDownloader;
import com.cyrarex.kaka.catchme.activity.CMActivityListActivity;
import com.cyrarex.kaka.catchme.flyButterflys.FlyButterProperties;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.views.CMButterflyTypePicker;
import com.cyrarex.kaka.catchme.views.CMLotteryMarqueeView;
import com.cyrarex.kaka.location.LocationInfo;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.util.Utils;
import java.util.ArrayList;

/**
 * Camera catch screen. It wires the camera preview, the GL butterfly view, the type picker and the
 * bottom bar, then fetches butterflies once auto-login reports back through mAutoLoginHandler.
 */
public final class FlyActivity extends KakaLoadActivity implements SurfaceHolder.Callback, CMImgDownloader.ImgDownloaderListener, CMGLSurfaceView.ButterInSightListener, CMButterflyTypePicker.CMButterflyTypePickerButtonOnClickCallback, PopupWindow.OnDismissListener, CMActivityDALHelper.ActivityListActivityResponseListener {

    SurfaceView mCameraPreview; //PreviewLayer,camera Manager
	boolean bHasSurface=false;
	CMCameraView  mCamView;
    Camera mCamera;
    ImageView mImgAimingBox; //aimingBox
    int[] mAimingBoxSize;

    CMGLSurfaceView mGLView;	
    

    ArrayList <CMButterflyModel> mButterflyList;
    ApiRequestMgr mReqMgr;
    FlyActivityDALHelper mDALHelper;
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
    private int msgNum;
    public Button btnChangeBack;
    
    public int neverFlyPersonal;
    final Handler mUIThreadHdl = new Handler();
    
    boolean mIsPaused;
    int mCatchedIdx;
    
    boolean netsIsUp = false;
    Handler handler = new Handler();
    private int mProgressStatus = 5;
    Thread progressThread = null; 
    boolean isFliedAway = false;
    private int requestTimes;

    public Button selectButton;
    public CMButterflyTypePicker mButterflyTypePicker;
    public View pickerMaskView;
    private ImageView msgTipView;
    public TextView tipNew;
    
    public int selectedButterflyType; //目标蝴蝶类型
    Handler mAutoLoginHandler;
    private String mSid, mEcode;
    private boolean isLoginCanceled = false;
    private boolean hasMsg = false;

    private static String mLuckyDrawToken = "";
    //for catch
    
    int mScrWidth, mScrHeight;

    boolean mIsFirstRender;
    
    Object syncCamera = new Object();

    public static final String msgNumIntentExtraName = "FlyActivityMsgNumIntentExtraName";
    public static final int WHAT_SHOW_BANNER = 1;
    public static final int WHAT_UPDATE_MESSAGE = 2;
    public static final int WHAT_DISMISS_MESSAGE = 3;
    private BannerHandler bannerHandler = new BannerHandler();

    public static final String isActivityBasedIntentExtraName = "FlyActivityIsActivityBasedIntentExtraName";
    public boolean isActivityBased;
    public static final String specialEventActivityIdIntentExtraName = "FlyActivitySpecialEventActivityIdIntentExtraName";
    public long specialEventActivityId;
    public boolean activityNotificationAlreadyBeenShown;
    public Button activityNotificationBanner;
    
    public static final int PERSONAL_BUTTERFLY_REQUEST_CODE = 8888;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the page name is already in place while the base onCreate
        // runs.
        Page_Name = "Page_CatchMe";
        super.onCreate(savedInstanceState);
        TaoLog.Logd("cm_", "fly activity: onCreated");

        mIsPaused = false;
        // Type 8 is the default target. The same value replaces a stored type of 0 after login.
        selectedButterflyType=8; //默认目标蝴蝶类型
        neverFlyPersonal = 1;
        // Keeps the display awake while the user is aiming the camera.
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
            
        mImgAimingBox = (ImageView) findViewById(R.id.fly_activity_sight_imageview);        
        if (mImgAimingBox != null) {
            mImgAimingBox.setEnabled(false);
        }
        else{
            mImgAimingBox=null; //cannot load aiming box from xml
        }

        mIsFirstRender = true;      
        mButterflyList = null;           
        mReqMgr = null;		
    	mDALHelper = null;
        mLoginStatusModel = null;

        CMImgDownloader.getInstance().initDownloader(getApplicationContext()); //initialize image downloader

        //load ui resource (butterfly catch prompt) from xml
        ImageView catchPromptImageView = (ImageView) findViewById(R.id.fly_activity_sight_catch_prompt);
        // The cast requires the prompt image's drawable to be an AnimationDrawable, or a
        // ClassCastException is thrown here.
        mCatchPromptDrawable = (AnimationDrawable) catchPromptImageView.getDrawable();
        mCatchPromptLayout = (LinearLayout) findViewById(R.id.fly_activity_sight_catch_prompt_layout);
        mCatchPromptLayout.setVisibility(View.VISIBLE);
        mBottomBarLayout = (FrameLayout) findViewById(R.id.fly_activity_bottom_bar_layout);
        if (mCatchPromptDrawable != null) {
            // Stopping first makes start() replay the animation from its first frame even if it
            // was already running.
            mCatchPromptDrawable.stop();
            mCatchPromptDrawable.start();        
        }

        mCatchBannerLayout= (FrameLayout) findViewById(R.id.fly_activity_catch_banner);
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
        CMLotteryMarqueeView marqueeView = new CMLotteryMarqueeView(this, null);
        mLotteryMarqueeFrame.addView(marqueeView); 
        mLotteryMarqueeFrame.setVisibility(View.GONE);
        
        mActivityButton = (Button) findViewById(R.id.fly_activity_btn_message_list);
        mMuseumButton = (Button) findViewById(R.id.fly_activity_btn_museum);
        mNavBackButton = (Button) findViewById(R.id.fly_activity_btn_back);
        mPersonalButterflyButton = (Button) findViewById(R.id.fly_activity_btn_personal_butterfly);
        msgTipView = (ImageView) findViewById(R.id.fly_activiy_icon_message_notification_tip);
        
        // The bottom-bar buttons start disabled, so nothing can be tapped before the screen is
        // ready.
        mActivityButton.setEnabled(false);
        mMuseumButton.setEnabled(false);
        mNavBackButton.setEnabled(false);
        mPersonalButterflyButton.setEnabled(false);
        
        msgTipView.setVisibility(View.GONE);

        msgNumView = (TextView) findViewById(R.id.fly_activity_icon_msg_num);
        msgNumViewLayout = (FrameLayout) findViewById(R.id.fly_activity_icon_msg_num_layout);

        // Each extra is read once and then removed from the intent, so a later read of the same
        // intent gets the default value instead of the old one.
        msgNum = getIntent().getIntExtra(msgNumIntentExtraName, 0);
        getIntent().removeExtra(msgNumIntentExtraName);
        // Counts of 1 to 99 are shown as digits and 100 or more as "N". For example, 42 shows "42"
        // and 150 shows "N". A count of 0 or below hides the badge.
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
        mButterflyTypePicker = new CMButterflyTypePicker(this);
        mButterflyTypePicker.setOnDismissListener(this);
        pickerMaskView = (View)findViewById(R.id.fly_activity_mask);      
        pickerMaskView.setVisibility(View.INVISIBLE);
        // Tapping the mask closes the picker sheet and hides the mask together, so the two never
        // get out of step.
        pickerMaskView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    mButterflyTypePicker.dismissSheet();
                    dismissMask();
                }
        
            });

        tipNew = (TextView) findViewById(R.id.fly_activity_icon_new);
        tipNew.setVisibility(View.GONE);      
        
        activityNotificationBanner = (Button) findViewById(R.id.fly_activity_activity_notification_banner);
        activityNotificationBanner.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Buttons are disabled before the activity list opens, which blocks a second tap
                // from starting it twice.
                disableButtons();
                Intent i = new Intent(FlyActivity.this, CMActivityListActivity.class);
                startActivity(i);
            }
        });
        activityNotificationAlreadyBeenShown = false;
        mLotteryCatchUnsuccessLabel = (TextView) findViewById(R.id.fly_activity_label_catch_unsuccess);
        mLotteryCatchUnsuccessLabel.setVisibility(View.GONE);        
        // Butterflies are fetched by activity only when this flag is true and
        // specialEventActivityId is non-zero. An id of 0, which is also the default when the extra
        // is missing, falls back to the normal request.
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
            // what == 1 means auto-login succeeded. Any other value is treated as failure and
            // opens the login screen after 2000 ms.
            public void handleMessage(Message msg) {
                TaoLog.Logd("cm_fly", "autologin handler");
                if(msg.what == 1){ //success
                    mSid = Login.getInstance(FlyActivity.this).getSid();
                    mEcode = Login.getInstance(FlyActivity.this).getEcode();
                    TaoLog.Logd("cm_fly", "autologin success");
                    // On the first success the model is created and the account is added. On later
                    // successes only the cached fields are refreshed and addAccount is not called
                    // again. Both paths reset the personal butterfly activity.
                    if (mLoginStatusModel == null) {
                        mLoginStatusModel = new LoginStatusModel();
                        // Long.valueOf parses the user id string and throws NumberFormatException
                        // if the string is not a number.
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
    
                    // A uid of 0 skips the per-user message DB and the stored preferences, so the
                    // picker label and the "new" tip keep their current state.
                    if (mLoginStatusModel != null && mLoginStatusModel.uid != 0) {
                        mDALHelper.createMsgDB(mLoginStatusModel.uid);
                        selectedButterflyType = mDALHelper.mSqlProvider.getSelectedButterflyType(mLoginStatusModel.uid);
                        // A stored type of 0 is treated as unset and becomes the default 8.
                        if (selectedButterflyType == 0) {
            				selectedButterflyType=8;
            				}
        				// Only types 7 (personal) and 8 (others) change the picker label. Any
        				// other value leaves the text as it was.
        				switch (selectedButterflyType) {
        					case 7:
        						selectButton.setText(R.string.str_catchme_fly_activity_btn_picker_personal);
        						break;
        					case 8:
        						selectButton.setText(R.string.str_catchme_fly_activity_btn_picker_others);
        						break;
        				}
                        neverFlyPersonal = mDALHelper.mSqlProvider.getNeverPersonalFlyStatus(mLoginStatusModel.uid);
                        // The "new" tip shows only while the stored status is exactly 1.
                        if(neverFlyPersonal == 1){
            				tipNew.setVisibility(View.VISIBLE);
            			}else{
            				tipNew.setVisibility(View.GONE);
            			}           
                    }
    
                    // Screen size is read only once, on the first successful login. Later logins
                    // keep the first measured values.
                    if (mIsFirstRender) {
                        mIsFirstRender = false;                
                        DisplayMetrics dm = new DisplayMetrics(); 
                        getWindowManager().getDefaultDisplay().getMetrics(dm); 
                        mScrWidth = dm.widthPixels;
                        mScrHeight = dm.heightPixels;
                    }                
    
                    // The clear runs under the list's own lock, so code that synchronizes on the
                    // same list never sees it half-cleared.
                    if (mButterflyList != null) { //cache
                        synchronized(mButterflyList) {
                            mButterflyList.clear();
                        }
                    }

                    // -1 means no butterfly is marked as caught for the new batch.
                    mCatchedIdx = -1;
                    LocationInfo locationInfo = getCurrentLocation();
                    // Both requests take longitude before latitude. When no location is available,
                    // 0.0, 0.0 is sent in its place.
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

                    // The GL view resumes only after the butterfly request has been sent.
                    mGLView.onResume();        
                } else {
                    TaoLog.Logd("cm_fly", "autologin failed");
                    // Posted on the UI-thread handler so the login screen opens 2000 ms after the
                    // failure.
                    mUIThreadHdl.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startLoginActivity();
                            
                        }}, 2000);
                }
            }
        };
        
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the login screen. A result of 0 (Activity.RESULT_CANCELED) means the
        // user backed out, so this screen closes as well.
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
        // Result 1000 from the personal butterfly screen carries a FlyButterProperties.Properties
        // under "KEY_PRO". The check also skips other result codes, where data may carry no extra.
        if(PERSONAL_BUTTERFLY_REQUEST_CODE == requestCode && resultCode == 1000){
        	FlyButterProperties.Properties properties = (FlyButterProperties.Properties) data.getSerializableExtra("KEY_PRO");
        	showFlySuccessDialog(properties);
        }
        
    }

    /**
     * Success is reported as a toast rather than a dialog.
     */
    public void showFlySuccessDialog(FlyButterProperties.Properties properties) {


        Utils.makeToast(getMessage(properties));
	}

    public String getMessage(FlyButterProperties.Properties properties) {
		String msg = getString(R.string.fly_fly_success);
		// The fly_fly_success string is used as a format pattern with butterflyTotal as its single
		// argument. For example, a pattern "%d flown" with a total of 3 gives "3 flown".
		return String.format(msg, properties.butterflyTotal);
	}

    /**
     * Holds the signed-in user's details. The auto-login handler fills it, and a uid of 0 means no
     * usable user.
     */
    class LoginStatusModel {
        public long uid;
        public String sid;
        public String ecode;
        public String userName;
        public String userNick;
    }
}
