/*
 * Runs the camera scanning screen: it opens the camera on a preview surface, switches between scan
 * modes, and turns decoder and network results into progress dialogs, result dialogs and
 * activities. switchSwitchMode is the single place where a mode is applied: it shows and hides the
 * overlay views and tells DecodeImpl what to decode. The decoder, network callbacks, broadcast
 * receivers and dialogs report back as Messages on mHandler, and handleMessage dispatches them.
 * Lifecycle order matters: onCreate runs init and registers receivers, onCreateView binds the
 * views, onResume or surfaceCreated calls initTab to open the camera, and onPause calls destroyTab
 * to close it. Shared state is mCameraType, mCurScanType, backType (the mode to return to),
 * bDialogMode and the inherited isProgressing flag, which gates whether late results are still
 * wanted.
 */
package com.cyrarex.kaka;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.taobao.apirequest.ApiID;
import android.taobao.apirequest.ApiProxy;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.apirequest.MultiTaskAsyncDataListener;
import android.taobao.chardet.StringUtils;
import android.taobao.imagebinder.ImageBinder;
import android.taobao.imagebinder.ImagePoolBinder;
import android.taobao.threadpool2.SingleTask;
import android.taobao.util.NetWork;
import android.taobao.util.SafeHandler;
import android.taobao.util.TaoLog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyrarex.kaka.business.getmessage.Data;
import com.cyrarex.kaka.business.getmessage.Request;
import com.cyrarex.kaka.business.getmessage.Response;
import com.cyrarex.kaka.camera.CameraManager;
import com.cyrarex.kaka.camera.decoding.DecodeImpl;
import com.cyrarex.kaka.catchme.CMButterflyRequest;
import com.cyrarex.kaka.catchme.CMCheckMsgNumHelper;
import com.cyrarex.kaka.catchme.CMSimpleDialog;
import com.cyrarex.kaka.db.KakaDbAdapter;
import com.cyrarex.kaka.decode.DecodeResult;
import com.cyrarex.kaka.decode.KakaDecode;
import com.cyrarex.kaka.express.ExpressCodeResolver;
import com.cyrarex.kaka.express.ExpressResult;
import com.cyrarex.kaka.fragment.ITabFragment;
import com.cyrarex.kaka.location.LocationChangeListener;
import com.cyrarex.kaka.location.LocationInfo;
import com.cyrarex.kaka.location.LocationService;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.login.LoginActivity;
import com.cyrarex.kaka.mtop.CodeApiResponse;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.mtop.KakaApiResponse;
import com.cyrarex.kaka.mtop.model.OrderCell;
import com.cyrarex.kaka.mtop.model.OrderInfo;
import com.cyrarex.kaka.mtop.model.ProductInfo;
import com.cyrarex.kaka.posterscanning.KakaPosterScanningResActivity;
import com.cyrarex.kaka.posterscanning.KakaScanningModel;
import com.cyrarex.kaka.ssologin.KakaSSOLoginTask;
import com.cyrarex.kaka.ugc.UgcDailog;
import com.cyrarex.kaka.ugc.UgcRewardDailog;
import com.cyrarex.kaka.ugc.UgcUploadService;
import com.cyrarex.kaka.ugc.UgcWillUpdateDialog;
import com.cyrarex.kaka.util.BuiltConfig;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.KakaMediaProvider;
import com.cyrarex.kaka.util.Utils;
import com.cyrarex.kaka.view.BannerTipMessageView;
import com.cyrarex.kaka.view.CameraLocateView;
import com.cyrarex.kaka.view.ExpressDialogFragment;
import com.cyrarex.kaka.view.IKaDialogCallback;
import com.cyrarex.kaka.view.KaDialogFragment;
import com.cyrarex.kaka.view.PcLoginDialogFragment;
import com.cyrarex.kaka.view.ProductDialogFragment;
import com.cyrarex.kaka.view.QrInternetDailogFragment;
import com.cyrarex.kaka.view.QrTaoGoodsDailogFragment;
import com.cyrarex.kaka.view.QrTaoShopDailogFragment;
import com.cyrarex.kaka.view.QrTextDialogFragment;
import com.cyrarex.kaka.view.RoundScanView;
import com.cyrarex.kaka.view.SearchBar;
import com.cyrarex.kaka.view.UpdateDialogFragment;
import com.cyrarex.kaka.view.WebViewDialogFragment;
import com.taobao.statistic.TBS;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CaptureFragment extends KaFragment implements SurfaceHolder.Callback,View.OnTouchListener,IKaDialogCallback,DialogInterface.OnCancelListener,ITabFragment,LocationChangeListener,android.os.Handler.Callback, View.OnClickListener, CMCheckMsgNumHelper.CMCheckMsgNumHelperListener, CMCheckMsgNumHelper.CMServerTimeRequestListener, WebViewDialogFragment.WebViewDialogFragmentListener, KakaSSOLoginTask.SSOLoginCallback {

	
	/**
	 * True while the text search bar is shown. It is set in showTextSearchBar and cleared by
	 * hideTextSearchBar, destroyTab and closeSearchBarIfNeeded; the mask touch and cancel handlers
	 * only close the bar while it is true.
	 */
	private boolean                 bTextSearchMode;
	
	/**
	 * Torch state. setFlashlightMode toggles it together with the button icon. destroyTab resets
	 * it to false because the camera is closed, and onResume resets the icon to match.
	 */
	private boolean                 bFlashOn;
	
	/**
	 * Set from MSG_TAB_CHANGE. initTab uses it to choose between real scanning and plain preview
	 * when the camera comes back.
	 */
	private boolean                 bTabVisible;

	private SurfaceView             mPreView;
	
	private SoundPool               mSoundPool;

	private CameraLocateView        mLocateView;
	
	private ImageButton             mScanTorch;

	private SearchBar               mSearchBar;
	
	private FrameLayout             mask;
	
	private View 					mContainer;
	
	private BannerTipMessageView 	mStatusIndicator;

	/**
	 * Request code for the gallery pick started in onClick; onActivityResult matches it to start a
	 * local picture decode.
	 */
	private static final int REQUEST_CODE_GET_ALBUM = 998;
	
	/**
	 * Request code for the sign-in started from the PC login flow. A resultCode of 1 under this
	 * code shows the PC login dialog. The express-order sign-in uses the literal request code 1
	 * instead.
	 */
	private static final int LOGIN_REQUEST_CODE = 999;

	private KakaDbAdapter mDbAdapter;
	
	private DecodeImpl        mDecodeImpl;
	
	private ImageBinder       mImageBinder;
	
	/**
	 * Round overlay, made visible only in TRADEMARK mode. initCamera sizes it from the preview
	 * surface.
	 */
	RoundScanView roundScan;
	
	FrameLayout        mPosterScanningHud;
	
	FrameLayout        mPosterScanningHudAnimation;
	
	ImageView          mPosterScanningHudRipple;
	
	LinearLayout       mPosterScanningFailSemiModal;
	
	View               mPosterScanningTapReceiver;
	
	RelativeLayout mBarScanView;
	
	private BroadcastReceiver       mReceiver;
	
	private BroadcastReceiver		mCheckRefreshReceiver;
	
	/**
	 * Mode last applied by switchSwitchMode, written at the end of a switch. handleBarApiSuccess
	 * reads it to detect search mode, and both onCancel methods read it to detect POSTER.
	 */
	int                mCurScanType;
	
	/**
	 * Static, so each new fragment's init replaces the instance. The camera itself is opened only
	 * in initCamera and closed in destroyTab.
	 */
	public static CameraManager    mCm;
	
	/**
	 * IDs of pending API calls. cancelHttpRequest cancels each of them, and dismissProgressDialog
	 * clears the list so later cancels skip finished calls.
	 */
	private List<ApiID>                  mApiIds;
	
	/**
	 * Built with this as its Callback, so every message sent here reaches handleMessage. It is
	 * passed to DecodeImpl, ExpressCodeResolver and several dialogs so they can report back.
	 */
	private SafeHandler			    mHandler;
	
	/**
	 * Handler given to Login.autologin when the server reports an invalid sid; its switch handles
	 * no message codes of its own.
	 */
	private SafeHandler             mLoginHander;
	
	private KakaApiProcesser  mKakaApi;
	
	ApiRequestMgr mReqMgr = ApiRequestMgr.getInstance();
	
	private ImageButton btnShowTextSearchBar;
	private ImageButton btnStartAboutActivity;
	
	private ImageButton mTradeMarkAbout;
	
	/**
	 * Ten seconds of trademark scanning before the timer stops the round scan.
	 */
	private static final long KAKA_TRADEMARK_DELAY = 10000;
	
    /**
     * Message code for mTradeMarkTimerHandler. That handler is separate from mHandler, so this
     * code cannot collide with the MsgWhat values.
     */
    private static final int KAKA_TRADEMARK_TIMER_EXPIRED = 1024;
	
	/**
	 * True between surfaceCreated and surfaceDestroyed; initTab opens the camera only when it is
	 * true.
	 */
	private boolean bHasSurface = false;

	
	/**
	 * host activity context
	 */
	private Context  mContext;

    /**
     * Application context, used by hasLogin() for Login and resources.
     */
    public Context context = KakaApplication.getContext();

    /**
     * Page loaded into a WebViewDialogFragment after a trademark is recognised
     * (MSG_TRADEMARK_SUCCESS).
     */
    private final String logoUrl = "http://m.taobao.com/channel/act/etao/kaka_cokeactivity.html";
    
	/**
	 * true while a KaDialogFragment shown by this fragment is visible,
	 * reset in onDismiss() / onCancel()
	 */
	public boolean bDialogMode;
	
    /*
     * switchSwitchMode() 可以用backType，表示以前的状态 backType = 1 （扫图条码） backType = 2 （扫海报） backType =
     * 3 （扫二维码 ,目前没有这种模式）
     */
    int backType;

    /**
     * login related token, sid, nick, etc
     */
    private String mSid;
    /**
     * Filled by hasLogin() just before building the server-time request.
     */
    private String mEcode;
    private String nick;
    /**
     * Token carried by the PC login messages. It is kept here across the sign-in activity so that
     * onActivityResult can still build the PC login dialog.
     */
    private String token;
    private String autoLoginToken;
    
    /**
     * Result of the last session check made by the hasLogin() method, which shares this name. The
     * MSG_PC_LOGIN_HASLOGIN case reads it.
     */
    boolean hasLogin = false;
    
    /**
     * Set in onActivityResult after the express-order sign-in. onResume then posts
     * MSG_REQUEST_TAOEXPRESSORDER, and that handler clears it.
     */
    boolean needRequestExpressCode = false;
    
	/**
	 * Mode IDs accepted by switchSwitchMode and stored in mCameraType, mCurScanType and backType.
	 * mCameraType also uses -1 to mean that no mode has been applied yet.
	 */
	final static class ScanType { 
		 public final static int PREVIEW     = 0; 
		 public final static int SCAN        = 1; 
		 public final static int POSTER      = 2; 
		 public final static int LOCALSCAN   = 3;
		 public final static int SEARCHLSCAN = 4;
		 public final static int TRADEMARK   = 5;
	}
	
	/**
	 * what codes handled by handleMessage. They all share one switch, so every value must stay
	 * distinct. MSG_EMPTY is passed to reqPosterShot as its reply code.
	 */
	public interface MsgWhat {
		public static final int MSG_EMPTY = -1;
		public static final int MSG_DECODE_SUCCESS 		= 0x01;
		public static final int MSG_SWITCH_MODE    		= 0x02;
		public static final int MSG_SHOW_SEARCH_MODE        = 0x03;
		public static final int MSG_BAR_API_RESULT         = 0x04;
		public static final int MSG_QR_API_RESULT          = 0x05;
		public static final int MSG_UNKOWN_API_RESULT      = 0x06;		
		public static final int MSG_SHOW_PROGRESS          = 0x07;
		public static final int MSG_TAOEXPRESS_API_REQUEST = 0x08;
		public static final int MSG_TAOEXPRESS_API_SESSIONVALID = 0x09;
		public static final int MSG_REQUEST_TAOEXPRESSORDER = 0x0a;
		public static final int MSG_LOCAL_DECODE_FAILED = 0x0b;
		public static final int MSG_LOCAL_DECODE_SUCCESS = 0x0c;
		public static final int MSG_TAB_CHANGE = 0x0d;
		public static final int MSG_TRADEMARK_SUCCESS = 0x0e;
		public static final int MSG_PC_LOGIN = 0x0f;
		public static final int MSG_WAP_LOGIN = 0x10;
		public static final int MSG_LOGIN_FAIL = 0x11;
		public static final int MSG_PC_LOGIN_HASLOGIN = 0x14;

	    /**
	     * Poster-scanning stages, sent to mHandler in the order autofocus, processing, then failed
	     * or pushaction.
	     */
	    public static final int MSG_POSTERSCANNING_MAINUI_AUTOFOCUS = 10001;
	    public static final int MSG_POSTERSCANNING_MAINUI_PROCESSING = 10002;
	    public static final int MSG_POSTERSCANNING_MAINUI_FAILED = 10010;
	    public static final int MSG_POSTERSCANNING_MAINUI_NETWORKPROBLEM = 11111;
	    public static final int MSG_POSTERSCANNING_MAINUI_PUSHACTION = 10086;
	}
	
    /**
     * Called from onCreate after mContext is set, because the SoundPool load, CameraManager and
     * CMCheckMsgNumHelper setup all use it.
     */
    private void init() {
		TaoLog.Logd("_ray", "cap frag : init");
    	bDialogMode  = false;
    	mImageBinder = new ImagePoolBinder(R.anim.image_load, "capture", (Application) KakaApplication.getContext(), 1, 0);
    	mDbAdapter   = KakaDbAdapter.getInstance();
        // try to init sound pool
        mSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        try {
            // If the load fails, playSound later catches its own error, so scanning continues
            // silently.
            mSoundPool.load(mContext, R.raw.scan, 1);
        } catch (Exception err) {
            // a missing scan sound is not fatal
        }

        mKakaApi      = KakaApiProcesser.getInstance();

        // Only constructs the manager; the driver is opened in initCamera once a surface exists.
        mCm        = new CameraManager(mContext);
        mHandler   = new SafeHandler(this);
        mReceiver  = new InterReceiver();
        mCheckRefreshReceiver = new UgcRefreshReceiver();
        mLoginHander = new SafeHandler() {
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    default:
                        break;
                }
            }
        };
        // When the trademark timer fires, the round view stops and the decoder returns to PREVIEW,
        // so no frames are decoded until the user taps the stop view, which re-arms the timer.
        mTradeMarkTimerHandler = new SafeHandler() {
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
					case KAKA_TRADEMARK_TIMER_EXPIRED:
						roundScan.switchViewMode(RoundScanView.VIEW_MODE.MODE_STOP);
						mDecodeImpl.setPreviewSymbolic(ScanType.PREVIEW);
						break;
                    default:
                        ;
                }
            }
        };
        
        // onLocationGot then fetches the banner messages each time a location is delivered.
        LocationService.getInstance().addLoctionListener(this);
    }
    
    /**
     * start login activity for taoexpress valid
     * 
     * @param result
     */
    private void startLoginActivityForTaoExpressValid(ExpressResult result) {
    	// Keeps the result so that requestTaoExpressOrder can reuse it after sign-in. The activity
    	// is started with request code 1, which onActivityResult turns into
    	// needRequestExpressCode.
    	expressResult = result;
        Intent intent = new Intent(mContext, LoginActivity.class);
        (getActivity()).startActivityForResult(intent, 1);
    }
    
    /**
     * TaoexPress Order Request,Notice: ONLY HANDLE TAO EXPRESS NOW!
     */
    private void requestTaoExpressOrder() {
    	
        // Takes the pending result and clears the field first, so repeated resumes send the order
        // request only once.
        ExpressResult tmpExpRes = expressResult;
        expressResult = null;
        if(tmpExpRes != null) {
        	// start show progress dialog
        	showProgressDialog();
        	
        	// prepare to send request
        	ExpressCodeResolver resolver = new ExpressCodeResolver();
        	// The resolver reports back through mHandler, and the progress dialog shown above
        	// gates that answer through isProgressing.
        	resolver.handleTaoExpress(tmpExpRes, mContext, mHandler);
        }
    }
    
    /**
     * process tao api response including:
     * 1. progress dialog dismiss
     * 2. api response handling by msg.arg1:
     * 
     *   0    order info, navigate to ExpressOrderActivity
     *   1    server error
     *   2    express result, navigate to ExpressActivity
     * 
     * @param msg
     */
    private void handleTaoApiResponse(Message msg) {
    	dismissProgressDialog();
 
    	// Any arg1 other than 0, 1 or 2 shows nothing but still switches the mode below.
    	int what = msg.arg1;
    	
    	if(what == 0) {
        	CodeApiResponse  resp = (CodeApiResponse)msg.obj;
        	OrderInfo orderInfo = (OrderInfo)resp.parseObj;
        	
        	List<OrderCell> list  = orderInfo.orderList;
        	ExpressResult result  = orderInfo.result;
        	
            Intent intent = new Intent(mContext, ExpressOrderActivity.class);
            // The extra must be an ArrayList, so the order list is cast; any other List type would
            // throw ClassCastException here.
            intent.putExtra("ordercell_list", (ArrayList<OrderCell>)list);
            intent.putExtra("section", result.selections);
            intent.putExtra("shopname", orderInfo.shopName);
            intent.putExtra("orderId", orderInfo.orderId);
            intent.putExtra("orderStatusCode", orderInfo.orderStatus);
            intent.putExtra("company", result.companyName);
            intent.putExtra("expressno", result.mExpressCode);
            	
        	startActivity(intent);
    	}
    	else if(what == 1) {
        	Utils.makeToast(R.string.server_error);
    	}
    	else if(what == 2) {
        	ExpressResult result  = (ExpressResult)msg.obj;
        	
        	Intent intent = new Intent(mContext, ExpressActivity.class);
        	intent.putExtra("section", result.selections);
        	intent.putExtra("company", result.companyName);
        	intent.putExtra("expressno", result.mExpressCode);
        	
    		startActivity(intent);
    	}
    	
    	// The fragment always returns to SCAN afterwards, whatever backType held.
    	switchSwitchMode(1);
    }
    
   
    
    /**
     * handling unkown code results
     * 
     * 
     * @param msg
     */
    private void handleUnkownCodeApiSuccess(Message msg) {
    	
    	// The scanned text is passed in the message's Bundle under "code".
    	String code         = msg.getData().getString("code");
        KaDialogFragment productFragment = null;
        
    	// With arg1 0 the dialog gets no handler and no list (its mode is 0). With arg1 1 it gets
    	// the string list from obj plus mHandler to report back. Any other arg1 shows nothing.
    	if(msg.arg1 == 0) {
         	 ArrayList<String> ydb = null;
         		 productFragment = ExpressDialogFragment.newInstance(null, code, ydb, 0, true);
        		 showKaFragmentDialog(productFragment);
    	}
    	else if(msg.arg1 == 1) {
    		
    		ArrayList<String> obj = ((ArrayList<String>)msg.obj);
			productFragment = ExpressDialogFragment.newInstance(mHandler, code, (ArrayList<String>)msg.obj, 1, true);
			showKaFragmentDialog(productFragment);
    		
    	}
    }
    
    /**
     * arg1 1 means a response arrived in obj and arg2 chooses the result kind; arg1 0 means a
     * network error. On success with an arg2 other than 0, 1 or 2, nothing is shown and the mode
     * stays where decode success left it (PREVIEW).
     */
    private void handleBarApiSuccess(Message msg) {
       	dismissProgressDialog();

    	if(msg.arg1 == 1) {
        	CodeApiResponse resp  = (CodeApiResponse)msg.obj;
        	if(resp.success) {

        		int type = msg.arg2;

        		if(type == 0) {
        			// user wonderful code success
                 	ProductInfo pInfo  = (ProductInfo)resp.parseObj;
                 	ProductDialogFragment productFragment = null;
                 	
        			productFragment = ProductDialogFragment.newInstance(pInfo.bRebate, 0, pInfo.code, pInfo.onLinePrice, pInfo.offLinePrice, pInfo.pic, pInfo.title, pInfo.jsonData, pInfo.onLineTitle, pInfo);
                	showKaFragmentDialog(productFragment);
        		
        		}
        		else if(type == 1) {
        			// need UGC
        			showUGCDialog(resp.strCode);
        		}

        		else if(type == 2) {
        			// wonderful dialog not ready
        			showWillUpdateDialog(resp.strCode);
        		}
        	}
        	else {
        		// if search mode show search result
        		if(mCurScanType == ScanType.SEARCHLSCAN ) {
        			// When a lookup fails in search mode, the typed code falls back to a web
        			// search. For example, "123" fails the lookup and opens the search page with
        			// "123". UTF-8 is always supported, so the empty catch cannot leave the
        			// keyword unencoded in practice.
        			String keyWord    = resp.strCode;
                	try {
                		keyWord = URLEncoder.encode(keyWord, "UTF-8");
                	} catch (UnsupportedEncodingException e) {
                	}
    				startTextSearchActivity(keyWord);
        		}
        		else {
        			// The server's errInfo text is shown when present; otherwise the generic
        			// server error is shown.
        			if(StringUtils.isEmpty(resp.errInfo))
        				Utils.makeToast(R.string.server_error);
        			else
        				Utils.makeToast(resp.errInfo);
        		}
        		// Returns to the mode chosen before the scan. After a search-mode lookup this is
        		// the mode in effect before the search bar opened, because SEARCHLSCAN does not
        		// change backType.
        		switchSwitchMode(backType);
        	}
    	}
    	else if(msg.arg1 == 0){
    		// arg1 0 means no response, so a network error is shown and scanning resumes.
    		Utils.makeToast(R.string.net_error);
    		switchSwitchMode(backType);
    	}

    }
   
    /**
     * -1 until the first switch; initTab treats -1 as a first start and picks SCAN. destroyTab
     * later sets it to PREVIEW, so later resumes use backType instead.
     */
    private int mCameraType = -1;
    /**
     * Set when a poster scan is cancelled, so that a late MSG_POSTERSCANNING_MAINUI_FAILED does
     * not pop the failure panel. It is cleared in onResume and after that message is handled.
     */
    private boolean isCanceled;
    
    /**
	 * Handle  the current camera mode type
	 *  
	 * <code>-1</code>        none         				default type
	 * <code>0</code>         PREVIEW      				only preview mode 
	 * <code>1</code>         SCAN         				scanMode user barCode,qrCode 
	 * <code>2</code>         POSTER    					poster mode  
	 * 3			 		  LOCALSCAN						local qr code decode
	 * 4                      SEARCHLSCAN                   text search mode
	 * 5                      TRADEMARK                     trademark scan mode
	 */
    private void switchSwitchMode(int type) {
    	
    	// Logged with both values, which helps trace why a switch was skipped.
    	TaoLog.Logd("_p", String.format("current cam type: %1$d target type: %2$d", mCameraType, type));
    	// A switch does nothing before initCamera builds the decoder, or when the mode is
    	// unchanged. Asking again for the current mode therefore does not re-request focus or
    	// frames; go through PREVIEW first to force a restart.
    	if(mDecodeImpl != null && mCameraType != type)
    	{
    		mCameraType=type;
        	// Every real switch drops a pending trademark timeout; only TRADEMARK arms it again.
        	cancelPreviousTradeMarkTimerMessage();
        	// Poster tap handling and the failure panel are reset on every switch; only POSTER
        	// turns tapping back on.
        	mPosterScanningTapReceiver.setClickable(false);
        	// preset visibility: hide
        	mPosterScanningFailSemiModal.setVisibility(View.INVISIBLE);
        	if (mPosterScanningHudRipple != null) {
	        	mPosterScanningHudRipple.clearAnimation();
        	}
	        // Ripple used only by POSTER: it scales from 0.1 to 1.0 around the view centre while
	        // fading from 1 to 0, with a 1500 ms cycle repeating forever. The failure-panel and
	        // cancel paths build the same ripple with a 2000 ms cycle.
	        ScaleAnimation animScale = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF
	                ,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	        animScale.setRepeatCount(Animation.INFINITE);
	        animScale.setRepeatMode(Animation.RESTART);
	        animScale.setFillAfter(true);
	        animScale.setInterpolator(new DecelerateInterpolator());
	        animScale.setDuration(1500L);
	        
	        AlphaAnimation animFade = new AlphaAnimation(1.0f, 0.0f);
	        animFade.setDuration(1500L);
	        animFade.setFillAfter(true);
	        animFade.setRepeatCount(Animation.INFINITE);
	        animFade.setRepeatMode(Animation.RESTART);
	        animFade.setInterpolator(new AccelerateDecelerateInterpolator());
	        
	        AnimationSet animRipple = new AnimationSet(true);
	        animRipple.addAnimation(animScale);
	        animRipple.addAnimation(animFade);

	  
	        // PREVIEW only stops decoding and hides the overlays. backType is left alone, so
	        // dialogs return to the previous mode.
	        if(type == ScanType.PREVIEW) {
	        	roundScan.setVisibility(View.GONE);
	        	mDecodeImpl.setPreviewSymbolic(ScanType.PREVIEW);
	        	mBarScanView.setVisibility(View.GONE);
	        	mPosterScanningHud.setVisibility(View.GONE);
	        	
	        }
	        else if(type == ScanType.SCAN){
	        	// Live barcode and QR mode. The focus and frame requests start the decoding loop,
	        	// whose hits come back as MSG_DECODE_SUCCESS.
	        	backType = ScanType.SCAN;
	   
	        	btnShowTextSearchBar.setVisibility(View.VISIBLE);
	        	mTradeMarkAbout.setVisibility(View.INVISIBLE);
	        	btnStartAboutActivity.setVisibility(View.VISIBLE);

	        	mDecodeImpl.setPreviewSymbolic(ScanType.SCAN);
	
	        	mBarScanView.setVisibility(View.VISIBLE);
	        	roundScan.setVisibility(View.GONE);
	        	mPosterScanningHud.setVisibility(View.GONE);

	        	mDecodeImpl.requestAutoFocus();
	        	mDecodeImpl.requestPreviewFrame();
	        }
	        else if(type == ScanType.LOCALSCAN){
	        	// Album-picture decode. backType becomes SCAN so that the result or failure
	        	// returns to live scanning. The decoder gets 2 rather than the LOCALSCAN value,
	        	// and no frames are requested because the picture is decoded in MediaPicDecode.
	        	backType = ScanType.SCAN;
	     
	  
	        	roundScan.setVisibility(View.GONE);
	        	mDecodeImpl.setPreviewSymbolic(2);
	   
	        	mBarScanView.setVisibility(View.INVISIBLE);
	        	mPosterScanningHud.setVisibility(View.GONE);
	        }
	        else if(type == ScanType.POSTER) {
	        	
	        	// Poster mode leaves the decoder in preview. A shot is taken only when the user
	        	// taps the receiver enabled below (cameraTakeShot).
	        	backType = ScanType.POSTER;
	     
	        	btnShowTextSearchBar.setVisibility(View.VISIBLE);
	        	mTradeMarkAbout.setVisibility(View.INVISIBLE);
	        	btnStartAboutActivity.setVisibility(View.VISIBLE);

	        	roundScan.setVisibility(View.GONE);
	        	mDecodeImpl.setPreviewSymbolic(ScanType.PREVIEW);

	        	mBarScanView.setVisibility(View.GONE);
	        	mPosterScanningHud.setVisibility(View.VISIBLE);
	        	mPosterScanningHudAnimation.setVisibility(View.VISIBLE);
	        	
	        	mPosterScanningHudRipple.startAnimation(animRipple);
	        	mPosterScanningTapReceiver.setClickable(true);

	        }
	        else if(type == ScanType.SEARCHLSCAN) {

	        	
	        	// Search-typed barcode mode. The decoder gets the LOCALSCAN value 3, no frames are
	        	// requested, and backType is kept so that failures return to the mode used before
	        	// the search.
	        	mDecodeImpl.setPreviewSymbolic(ScanType.LOCALSCAN);

	        	mBarScanView.setVisibility(View.INVISIBLE);
	        	mPosterScanningHud.setVisibility(View.GONE);
	        	roundScan.setVisibility(View.GONE);
	        }
	        else if(type == ScanType.TRADEMARK) {

	        	
	        	// The decoder gets 4 for trademark recognition, and the 10-second timer runs from
	        	// here.
	        	backType = ScanType.TRADEMARK;

	        	mTradeMarkAbout.setVisibility(View.VISIBLE);
	        	btnStartAboutActivity.setVisibility(View.INVISIBLE);
	        	btnShowTextSearchBar.setVisibility(View.INVISIBLE);
	        	
	        	mDecodeImpl.setPreviewSymbolic(4);
	        	
	        	mSearchBar.setVisibility(View.INVISIBLE);
	        	roundScan.setVisibility(View.VISIBLE);
	        	mBarScanView.setVisibility(View.GONE);
	        	mPosterScanningHud.setVisibility(View.GONE);
	        	
	        	// Tapping the stopped view resumes scanning and restarts the 10-second timer.
	        	roundScan.setOnStopViewTouchListener(new RoundScanView.OnStopViewTouchListener(){
					@Override
					public void onTouch() {
						roundScan.switchViewMode(RoundScanView.VIEW_MODE.MODE_SCAN);
						mDecodeImpl.setPreviewSymbolic(4);
						mDecodeImpl.requestAutoFocus();
			        	mDecodeImpl.requestPreviewFrame();
						sendTradeMarkTimerMessage();
					}
	        		
	        	});		
	        	
	        	sendTradeMarkTimerMessage();
	        	// The MODE_FIRST view shows only while the application-wide isFirst flag is still
	        	// set; it is cleared here.
	        	if(KakaApplication.isFirst){
	        		KakaApplication.isFirst = false;
	        		roundScan.switchViewMode(RoundScanView.VIEW_MODE.MODE_FIRST);
	        	}else{
	            	roundScan.switchViewMode(RoundScanView.VIEW_MODE.MODE_SCAN);
	        	}
	        	mDecodeImpl.requestAutoFocus();
	        	mDecodeImpl.requestPreviewFrame();
	        }

	        // Written last, so handlers reading mCurScanType see the new mode only once the views
	        // have been set up. mCameraType was already updated at the top.
	        mCurScanType = type;
    	}
    }
    
    
	/**
	 * arg1 1 carries a CodeApiResponse in obj; arg1 0 and 2 carry the raw scanned string (shown as
	 * a link and as text respectively). Any other arg1 shows nothing.
	 */
	private void handleQrApiSuccess(Message msg)  {
		
		KaDialogFragment dialog = null;
		dismissProgressDialog();

		if (msg.arg1 == 1) {
			CodeApiResponse response = (CodeApiResponse) msg.obj;

			if (response.success) {
				JSONObject jsonObj = response.data;

				// A "card" object with cardNo 11 or 12 picks the goods or shop dialog; any other
				// number uses the generic link dialog.
				if (jsonObj.containsKey("card")) {
					JSONObject card = jsonObj.getJSONObject("card");
					if (card.containsKey("cardNo")) {
						int cardNo = card.getIntValue("cardNo");

						if (cardNo == 11) {
							dialog = QrTaoGoodsDailogFragment.newInstance(card);
						} else if (cardNo == 12) {
							dialog = QrTaoShopDailogFragment.newInstance(card);
						} else {
							dialog = QrInternetDailogFragment.newInstance(card);
						}
					} else {
						// A card without cardNo asks for confirmation first. The dialog is not
						// cancelable, so the user must press a button: the negative button opens
						// the link dialog with the raw code, and the positive button resumes
						// backType.
						AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
						alert.setCancelable(false);
						alert.setTitle("该链接可能存在安全隐患，确定要访问吗？");
						alert.setNegativeButton("继续", new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface localDialog, int which) {
								localDialog.dismiss();

								KaDialogFragment dialog = QrInternetDailogFragment.newInstance(null, null, response.strCode);
								showKaFragmentDialog(dialog);

							}
						});
						alert.setPositiveButton("放弃", new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface localDialog, int which) {
								localDialog.dismiss();
								switchSwitchMode(backType);
							}
						});
						alert.show();
					}

				} else {
					// Same confirmation when the response has no card. This branch also drops the
					// progress dialog and stops decoding before showing the alert.
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
					alert.setCancelable(false);
					alert.setTitle("该链接可能存在安全隐患，确定要访问吗？");
					alert.setNegativeButton("继续", new AlertDialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface localDialog, int which) {
							localDialog.dismiss();
							KaDialogFragment dialog = QrInternetDailogFragment.newInstance(null, null, response.strCode);
							showKaFragmentDialog(dialog);
						}
					});
					alert.setPositiveButton("放弃", new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface localDialog, int which) {
							localDialog.dismiss();
							switchSwitchMode(backType);
						}
					});

					dismissProgressDialog();
					switchSwitchMode(ScanType.PREVIEW);
					alert.show();
				}

			} else {
				// If the server lookup failed, the raw code is still offered as a link.
				dialog = QrInternetDailogFragment.newInstance(null, null, response.strCode);
			}
		} else if (msg.arg1 == 0) {
			dialog = QrInternetDailogFragment.newInstance(null, null, (String) msg.obj);
		} else if (msg.arg1 == 2) {
			dialog = QrTextDialogFragment.newInstance((String) msg.obj);
		}
		// dialog stays null on the confirmation paths, where the alert's buttons decide what
		// follows.
		if (dialog != null)
			showKaFragmentDialog(dialog);
	}

    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TaoLog.Logd("_ray", "capFrag.onCreateView(...)");
		// layout frame
		FrameLayout v = (FrameLayout) inflater.inflate(R.layout.fragment_capture, container, false);
		bFlashOn = false;
		bTextSearchMode = false;
		mLocateView = (CameraLocateView) v.findViewById(R.id.locateView);
		mBarScanView = (RelativeLayout) v.findViewById(R.id.scanBox);
		roundScan = (RoundScanView)v.findViewById(R.id.round_scanBox);
		activityNotificationBanner = (TextView) v.findViewById(R.id.fragment_capture_notification_banner);
		activityNotificationBanner.setVisibility(View.INVISIBLE);
		mBarScanView = (RelativeLayout) v.findViewById(R.id.scanBox);
		// The locate view draws relative to the bar scan box.
		mLocateView.setBoxView(mBarScanView);
		// poster scanning related
		mPosterScanningHud = (FrameLayout) v.findViewById(R.id.layout_posterscanning_hud);
		mPosterScanningHudRipple = (ImageView) v.findViewById(R.id.img_posterscanning_hud_ripple);
		mPosterScanningTapReceiver = v.findViewById(R.id.view_posterscanning_hud_tapreceiver);
		mPosterScanningHudAnimation = (FrameLayout) v.findViewById(R.id.layout_posterscanning_hud_animation);
		mPosterScanningFailSemiModal = (LinearLayout) v.findViewById(R.id.layout_posterscanning_hud_failsemimodal);
		
		mPosterScanningTapReceiver.setClickable(false);
		if (mPosterScanningTapReceiver != null) {
			// A tap anywhere on the poster HUD takes the poster shot, but only while POSTER mode
			// has made it clickable.
			mPosterScanningTapReceiver.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					cameraTakeShot(v);
				}
			});
		}
		
		if (mPosterScanningHudAnimation != null) {
			mPosterScanningHudAnimation.setVisibility(View.VISIBLE);
		}
		if (mPosterScanningFailSemiModal != null) {
			mPosterScanningFailSemiModal.setVisibility(View.INVISIBLE);
			mPosterScanningFailSemiModal.setClickable(false);
			// Tapping the failure panel hides it and restarts the ripple, then re-enables
			// tap-to-shoot so the user can retry without changing mode.
			mPosterScanningFailSemiModal.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					mPosterScanningFailSemiModal.setClickable(false);
					mPosterScanningFailSemiModal.clearAnimation();
					mPosterScanningFailSemiModal.setVisibility(View.INVISIBLE);
					if (mPosterScanningHudRipple != null) {
						mPosterScanningHudRipple.clearAnimation();
					}
					ScaleAnimation animScale = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF
			                ,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			        animScale.setRepeatCount(Animation.INFINITE);
			        animScale.setRepeatMode(Animation.RESTART);
			        animScale.setFillAfter(true);
			        animScale.setInterpolator(new DecelerateInterpolator());
			        animScale.setDuration(2000L);
			        
			        AlphaAnimation animFade = new AlphaAnimation(1.0f, 0.0f);
			        animFade.setDuration(2000L);
			        animFade.setFillAfter(true);
			        animFade.setRepeatCount(Animation.INFINITE);
			        animFade.setRepeatMode(Animation.RESTART);
			        animFade.setInterpolator(new AccelerateDecelerateInterpolator());
			        
			        AnimationSet animRipple = new AnimationSet(true);
			        animRipple.addAnimation(animScale);
			        animRipple.addAnimation(animFade);
			        // The HUD is forced visible again because the failure path may have hidden its
			        // animation layer (cameraTakeShot hides it).
			        mPosterScanningHud.setVisibility(View.VISIBLE);
			        mPosterScanningHudAnimation.setVisibility(View.VISIBLE);
			    	mPosterScanningHudRipple.startAnimation(animRipple);
			    	mPosterScanningTapReceiver.setClickable(true);
				}
			});
		}
		mPreView = (SurfaceView) v.findViewById(R.id.sfpreview);
		mContainer   = v.findViewById(R.id.container);
		mSearchBar   = (SearchBar) v.findViewById(R.id.search_bar);
		mScanTorch   = (ImageButton) v.findViewById(R.id.scan_torch);
		mScanTorch.setOnClickListener(this);
        btnShowTextSearchBar = (ImageButton)v.findViewById(R.id.btnTopCenter);
        btnShowTextSearchBar.setOnClickListener(this);
        btnStartAboutActivity = (ImageButton)v.findViewById(R.id.btnTopRight);
        btnStartAboutActivity.setOnClickListener(this);

		// setup search bar
		mask         = (FrameLayout) v.findViewById(R.id.mask);

		// Cancel closes the bar and returns to backType, but only while search mode is active.
		mSearchBar.setCancelButtonOnClick(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				// hide the search bar
				TBS.Page.buttonClicked("Hand_Cancel_Search_Button");
				
				if(bTextSearchMode) {
					hideTextSearchBar(backType, null);
				}
			}
		});
		
		// All-digit input is treated as a barcode: a progress dialog is shown, the bar closes into
		// SEARCHLSCAN, and the decoder is asked to look the number up once the exit animation has
		// restarted the preview. For example, "6901234567890" goes to requestBarCode, while "milk"
		// opens the web search.
		mSearchBar.setOnSearch(new ISearch() {
			@Override
			public void onSearch(String keyword) {

				
				if(Utils.isNumeric(keyword)) {
					final String w = keyword;
					
					// switch to camera preview
					// show progress dialog
					showProgressDialog();
					hideTextSearchBar(ScanType.SEARCHLSCAN, new Runnable(){
						@Override
						public void run() {
							mDecodeImpl.requestBarCode(w);
						}
					});
				}
				else {
		        	try {
		        		keyword = URLEncoder.encode(keyword, "UTF-8");
		        	} catch (UnsupportedEncodingException e) {
		        	}
					startTextSearchActivity(keyword);
				}
			}
		});
		
		// Losing focus closes the bar the same way as Cancel.
		mSearchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(!hasFocus && bTextSearchMode) {
					hideTextSearchBar(backType, null);
				}
			}
		});
		
		mPreView = (SurfaceView) v.findViewById(R.id.sfpreview);
		// if camera has flash
	        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
	            v.findViewById(R.id.scan_torch).setVisibility(View.GONE);
	        }
		mContainer   = v.findViewById(R.id.container);
		mSearchBar   = (SearchBar) v.findViewById(R.id.search_bar);
		mScanTorch   = (ImageButton) v.findViewById(R.id.scan_torch);
		// Top-right button shown only in TRADEMARK mode, where it replaces the album button; its
		// click opens the campaign web page.
		mTradeMarkAbout = (ImageButton) v.findViewById(R.id.btnTopRight1);
		mTradeMarkAbout.setOnClickListener(this);
		mTradeMarkAbout.setVisibility(View.INVISIBLE);
		
		mStatusIndicator = (BannerTipMessageView)v.findViewById(R.id.scan_type_tip);
		mStatusIndicator.setOnClickListener(this);
		
		mPosterScanningHud.setVisibility(View.GONE);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) activityNotificationBanner.getLayoutParams();
		layoutParams.topMargin =  -activityNotificationBanner.getMeasuredHeight();
		activityNotificationBanner.setLayoutParams(layoutParams);
		
		// Created here because it needs mContext, which was set in onCreate.
		msgNumCheckHelper = new CMCheckMsgNumHelper(mContext);
		// return the layout
		return v;
	}
    
    
    
    
    /**
     * hides the search bar, restarts the preview and switches to scanType;
     * run, if not null, is executed afterwards
     */
    private void hideTextSearchBar(int scanType, final Runnable run) {
    	// The flag is cleared at once, but the camera work waits for the exit animation. The
    	// preview restarts, the mode switches to scanType, and run executes only after the
    	// animation ends, and only if the decoder exists. If the preview cannot start, the
    	// activity is finished.
    	TaoLog.Logd("_ray", "capFrag.hideTextSearchBar()");
    	bTextSearchMode = false;
		// hide the edit bar
		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.searchbar_exit);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				
				try {
					mCm.startPreview();
				} catch (Exception e) {
					Utils.makeToast(R.string.camera_start_failed);
					getActivity().finish();
					return;
				}
				
				
				if (mDecodeImpl != null) {
					switchSwitchMode(scanType);
					// show locate view
					mContainer.setVisibility(View.VISIBLE);
					mask.setVisibility(View.GONE);
					
					if(run != null)
						run.run();
				}
			}
		});
		mSearchBar.disapearInput();
		mSearchBar.startAnimation(anim);
		mSearchBar.setVisibility(View.GONE);
    }
    
	public void onCreate(Bundle savedInstanceState) {
		TaoLog.Logd("_ray", "capFrag.onCreate(...)");
		// take the context
		mContext = getActivity();
		mApiIds = new ArrayList<ApiID>();
		
		// Set before super.onCreate.
		Page_Name = "Main_Page";
		super.onCreate(savedInstanceState);
		// keep screen on
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
           				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		init();
		
		bTabVisible = true;
		
		// Registered after init, which creates both receivers.
		registerBroadCasts();
	}
	
	/**
	 * Sends "0" for both coordinates when no location is known yet. The "msgs" field of a
	 * successful reply is parsed as a JSON array of banner messages.
	 */
	private void getBannerMessages2(){

		LocationInfo lInfo = LocationService.getInstance().getLocationInfo();
		String lat =  "0";
		String lng = "0";
		
		if(lInfo!=null){
			lat = String.valueOf(lInfo.getLatitude());
			lng = String.valueOf(lInfo.getLongitude());
		}
		String time = mStatusIndicator.getLastRequestTime();
		KakaApiProcesser.getInstance().getBannerMessage(lat, lng,time, new AsyncDataListener() {
			
			@Override
			public void onProgress(String api, int progress, int total) {
			}
			
			@Override
			public void onDataArrive(ApiResult apiResult) {
				if(apiResult!=null && apiResult.isSuccess()){
					 KakaApiResponse response = new KakaApiResponse();
					 response.parseResult(new String(apiResult.bytedata));
					 if(response.success){
					 String msgs = response.data.getString("msgs");
					 List<com.cyrarex.kaka.business.getmessage.Message> list = JSON.parseArray(msgs, com.cyrarex.kaka.business.getmessage.Message.class);
		             mStatusIndicator.setMessages(list);
					 }
				}
			}
		});
	}
	
	/**
	 * The user id is sent only when a sid exists, and coordinates only once a location is known.
	 */
	private void getBannerMessagess(){
		Request request = new Request();
		request.setTime(KakaApplication.getServerTimeString());
		
		String sid = Login.getInstance(getActivity()).getSid();
		if(!TextUtils.isEmpty(sid))
			request.setUserId(sid);
		request.setTime(mStatusIndicator.getLastRequestTime());

		LocationInfo lInfo = LocationService.getInstance().getLocationInfo();
		if(lInfo!=null){
			request.setLat(String.valueOf(lInfo.getLatitude()));
			request.setLng(String.valueOf(lInfo.getLongitude()));
		}
		
		ApiProxy proxy = new ApiProxy(null);
		proxy.asyncApiCall(request,Response.class, new MultiTaskAsyncDataListener() {
			
			@Override
			public void onProgress(Object apicontext, String desc, int size, int total) {
			}
			
			@Override
			public void onDataArrive(Object apicontext,
					ApiResult res) {
				
				if(res != null && res.isSuccess()){
					if (res.isApiSuccess()) {
						Response response = (Response)res.data;
						Data data  = (Data) response.getData() ;
						// The request time is saved on every successful call, even when the reply
						// carries no messages.
						mStatusIndicator.saveRequestTime();
						if(data !=null && data.getMsgs()!=null){
							List<com.cyrarex.kaka.business.getmessage.Message> list = data.getMsgs();
							mStatusIndicator.setMessages(list);
							}
					}
				}
			}
		});

	}
	
	@Override
	public void onDestroy() {
		TaoLog.Logd("_ray", "capFrag.onDestroy()");
		super.onDestroy();
		
		// The decoder exists only if initCamera ran.
		if(mDecodeImpl != null)
			mDecodeImpl.destroyDecode();
		
		try {
			mImageBinder.destroy();
		}
		catch(Exception e) {
		}
        
        // The upload service is stopped only when it is enabled in the build configuration.
        if (BuiltConfig.getBoolean(R.string.ugcServiceEnabled)) {
        	// stop ugc upload service if needed
            Intent intent = new Intent(mContext, UgcUploadService.class);
            mContext.stopService(intent);
        }

        Intent intent = new Intent(mContext, CheckUpdateService.class);
        mContext.stopService(intent);

		// if no ugcService , ready for quit , close db
		if(KakaApplication.ugcSerivce == null)
			mDbAdapter.close();
		unregisterBroadcasts();
		mStatusIndicator.destroy();
		
		// Removes the login listener this fragment registered under key 0.
		Login.getInstance(getActivity()).deleteLoadedListener(0);
		
        if(mDecodeImpl != null)
        	mDecodeImpl.quitSynchronously();
	}

	/**
	 * Plays sound id 1 at full volume on both channels, with priority 0, no loop and normal rate
	 * (1.0).
	 */
	private void playSound() {
		try {
			mSoundPool.play(
					1,
					1.0f, 
					1.0f, 
					0,    
					0,    
					1.0f  
				);
		}
		catch(Exception e) {
			e.printStackTrace();
		}			
	}
	
	@Override
	protected void showProgressDialog() {
		// Passes this as the cancel listener, so cancelling the progress dialog runs
		// onCancel(DialogInterface).
		super.showProgressDialog(this);
	}

	@Override
	protected void dismissProgressDialog() {
		super.dismissProgressDialog();
		// Dropping the IDs here stops a later cancelHttpRequest from touching requests that have
		// already finished.
		mApiIds.clear();
	}

	@Override
	protected void showKaFragmentDialog(KaDialogFragment dialog) {
		// Decoding stops before any result dialog appears. An existing fragment tagged "dialog" is
		// removed so only one is ever shown, and the transaction goes on the back stack.
		dismissProgressDialog();
		switchSwitchMode(ScanType.PREVIEW);
		// key to dialog
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
		    ft.remove(prev);
		}
		ft.addToBackStack(null);
		// setup dialog callback
		dialog.setKaCallback(this);
		dialog.setImageBinder(mImageBinder);
		try {
			dialog.show(ft, "dialog");
			// set the mode to true
			bDialogMode = true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * The progress dialog covers the request. The callback may run off the UI thread, so both
	 * outcomes are posted to a main-looper Handler.
	 */
	private void showUGCDialog(final String code) {
		showProgressDialog();
		mKakaApi.requestUgcActivityPic(new AsyncDataListener() {
			
			@Override
			public void onProgress(String api, int progress, int total) {
			}
			@Override
			public void onDataArrive(ApiResult apiResult) {
				final Handler agent = new Handler(mContext.getMainLooper());
				if (apiResult.isSuccess()) { 
					JSONObject obj = null;
					try {
						obj = JSON.parseObject(new String(apiResult.bytedata, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
					}
					if (obj != null) {
							// A parsed reply opens the dialog with its "link" and "image" values
							// plus the scanned code; the return stops the error path below from
							// also running.
							final String link = obj.getString("link");
							final String image = obj.getString("image");
							agent.post(new Runnable() {	
								@Override
								public void run() {
									dismissProgressDialog();
									UgcDailog productFragment = UgcDailog.newInstance(link, image, code);
									showKaFragmentDialog(productFragment);
								}
							});
							return;
					}
				}
						// Reached on transport failure or when the body could not be parsed: a
						// network error is shown and scanning resumes.
						agent.post(new Runnable() {	
							@Override
							public void run() {
								dismissProgressDialog();
								Utils.makeToast(getResources().getString(R.string.net_error));
								switchSwitchMode(backType);
							}
						});
				}
		});
    }
	private void showWillUpdateDialog(String code) {
    	UgcWillUpdateDialog productFragment = UgcWillUpdateDialog.newInstance(code);
        showKaFragmentDialog(productFragment);
	}
	private void initCamera(SurfaceHolder surfaceHolder) {
		TaoLog.Logd("_ray", "capFrag.initCamera(...)");
		try {
			// The driver is opened once; later resumes only reattach the preview surface.
			if(mCm.getCamera() == null) {
				// mCm.getCamera() == null only when first start 
				// or re-start the app
				mCm.openDriver(surfaceHolder);
			}
			else {
				// resume, only set the preivew display
				mCm.setPreviewDisplay(surfaceHolder);
			}
			// 90 degrees turns the camera image for the portrait layout.
			mCm.setDisplayOrientation(90);
		} 
		catch (IOException ioe) {
			KakaLog.logDebug("initCamera IOException");
			return;
		}
		catch(RuntimeException e) {
			KakaLog.logDebug("initCamera RuntimeException");
			Utils.makeToast(R.string.camera_start_failed);
			getActivity().finish();
		}

		// The decoder is built once and reused across resumes; switchSwitchMode does nothing until
		// it exists.
		if (mDecodeImpl == null) {
			mDecodeImpl = new DecodeImpl(getHandler(), mCm);
		}
		// The logo scan square is derived from the preview size. Its top margin can be known only
		// after layout, so the listener measures it once, passes the rate to the camera manager,
		// and removes itself.
		final int side = mCm.getLogoScanPreviewSide(mPreView.getWidth(), mPreView.getHeight());
		roundScan.setScanBarSidLen(side);
		final ViewTreeObserver observer = roundScan.getViewTreeObserver();
		if(observer.isAlive()){
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					KakaLog.logDebug("onGlobalLayout");
					float marginOnFrame = roundScan.getMarginTopRate(side);
					KakaLog.logDebug("marginFrame:"+marginOnFrame);
					mCm.setmLogonScanMarinRate(marginOnFrame);
					observer.removeGlobalOnLayoutListener(this);
				}
			});
		}
		try {
			// If the preview cannot start, the activity is finished, matching the other camera
			// failure paths.
			mCm.startPreview();
		} catch (Exception e) {
			TaoLog.Loge("TAG", "startpreview error"+e.getLocalizedMessage());
			Utils.makeToast(R.string.camera_start_failed);
			getActivity().finish();
		}
    }
	
    public Handler getHandler() {
        return mHandler;
    }
    
    /**
     * Only records the click with the statistics library.
     */
    public void startAboutActivity(View view) {
    	TBS.Page.buttonClicked("Info_Button");
    }

    public void setFlashlightMode(View view) {
    	
        // The torch turns on or off with the icon. For example, false becomes true, so the effect
        // icon shows and setLight(true) turns the flash on.
        bFlashOn = !bFlashOn;
        if(bFlashOn) {
        	mScanTorch.setImageResource(R.drawable.scan_flashlight_effect);
        }
        else {
        	mScanTorch.setImageResource(R.drawable.scan_flashlight);
        }
        mCm.setLight(bFlashOn);
        
        TBS.Page.buttonClicked("Torch_Button");
    }
  
    /**
     * Cancels every tracked request, then forgets the IDs.
     */
    public void cancelHttpRequest() {
    	for(int i = 0; i < mApiIds.size(); i++) {
    		ApiRequestMgr.getInstance().cancelConnect(mApiIds.get(i));
    	}
    	mApiIds.clear();
    }

    
    public void showTextSearchBar(View view) {

    	// Opening the bar stops decoding and the camera preview. The mask catches taps outside the
    	// bar and closes it again through onTouch.
    	TBS.Page.buttonClicked("Hand_Search_Button onPage");

    	// hide locate view
    	mContainer.setVisibility(View.GONE);
    	
    	// stop auto decode
    	switchSwitchMode(ScanType.PREVIEW);
    	
    	// hide bar scan view
    	mBarScanView.setVisibility(View.GONE);
    	
    	// turn off preview
    	mCm.stopPreview();
    	
    	// show the edit bar
		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.searchbar_enter);
    	mSearchBar.startAnimation(anim);
    	mSearchBar.setVisibility(View.VISIBLE);
    	mSearchBar.requestInput();
    	
    	// show the mask
		mask.setVisibility(View.VISIBLE);
		
		// register a mask click listener
		mask.setOnTouchListener(this);
		
    	bTextSearchMode = true;
    	
    	// turn off the flash light
    	if(bFlashOn) {
    		// The no-argument toggle flips true to false, turning the torch off while the camera
    		// preview is stopped.
    		setFlashlightMode();
    	}
    }
    
	@Override
	public void onResume() {
		super.onResume();
		TaoLog.Logd("_ray", "cap frag : on resume");
		// A fresh resume forgets any poster cancel from before the pause.
		isCanceled = false;
		// Reopens the camera (or waits for the surface) and restores the mode that destroyTab
		// dropped.
		initTab();
		// The icon is reset because destroyTab cleared bFlashOn when the camera closed.
		mScanTorch.setImageResource(R.drawable.scan_flashlight);
		if (needRequestExpressCode) {
			// After the express-order sign-in, the order request is posted 300 ms later instead of
			// being run inside onResume.
			mHandler.sendEmptyMessageDelayed(MsgWhat.MSG_REQUEST_TAOEXPRESSORDER, 300);
		}
	}
	
	/**
	 * The update-check broadcast uses the in-process LocalBroadcastManager, while the
	 * upload-refresh broadcast is registered on the context so it can receive system-wide and
	 * sticky broadcasts. unregisterBroadcasts must use the same two paths.
	 */
	private void registerBroadCasts() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.cyrarex.kaka.checkupdate");
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, intentFilter);
	
		IntentFilter intentFilter1 = new IntentFilter();
		intentFilter1.addAction("com.cyrarex.kaka.ugcrefresh");
		mContext.registerReceiver(mCheckRefreshReceiver, intentFilter1);
	}
	
	private void unregisterBroadcasts() {
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
		mContext.unregisterReceiver(mCheckRefreshReceiver);
	}
	
	public void onPause() {
		super.onPause();
		// Closes the camera on every pause; onResume reopens it through initTab.
		destroyTab();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format,
			int i, int j) {
		TaoLog.Logd("_ray", "capFrag.surfaceChagned(...)");
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		TaoLog.Logd("_ray", "capFrag.surfaceCreated(...)");
		// On the first surface, initTab runs again and can now open the camera.
		if (!bHasSurface) {
            bHasSurface = true;
            initTab();
        }
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		TaoLog.Logd("_ray", "capFrag.surfaceDestoryed(...)");
        // Cleared so the next initTab waits for a new surface instead of opening the camera on a
        // destroyed one.
        bHasSurface = false;
	}

	@Override
	public void onDismiss() {
		// Called through IKaDialogCallback when a result dialog closes, which resumes the mode
		// chosen before the scan.
		bDialogMode = false;
        switchSwitchMode(backType);

	}
	
	@Override
	public void onCancel() {
		bDialogMode = false;
		// A cancel in poster mode also marks the poster scan as cancelled, so a late failure
		// message does not show the retry panel.
		if(mCurScanType == ScanType.POSTER){
			isCanceled = true;
		}
        switchSwitchMode(backType);
	}

	private SafeHandler mTradeMarkTimerHandler;
	/**
	 * Called when a dialog this fragment listens to, such as the
	 * progress dialog, is cancelled.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs when the progress dialog is cancelled. Clearing isProgressing makes handleMessage
		// ignore API results that arrive later.
		isProgressing = false;
		cancelHttpRequest();
		if(mCurScanType == ScanType.POSTER){
			isCanceled = true;
			// In poster mode the preview is restarted and the ripple is rebuilt by hand. When
			// mCameraType is still POSTER, the switchSwitchMode call above changes nothing.
			switchSwitchMode(backType);
	    	mCm.stopPreview();
			try {
				mCm.startPreview();
			} catch (Exception e) {
				TaoLog.Loge("TAG", "startpreview error"+e.getLocalizedMessage());
				Utils.makeToast(R.string.camera_start_failed);
				getActivity().finish();
				return;
			}
	    	if (mPosterScanningHudRipple != null) {
	        	mPosterScanningHudRipple.clearAnimation();
	    	}
	        ScaleAnimation animScale = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF
	                ,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	        animScale.setRepeatCount(Animation.INFINITE);
	        animScale.setRepeatMode(Animation.RESTART);
	        animScale.setFillAfter(true);
	        animScale.setInterpolator(new DecelerateInterpolator());
	        animScale.setDuration(2000L);
	        
	        AlphaAnimation animFade = new AlphaAnimation(1.0f, 0.0f);
	        animFade.setDuration(2000L);
	        animFade.setFillAfter(true);
	        animFade.setRepeatCount(Animation.INFINITE);
	        animFade.setRepeatMode(Animation.RESTART);
	        animFade.setInterpolator(new AccelerateDecelerateInterpolator());
	        
	        AnimationSet animRipple = new AnimationSet(true);
	        animRipple.addAnimation(animScale);
	        animRipple.addAnimation(animFade);
	    	mPosterScanningHud.setVisibility(View.VISIBLE);
	    	mPosterScanningHudAnimation.setVisibility(View.VISIBLE);
	    	mPosterScanningHudRipple.startAnimation(animRipple);
	    	mPosterScanningTapReceiver.setClickable(true);
		}else{
	        switchSwitchMode(backType);
		}
	}

	private void startTextSearchActivity(String keyWord) {
    	
    	// keyWord must already be URL-encoded; String.format places it at the %s.
    	String strUrl = "http://h5.m.cyrarex.com/#search/%s";
    	
    	TBS.Page.buttonClicked("Search_Web_Button");
    	
    	Intent intent = new Intent(mContext, WebviewActivity.class);
    	intent.putExtra("url", String.format(strUrl, keyWord));
		mContext.startActivity(intent);
		// clear the search bar
		mSearchBar.setVisibility(View.GONE);
		mContainer.setVisibility(View.VISIBLE);
		
		mask.setVisibility(View.GONE);
	}
    
    /**
     * Same toggle as the View variant, used when no view triggered it (for example when the search
     * bar opens).
     */
    public void setFlashlightMode() {
		bFlashOn = !bFlashOn;
		if(bFlashOn) {
			mScanTorch.setImageResource(R.drawable.scan_flashlight_effect);
		}
		else {
			mScanTorch.setImageResource(R.drawable.scan_flashlight);
		}
		mCm.setLight(bFlashOn);
		TBS.Page.buttonClicked("Torch_Button");
    }

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean bHasDone = false;
		// Only touches on the search mask are handled. Returning true consumes them, and any other
		// view gets false.
		if(v.getId() == R.id.mask) {
			// always hide the input bar if textsearch mode 
			hideTextSearchBar(backType, null);
			bHasDone = true;
		}
		return bHasDone;
	}
	
	/**
	 * With a surface, the camera is opened and, unless a dialog is open, the mode is chosen: SCAN
	 * plus the scan tip on first start, backType later, or PREVIEW when the tab is hidden. Without
	 * a surface, this registers for surfaceCreated, which calls back here. The banner resumes in
	 * both cases.
	 */
	private void initTab() {
		TaoLog.Logd("_ray", "capFrag.initTab()");
		SurfaceHolder surfaceHolder = mPreView.getHolder();
		if (bHasSurface) {
			initCamera(surfaceHolder);
			if(!bDialogMode && mDecodeImpl != null) {
				if(bTabVisible) {
					if (mCameraType == -1) {
						switchSwitchMode(ScanType.SCAN);
						String tmpIndicatorStr = mContext.getString(R.string.bar_scan_tip);
						if (mStatusIndicator != null) {
							mStatusIndicator.setMessageText(tmpIndicatorStr);
						}
					} else {
						// back to the mode chosen before (the scan-mode drawer's)
						switchSwitchMode(backType);
					}
				}
				else {
					switchSwitchMode(ScanType.PREVIEW);
				}
			}
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		mStatusIndicator.resume();
	}
	
	private void destroyTab() {
		KakaLog.logDebug("destroy camera!!!!!");
		TaoLog.Logd("_ray", "capFrag.destroyTab()");
		// The search bar state is dropped without animation because the camera is closing anyway.
		if(bTextSearchMode) {
			bTextSearchMode = false;
			mSearchBar.disapearInput();
			mSearchBar.setVisibility(View.GONE);
			mContainer.setVisibility(View.VISIBLE);
		}
		bFlashOn = false;

		// stop preview and close camara
		if(mDecodeImpl != null) {
			// Decoding stops and queued decode results are removed so they cannot act on a closed
			// camera. Because this sets mCameraType to PREVIEW, the next initTab returns to
			// backType rather than treating it as a first start.
			switchSwitchMode(ScanType.PREVIEW);
			mHandler.removeMessages(MsgWhat.MSG_DECODE_SUCCESS);
			mHandler.removeMessages(MsgWhat.MSG_SHOW_SEARCH_MODE);
	        mHandler.removeMessages(MsgWhat.MSG_SWITCH_MODE);
			mDecodeImpl.quitPreivew();
		}
		
		mStatusIndicator.pause();
		
		// Closed last, after the decoder has quit its preview.
		mCm.closeDriver();
	}


    @Override
    public void onTabChange(boolean bVisible) {
        // The change is queued on mHandler, so visibility changes run in order with the other
        // state messages.
        Message msgTabChange = mHandler.obtainMessage(MsgWhat.MSG_TAB_CHANGE);
        msgTabChange.arg1 = bVisible ? 1 : 0;
        msgTabChange.sendToTarget();
    }
    
	@Override
	public boolean handleMessage(Message msg) {
		int what = msg.what;
		KakaLog.logDebug("msg:what:"+msg.what);
		// Messages that arrive while the fragment is not active are dropped. The method always
		// returns false, which lets the Handler also run its own handleMessage.
		if(getIsActive()){
			switch(what) {
			// all state controller within this capture fragment
			case MsgWhat.MSG_DECODE_SUCCESS:	
				
				// play sound
				playSound();

				// transfer messenage
				mLocateView.setCameraResolution(mCm.getCameraResolution());
				// obj holds the code's location, used to outline it. Decoding then stops and a
				// progress dialog waits for the lookup result.
				mLocateView.setRects((Rect)msg.obj);
				// show progress dialog
				switchSwitchMode(ScanType.PREVIEW);
				showProgressDialog();
				break;
				
			case MsgWhat.MSG_SHOW_SEARCH_MODE:
				break;
				
			case MsgWhat.MSG_SWITCH_MODE:
				break;
				
			case MsgWhat.MSG_BAR_API_RESULT :
				// Each result is used only while the progress dialog is still showing. A cancelled
				// lookup is therefore ignored, and duplicate results of the same kind still queued
				// are removed.
				if(isProgressing) {
					handleBarApiSuccess(msg);
					mHandler.removeMessages(MsgWhat.MSG_BAR_API_RESULT);
				}
				break;
				
			case MsgWhat.MSG_QR_API_RESULT :
				if(isProgressing) {
					handleQrApiSuccess(msg);
					mHandler.removeMessages(MsgWhat.MSG_QR_API_RESULT);
				}
				break;
				
			case MsgWhat.MSG_UNKOWN_API_RESULT:
				if(isProgressing) {
					handleUnkownCodeApiSuccess(msg);
					mHandler.removeMessages(MsgWhat.MSG_UNKOWN_API_RESULT);
				}
				break;
				
			case MsgWhat.MSG_SHOW_PROGRESS:
				showProgressDialog();
				break;

			case MsgWhat.MSG_TAOEXPRESS_API_REQUEST:
				if(isProgressing) {
					handleTaoApiResponse(msg);
					mHandler.removeMessages(MsgWhat.MSG_TAOEXPRESS_API_REQUEST);
				}
				break;

			case MsgWhat.MSG_TAOEXPRESS_API_SESSIONVALID:
				// The session for the express order is not valid, so the user signs in first and
				// the order is requested after the result.
				ExpressResult result = (ExpressResult)msg.obj;
				startLoginActivityForTaoExpressValid(result);
				break;
			case MsgWhat.MSG_REQUEST_TAOEXPRESSORDER:
				requestTaoExpressOrder();
				// Cleared after the request so onResume does not repeat it.
				needRequestExpressCode=false;
				break;
			// No decoder state needs resetting here, so dismissing the progress dialog and
			// returning to backType is enough.
			case MsgWhat.MSG_LOCAL_DECODE_FAILED:
				// we can just dismiss the progress not like
				// in barcode mode
				dismissProgressDialog();

				Utils.makeToast(R.string.local_decode_failed);
				switchSwitchMode(backType);
				break;
				
			case MsgWhat.MSG_LOCAL_DECODE_SUCCESS:
				// A local picture decode is handled like a QR lookup, with arg1 and obj chosen by
				// the decoder.
				if(isProgressing) {
					handleQrApiSuccess(msg);
					mHandler.removeMessages(MsgWhat.MSG_QR_API_RESULT);
				}
				break;
			case MsgWhat.MSG_TAB_CHANGE: 
				// arg1 greater than 0 means visible; a hidden tab only stops decoding and keeps
				// the camera open.
				bTabVisible = msg.arg1 > 0;
				if(!bTabVisible) {
					switchSwitchMode(ScanType.PREVIEW);
				}
				break;
			
			case MsgWhat.MSG_TRADEMARK_SUCCESS:
				playSound();
				// A recognised trademark stops the timeout. Online, the page loads into a web
				// dialog that answers through showWebViewDialog or processNotCokeUrl. Offline, an
				// alert is shown.
				cancelPreviousTradeMarkTimerMessage();
				if(NetWork.isNetworkAvailable(mContext)) {
					this.switchSwitchMode(ScanType.PREVIEW);
					this.showProgressDialog();
					new WebViewDialogFragment(mContext, this).webViewInit(logoUrl);
				}
				else {
					this.switchSwitchMode(ScanType.PREVIEW);
		        	CMSimpleDialog.showAlertDialogWithMessageInContext(
		                    mContext,
		                    mContext.getString(R.string.cm_label_no_network),
		                    this);
				}
				break;
			case MsgWhat.MSG_PC_LOGIN:
				if (NetWork.isNetworkAvailable(mContext)) {
					// obj is the login token. hasLogin() checks the session in the background and
					// posts MSG_PC_LOGIN_HASLOGIN with the result.
					token = (String)msg.obj;
					hasLogin();
				} else {
					switchSwitchMode(ScanType.PREVIEW);
					CMSimpleDialog.showAlertDialogWithMessageInContext(mContext, mContext.getString(R.string.wap_login_no_network), this);
				}
				break;
				
			case MsgWhat.MSG_WAP_LOGIN:
				if(isProgressing) {
					handleQrApiSuccess(msg);
					mHandler.removeMessages(MsgWhat.MSG_QR_API_RESULT);
				}
				break;
			case MsgWhat.MSG_LOGIN_FAIL:
				switchSwitchMode(ScanType.PREVIEW);
				CMSimpleDialog.showAlertDialogWithMessageInContext(mContext, mContext.getString(R.string.login_fail), this);
				break;
			case MsgWhat.MSG_PC_LOGIN_HASLOGIN:
				
				switchSwitchMode(ScanType.PREVIEW);
				// When signed in, the PC login dialog opens with the stored nick and token.
				// Otherwise the token is kept and sign-in starts; onActivityResult reopens the
				// flow when that activity returns 1.
				if(hasLogin) {

					nick = Login.getInstance(mContext).getNick();
					PcLoginDialogFragment pcLoginDialog = PcLoginDialogFragment.newInstance(nick, token, getHandler());
					showKaFragmentDialog(pcLoginDialog);
				}
				else {
					switchSwitchMode(ScanType.PREVIEW);
					token = (String)msg.obj;
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					getActivity().startActivityForResult(intent, LOGIN_REQUEST_CODE);
				}
				break;
				
			case MsgWhat.MSG_POSTERSCANNING_MAINUI_AUTOFOCUS:
				TaoLog.Logd("_p", "cam start to auto focus...");
				break;
			case MsgWhat.MSG_POSTERSCANNING_MAINUI_PROCESSING:
				TaoLog.Logd("_p", "fetch feature data, start to process...");
				showProgressDialog();
				break;
			case MsgWhat.MSG_POSTERSCANNING_MAINUI_FAILED:
				TaoLog.Logd("_p", "process feature failed, return to base...");

				// Failure reports are ignored once the user has left poster mode.
				if (mCameraType != ScanType.POSTER)
				{
					break;
				}
				TaoLog.Logd("_p", "xxx");
				
				// If the scan was not cancelled, the preview restarts and the retry panel replaces
				// tap-to-shoot. In both cases the cancel flag is cleared below.
				if (isCanceled == false) {
			    	mCm.stopPreview();
					try {
						mCm.startPreview();
					} catch (Exception e) {
						TaoLog.Loge("TAG", "startpreview error"+e.getLocalizedMessage());
						Utils.makeToast(R.string.camera_start_failed);
						getActivity().finish();
						return false;
					}
				dismissProgressDialog();
				mPosterScanningTapReceiver.setClickable(false);
				mPosterScanningFailSemiModal.setVisibility(View.VISIBLE);
				mPosterScanningFailSemiModal.setClickable(true);
			}
			isCanceled = false;
			break;
			case MsgWhat.MSG_POSTERSCANNING_MAINUI_PUSHACTION:
				// Results that arrive after leaving poster mode are dropped.
				if (mCameraType != ScanType.POSTER)
				{
					break;
				}
				dismissProgressDialog();
				// obj carries the recognised poster model, which is handed to the result activity.
				KakaScanningModel model = (KakaScanningModel)msg.obj;
				
	    		// goto result page
				long tid = Thread.currentThread().getId();
				TaoLog.Logd("_p", String.format("back to thread: %1$d title: %2$s", tid, model.title));
	        	Intent leInt = new Intent(getActivity(), KakaPosterScanningResActivity.class);
	        	leInt.putExtra("kakaPosterScanningModel", model);
	        	startActivity(leInt);
	        	
				break;
			default:
				;
			}
		}
		return false;
	}
	
	/** The scan-mode drawer's choice (MainActivity): a ScanType. */
	public void switchScanMode(int type) {
		// Public entry for the scan-mode choice; the same guards as switchSwitchMode apply, so an
		// unchanged mode does nothing.
		switchSwitchMode(type);
	}

	public void viewPosterShot_OnClick(View v) {
		// Only logs the click.
		TaoLog.Logd("_ray", "capFrag.viewPosterShot_OnClick(View)");
	}
	

	@Override
	public void onLocationGot(boolean result, LocationInfo locationInfo) {
		// Banners are fetched on every delivered location, whatever result says.
		getBannerMessagess();
	}

	@Override
	public void onLocationChanged(LocationInfo locationInfo) {
	}
	

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.scan_torch : 
				setFlashlightMode(v);
				break;
			case R.id.btnTopRight :
		        // Opens the gallery picker and sets the decoder to the LOCALSCAN value. The chosen
		        // picture comes back in onActivityResult under REQUEST_CODE_GET_ALBUM.
		        Intent getAlbum = new Intent(Intent.ACTION_PICK,
	                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
		        );
		        getActivity().startActivityForResult(getAlbum, REQUEST_CODE_GET_ALBUM);
		        if(mDecodeImpl != null)
		        	mDecodeImpl.setPreviewSymbolic(ScanType.LOCALSCAN);
		        break;
			case R.id.btnTopRight1 :
		        skipToLogoActivity();
		        break;
			case R.id.btnTopCenter : 
				showTextSearchBar(v);
				break;
		}
	}
	
    /**
     * Records the click and opens the campaign page in the in-app web view.
     */
    private void skipToLogoActivity() {
    	TBS.Page.buttonClicked("page_sanlogo_main_huodong");
    	Intent intent = new Intent(getActivity(), WebviewActivity.class);
		intent.putExtra("url", "http://m.taobao.com/channel/act/etao/coca-cola-1.html");
		startActivity(intent);
    }
	
	/**
	 * Same setup as showKaFragmentDialog, but the callbacks are empty, so closing this dialog
	 * neither clears bDialogMode nor resumes a mode.
	 */
	protected void showLocalDecodeFragmentDialog(KaDialogFragment dialog) {
		dismissProgressDialog();
		switchSwitchMode(ScanType.PREVIEW);

		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
		    ft.remove(prev);
		}
		ft.addToBackStack(null);
		// setup dialog callback
		dialog.setKaCallback(new IKaDialogCallback() {
			@Override
			public void onDismiss() {
			}
			@Override
			public void onCancel() {
			}
		});
		dialog.setImageBinder(mImageBinder);
		try {
			dialog.show(ft, "dialog");
			// set the mode to true
			bDialogMode = true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// An empty picture path returns to live scanning. Otherwise the fragment shows progress,
		// enters LOCALSCAN, and decodes the file on a background task.
		if(resultCode == Activity.RESULT_OK &&
				requestCode == REQUEST_CODE_GET_ALBUM) {
			// get the image url path
			String path = Utils.getImagePathFromActivityResultIntent(getActivity(), data);
			if(TextUtils.isEmpty(path)) {
				switchSwitchMode(ScanType.SCAN);
				return;
			}
			
			showProgressDialog();
			
			switchSwitchMode(ScanType.LOCALSCAN);
			
			new SingleTask(new MediaPicDecode(path), 2).start();
		}
        // Request code 1 comes from the express-order sign-in. Activity.RESULT_OK is -1, so only
        // positive custom result codes set the flag.
        if(requestCode == 1) {
        	// sign-in for an express order (startLoginActivityForTaoExpressValid); onResume asks again
        	needRequestExpressCode = resultCode > 0;
        }
        // The PC login dialog is posted rather than shown directly from inside onActivityResult.
        if(requestCode == LOGIN_REQUEST_CODE && resultCode ==1) {
        	switchSwitchMode(ScanType.PREVIEW);
        	nick = Login.getInstance(mContext).getNick();
        	PcLoginDialogFragment pcLoginDialog = PcLoginDialogFragment.newInstance(nick, token, getHandler());
        	showPcLoginDialog(pcLoginDialog);
        }
	}
	
	/**
	 * Runs on the SingleTask thread. A picture decoded as type 1 goes back through the decoder,
	 * which reports to mHandler; any other outcome, including a null result, posts
	 * MSG_LOCAL_DECODE_FAILED.
	 */
	private class MediaPicDecode implements Runnable {
		
		private String mPath;
		public MediaPicDecode(String strPath) {
			mPath = strPath;
		}
		
		@Override
		public void run() {
			// try to get the bitmap codes
			Bitmap bmap = KakaMediaProvider.getChapedBitmap(mPath, Bitmap.CompressFormat.JPEG, 460, 800, true, 90);
			
			// do local decoding
			DecodeResult result = KakaDecode.codeDecodePictureWithQr(bmap);

			if(result != null && result.type == 1) {
				if(mDecodeImpl != null)
					mDecodeImpl.requestLocalQrDecode(result);
	        	
			}
			else {
				mHandler.sendEmptyMessage(MsgWhat.MSG_LOCAL_DECODE_FAILED);
			}
		}
	}
	
  /**
   * Stops the ripple and disables tapping until the shot completes, so one tap gives one shot. The
   * camera manager reports the poster stages to mHandler.
   */
  public void cameraTakeShot(View v) {
    	TaoLog.Logd("_p", ">>> poster scanning start: take shot in captureFrag");
    	mPosterScanningHudRipple.clearAnimation();
    	mPosterScanningTapReceiver.setClickable(false);
    	mPosterScanningHudAnimation.setVisibility(View.INVISIBLE);
    	// request for camera to take photo (auto focus)
    	mHandler.sendEmptyMessage(MsgWhat.MSG_POSTERSCANNING_MAINUI_AUTOFOCUS);
    	mCm.reqPosterShot(mHandler, MsgWhat.MSG_EMPTY);
    }
  
   /**
     *
     * CMCheckMsgNumHelperListener implemention
     */

    private CMCheckMsgNumHelper msgNumCheckHelper;
    /**
     * Starts invisible (set in onCreateView).
     */
    private TextView activityNotificationBanner;
    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs the
     * fragment; all banner and dialog posts run there.
     */
    private Handler mUIThreadHandler = new Handler() ;

    @Override
    public void OnCmCheckMsgNumSuccess(int msgNum) {
    }

    /**
     * The banner appears 500 ms after the call and stays visible for about 2 seconds: a worker
     * thread sleeps for 2000 ms, then posts the hide.
     */
    public void showNotificationBannerWithContent(final String content) {
    	mUIThreadHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
		    	activityNotificationBanner.setText(content);
		    	activityNotificationBanner.setVisibility(View.VISIBLE);
		    	new Thread(new Runnable(){
					@Override
					public void run() {
						delay(2000);
						mUIThreadHandler.post(new Runnable() {
							
							@Override
							public void run() {
								activityNotificationBanner.setVisibility(View.INVISIBLE);
								
							}
						});
					}}).start();
			}
		}, 500);
    }
    
    /**
     * Blocks the calling thread; an interrupt just ends the wait early.
     */
    private void delay(long time){
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }

    @Override
    public void showWebViewDialog(final KaDialogFragment dialog) {
		// The loaded page is shown only if the progress dialog is still up. If the user cancelled
		// in the meantime, the page is dropped.
		mUIThreadHandler.post(new Runnable() {
            @Override
			public void run() {
            	if(isProgressing) {
					showKaFragmentDialog(dialog);
					dismissProgressDialog();
            	}
			}
		});
	}

	/**
	 * Posted so that showing the dialog happens later on the handler's thread rather than inside
	 * the caller.
	 */
	public void showPcLoginDialog(final KaDialogFragment dialog){

    	mUIThreadHandler.post(new Runnable() {
    		@Override
    		public void run() {
				showKaFragmentDialog(dialog);
			}
    	});
    }

	@Override
	public void processNotCokeUrl() {
		// The page was not accepted, so loading stops, decoding stays off, and the alert uses the
		// network error text.
		dismissProgressDialog();
		switchSwitchMode(ScanType.PREVIEW);
		CMSimpleDialog.showAlertDialogWithMessageInContext(
                mContext,
                mContext.getString(R.string.net_error),
                this);			
	}

	@Override
	public void OnCmServerTimeRequestSuccess() {
		// do nothing
	}
	
	/**
	 * An invalid sid triggers a background auto-login; the result goes to mLoginHander.
	 */
	@Override
	public void OnCmServerTimeReqeustSidInvalid() {
		// Auto-login
        Login.getInstance(getActivity()).autologin(0, mLoginHander);
	}
	
	@Override
	public void OnCmServerTimeRequestFailed() {
		// do nothing
	}

    @Override
    public void onSSOLoginSuccess() {
    }

    @Override
    public void onSSOLoginFailed() {
    }
    
    public void hasLogin() {
		// The network is checked first. The request is signed with the current ecode and sid, and
		// a successful parse sets hasLogin before MSG_PC_LOGIN_HASLOGIN is posted with the token.
		// On transport or encoding failure no message is posted.
		if(NetWork.isNetworkAvailable(mContext)) {
	    	// get the sid, ecode
			mSid    = Login.getInstance(context).getSid();
	    	mEcode  = Login.getInstance(context).getEcode();
	    	
			CMButterflyRequest request = new CMButterflyRequest("http://api.m.taobao.com/rest/api3.do?", mEcode, mSid);
			String requestString = request.generalUrl(context.getResources().getString(R.string.str_catchme_api_GetServerTime), true, true, "1.0");
			ApiRequestMgr.getInstance().asyncConnect(requestString, new AsyncDataListener() {
	
				@Override
				public void onProgress(String api, int progress, int total) {
				}
	
				@Override
				public void onDataArrive(ApiResult ret) {
					// check auth
					if(!ret.isSuccess()) {
						hasLogin = false;
					}
					else {
						String respStr;
						try {
							respStr = new String(ret.bytedata, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							hasLogin = false;
							return;
						}
						ApiResponse resp = new ApiResponse();
						
						resp = resp.parseResult(respStr);
						
						if(resp.success)
							hasLogin = true;
						else {
							hasLogin = false; 
						}
						Message msg = mHandler.obtainMessage(MsgWhat.MSG_PC_LOGIN_HASLOGIN, token);
						msg.sendToTarget();
					}
		    	}
			});
		}
		else {
			switchSwitchMode(ScanType.PREVIEW);
			CMSimpleDialog.showAlertDialogWithMessageInContext(
                    mContext,
                    mContext.getString(R.string.wap_login_no_network),
                    this);
		}
    }
    
	/**
	 * Synchronous version of hideTextSearchBar: no exit animation and no pending runnable. It
	 * restarts the preview even when search mode was not active.
	 */
	public void closeSearchBarIfNeeded() {
		if (bTextSearchMode) {
			// turn off this mode
			bTextSearchMode = false;
	    }
		try {
	    	mCm.startPreview();
		}catch(Exception e) {
			Utils.makeToast(R.string.camera_start_failed);
			getActivity().finish();
			return;
		}
	    	
		if (mDecodeImpl != null) {
	    // Runs only when the decoder exists, which keeps the locate view hidden if initCamera
	    // never built one.
	    switchSwitchMode(backType);
		// show locate view
		mContainer.setVisibility(View.VISIBLE);
		mask.setVisibility(View.GONE);
		}

		mSearchBar.disapearInput();
		mSearchBar.setVisibility(View.GONE);
		
	}
	
	/**
	 * Arms the timeout 10 seconds ahead; cancelPreviousTradeMarkTimerMessage removes any pending
	 * one.
	 */
	private void sendTradeMarkTimerMessage() {
		Message msg = mTradeMarkTimerHandler.obtainMessage(KAKA_TRADEMARK_TIMER_EXPIRED);
		mTradeMarkTimerHandler.sendMessageDelayed(msg, KAKA_TRADEMARK_DELAY);
	}
	
	public void cancelPreviousTradeMarkTimerMessage() {
		mTradeMarkTimerHandler.removeMessages(KAKA_TRADEMARK_TIMER_EXPIRED);
	}
	
	/**
	 * Express result waiting across the sign-in activity; requestTaoExpressOrder consumes it.
	 */
	ExpressResult expressResult;
	/**
	 * Handles the update-check broadcast. The update dialog appears only for a network check
	 * offering a newer version code than the one stored, which defaults to the installed version
	 * code. For example, stored 5 and offered 6 shows the dialog. A missing version name, url or
	 * description shows nothing.
	 */
	private class InterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.cyrarex.kaka.checkupdate")) {
		       	String newVersion   = intent.getStringExtra("newVersion");
		       	int    versionCode  = intent.getIntExtra("versioncode", 1);
		       	String url = intent.getStringExtra("url");
		       	String description = intent.getStringExtra("description");
		       	boolean bNetCheck = intent.getBooleanExtra("netcheck", false);

		       	SharedPreferences sp = mContext.getSharedPreferences("version", Activity.MODE_PRIVATE);
		       	int lastVersion = sp.getInt("versioncode", Utils.getVersionCode(mContext));

		       	if(bNetCheck && (lastVersion < versionCode)) {
		       		if(newVersion == null || url == null || description == null)
		       			return;
		       		
		    		switchSwitchMode(ScanType.PREVIEW);
		    		UpdateDialogFragment updateDialog = UpdateDialogFragment.newInstance(newVersion, url, versionCode, description);
		       		showKaFragmentDialog(updateDialog);
		       	}
			}
		}
	}
	
	/**
	 * A verified count above 0 shows the reward dialog.
	 */
	private class UgcRefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.cyrarex.kaka.ugcrefresh")) {
				int verified = intent.getIntExtra("verified", 0);
				if (verified > 0) {
					UgcRewardDailog ugcRewardDialog = UgcRewardDailog.newInstance(verified);
	    			showKaFragmentDialog(ugcRewardDialog);					
				}
			}
			// Every received intent is removed as a sticky broadcast, so it is not delivered again
			// when the receiver registers next time.
			mContext.removeStickyBroadcast(intent);
		}
	}
	
}
