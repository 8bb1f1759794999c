/*
 * Runs a camera-backed catching screen: the camera preview sits behind mGLView, and each resume
 * checks the network and login, loads per-user settings through mDALHelper, then requests 3D
 * butterflies near the current location, either for a special event activity or for the selected
 * type. onPause undoes this: it stops the preview and closes the driver on the shared
 * CaptureFragment.mCm, closes the database, pauses the GL view and moves the net and placeholder
 * back off screen. Screen and aiming-box sizes are captured after the first layout pass in
 * onStart. Camera start depends on bHasSurface: if a surface already exists, onResume starts the
 * camera directly; otherwise surfaceCreated does it.
 */
package com.cyrarex.kaka;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Handler;
import android.taobao.util.NetWork;
import android.taobao.util.TaoLog;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrarex.kaka.catchme.CMActivityDALHelper;
import com.cyrarex.kaka.catchme.CMGLSurfaceView;
import com.cyrarex.kaka.catchme.CMImgDownloader;
import com.cyrarex.kaka.catchme.CMSimpleDialog;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.views.CMButterflyTypePicker;
import com.cyrarex.kaka.location.LocationInfo;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.util.Utils;
import com.taobao.statistic.TBS;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Receives SurfaceHolder callbacks for the camera preview. It also listens to the image
 * downloader, the GL view, the type picker, popup dismissal and activity list responses.
 */
@SuppressWarnings("deprecation")
public final class FlyActivity extends KakaLoadActivity 
	implements 
	SurfaceHolder.Callback, 
	CMImgDownloader.ImgDownloaderListener,
	CMGLSurfaceView.ButterInSightListener,
	CMButterflyTypePicker.CMButterflyTypePickerButtonOnClickCallback,
	PopupWindow.OnDismissListener,
	CMActivityDALHelper.ActivityListActivityResponseListener {
	
	/**
	 * Snapshot of the Login singleton's values. onResume creates it on the first successful login
	 * check and refreshes its fields on each later one.
	 */
	class LoginStatusModel {
		public String sid;
		public String ecode;
		public long uid;
		public String userName;
		public String userNick;
	}
	
	/**
	 * Set from the measured root view in onStart's layout listener and overwritten by display
	 * metrics on first render; onPause uses mScrHeight to push the net below the screen.
	 */
	int mScrWidth, mScrHeight;
	/**
	 * Holds left, top, measured width and measured height of the aiming box, in that order; it
	 * stays all zeros when the box view is null.
	 */
	int[] mAimingBoxSize;
	CMGLSurfaceView mGLView;
	
	LoginStatusModel mLoginStatusModel;
	
	SurfaceView mCameraPreview;
	/**
	 * True from surfaceCreated until surfaceDestroyed; onResume uses it to choose between starting
	 * the camera now and waiting for the surface callback.
	 */
	boolean bHasSurface = false;
	ImageView mImgAimingBox;
	
	LinearLayout mCatchPromptLayout;
	AnimationDrawable mCatchPromptDrawable;
	
	ProgressBar mSearchingProgressBar;
	LinearLayout mSearchingLayout;
	/**
	 * Set to 5 when a search starts in onResume and to 100 when it stops, on pause or when there
	 * is no network.
	 */
	private int mProgressStatus = 5;
		
	TextView mLotteryCatchUnsuccessLabel;
	FrameLayout mLotteryMarqueeFrame;
	ImageView mButterflyCatchedPlaceholder; 
	/**
	 * Reset to -1 before every new butterfly request in onResume.
	 */
	int mCatchedIdx;
	
	FrameLayout mCatchNetLayout;
	
	Button mActivityButton;
	Button mMuseumButton;
	Button mNavBackButton;
	Button mPersonalButterflyButton;
	TextView mDiscoverButterflyLabel;
	ArrayList<CMButterflyModel> mButterflyList;
	boolean mIsFirstRender;
	
	/**
	 * Together with isActivityBased, selects the activity-based request only when that flag is
	 * true and this id is non-zero; ButtonChangeBackOnClick clears both.
	 */
	public long specialEventActivityId;
	public boolean isActivityBased;
	public Button activityNotificationBanner;
    public boolean activityNotificationAlreadyBeenShown;
    /**
     * Loaded per user id from the database; a stored 0 becomes 8, and only 7 and 8 change the
     * picker button label.
     */
    public int selectedButterflyType;
	
	FlyActivityDALHelper mDALHelper;
	
	boolean mIsPaused;
	
	Handler mAutoLoginHandler;

	/**
	 * Read from the database on each successful resume; 1 makes tipNew visible and any other value
	 * hides it.
	 */
	public int neverFlyPersonal; //0表示已经touch, 1表示未touch

	public CMButterflyTypePicker mButterflyTypePicker;

	public Button selectButton;

    public Button btnChangeBack;

    public TextView tipNew;
	
	/**
	 * Registers a one-shot global layout listener, because measured sizes and view positions are
	 * only valid after layout.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mIsPaused = false;
		TaoLog.Logd("cm_", "fly activity: onStart");
		
		final View rootView = getWindow().getDecorView();
		final ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
	    if (viewTreeObserver.isAlive()) {
	        viewTreeObserver.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removes itself first so later relayouts do not move the net and
                        // placeholder back again.
                        rootView.getViewTreeObserver().                                       
                                            removeGlobalOnLayoutListener(this);                                                          
                        mScrHeight = rootView.getMeasuredHeight();
                        mScrWidth = rootView.getMeasuredWidth();
                        TaoLog.Logd("cm_fly", "view height: " + String.valueOf(rootView.getMeasuredHeight()));
                        
                        FrameLayout.LayoutParams newParamsNet = (FrameLayout.LayoutParams)mCatchNetLayout.getLayoutParams();
                        // Top margin of height minus one puts the net's top edge one pixel above
                        // the bottom edge; for a 1920-pixel root the margin is 1919.
                        newParamsNet.setMargins(0,  
                                rootView.getMeasuredHeight() - 1, 0, 0);
                        mCatchNetLayout.setBackgroundResource(R.drawable.cm_nets);
                        TaoLog.Logd("cm_fly", "net height: " + String.valueOf(mCatchNetLayout.getMeasuredHeight()));
                        FrameLayout.LayoutParams newParamsButterflyCatchedPlaceholder = (FrameLayout.LayoutParams)mButterflyCatchedPlaceholder.getLayoutParams();
                        // A bottom margin equal to the full height pushes the placeholder above
                        // the top of the screen.
                        newParamsButterflyCatchedPlaceholder.setMargins(0, 0, 0, 
                                rootView.getMeasuredHeight());
                        
                        // A new array each time; with no aiming box, all four values stay 0.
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
		mIsPaused = true;
		
		// The camera manager is a static shared with CaptureFragment; the preview is stopped
		// before the driver is closed.
		if(CaptureFragment.mCm != null) {
			CaptureFragment.mCm.stopPreview();
			CaptureFragment.mCm.closeDriver();
		}
		
		mCatchPromptLayout.setVisibility(View.GONE);
		if(mCatchPromptDrawable != null) {
			mCatchPromptDrawable.stop();
		}
		
		if(mDALHelper != null) {
			mDALHelper.closeDb();
		}
		
		if(mGLView != null) {
			mGLView.onPause();
			
			// Repeats the off-screen net placement from onStart, using the stored mScrHeight
			// instead of a fresh measurement.
			FrameLayout.LayoutParams newParams = (FrameLayout.LayoutParams)mCatchNetLayout.getLayoutParams();
			newParams.setMargins(0,  
					mScrHeight - 1, 0, 0);
			
		}
		
		CMImgDownloader.getInstance().flushDownloader(true);
		
		// Also reset in onResume, so the count only covers one resumed session.
		requestTimes = 0;
		
		TaoLog.Logd("cm_fly", "onPause >>>>> mScrWidth: " + String.valueOf(mScrWidth) + 
				", mScrHeight: " + String.valueOf(mScrHeight));
		
		resetNetsAndPlaceholder();
		
		showCatchBanner(false);
		
		mProgressStatus = 100;
		mSearchingProgressBar.setProgress(mProgressStatus);
		
		activityNotificationBanner.clearAnimation();
		
		// Drops the login listener registered under id 7, the same id onResume passes to
		// autologin.
		Login.getInstance(this).deleteLoadedListener(7);
		
	}
	
	private int requestTimes;
	
	private String mSid;
	private String mEcode;
	/**
	 * When true, onResume returns right after reading sid and ecode, so no login, request or GL
	 * resume happens.
	 */
	private boolean isLoginCanceled = false;
	
	/**
	 * Order matters: camera, then prompt animation and search UI, then the network check, then
	 * login, database settings and finally the request and GL resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		TaoLog.Logd("cm_", "flyActivity::onResume thread id: " + String.valueOf(Thread.currentThread().getId()));
		
		// The pattern matches a single quote and the replacement puts a backslash before it, so
		// the logged text holds \' in place of '.
		String rawString = "sdfsdfsdfsdfsdf'sdfsdfsdfsdf";
		String escapedString = rawString.replaceAll("\\'", "\\\\'");
		
		TaoLog.Logd("cm_pp", ">>>>>>>> escape string: " + escapedString);
		
		mIsPaused = false;
		
		requestTimes = 0;
		
		//////////////////////////////////////////////////
		// camera init snippet
		//////////////////////////////////////////////////
		TaoLog.Logd("cm_", "onResume: camera snippet");
		mCameraPreview = (SurfaceView)findViewById(R.id.fly_camera_preview); 
		SurfaceHolder surfaceHolder = mCameraPreview.getHolder();
		// When the surface survived the pause, the camera starts now. Otherwise it starts from
		// surfaceCreated, and PUSH_BUFFERS is set because older Android versions need it for
		// camera preview.
		if(bHasSurface) {
			TaoLog.Logd("cm_", "onResume: hasSurface");
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		/////////////////////////////////////////////////
		// animation snippet
		/////////////////////////////////////////////////
		TaoLog.Logd("cm_", "onResume: aniamtion snippet");
		
		mCatchPromptLayout.setVisibility(View.VISIBLE);
		
		// Stopping before starting makes the frame animation restart, since start has no effect on
		// an animation that is already running.
		if(mCatchPromptDrawable != null) {
			mCatchPromptDrawable.stop();
				mCatchPromptDrawable.start();
		}
		
		mProgressStatus = 5;
		mSearchingProgressBar.setProgress(mProgressStatus);
		
		mSearchingLayout.setVisibility(View.VISIBLE);
		// Navigation and mode buttons are disabled here; nothing in onResume enables them again.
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
		
		// In activity mode the change-back button replaces the type picker button.
		if (isActivityBased && specialEventActivityId != 0) {
        	selectButton.setVisibility(View.GONE);
        	btnChangeBack.setVisibility(View.VISIBLE);
        } else {
        	selectButton.setVisibility(View.VISIBLE);
        	btnChangeBack.setVisibility(View.GONE);
        }
		
		if(mDALHelper == null) {
			TaoLog.Logd("cm_", "create new fly activity dal helper instance");
			mDALHelper = new FlyActivityDALHelper();
		}
		
		// Without a network the search UI is ended at once, and the login and request steps are
		// skipped.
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
			
			if (isLoginCanceled) {
				
					return;
				
			}
			// A null or empty sid or ecode sends the user to the login activity instead of
			// requesting data.
			if(mSid == null | mEcode == null
				|| (mSid != null && mSid.length() < 1)
				|| (mEcode != null && mEcode.length() < 1) ) {
			
				TaoLog.Logd("cm_fly", "sid null. Should Login >>>>>> ");
		
				this.startLoginActivity();
				
			} else {
			
				// Values are read again; if they are now empty, the else branch below clears login
				// info and starts auto-login instead.
				mSid = Login.getInstance(this).getSid();
				mEcode = Login.getInstance(this).getEcode();
				if(mSid != null && mSid.length() > 0 
						&& mEcode != null && mEcode.length() > 0) {
				
					TaoLog.Logd("cm_fly", "autologin success");
					
					// The first pass also adds the account; both paths reset the personal
					// butterfly activity.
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
					
					// With uid 0 there is no per-user lookup, so selectedButterflyType and the
					// labels keep their previous values.
					if (mLoginStatusModel != null && mLoginStatusModel.uid != 0) {
						mDALHelper.createMsgDB(mLoginStatusModel.uid);
						selectedButterflyType = mDALHelper.mSqlProvider.getSelectedButterflyType(mLoginStatusModel.uid);
						// 0 counts as unset and defaults to 8, for example a new user gets the
						// "others" label.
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
                        // Fetched for the same uid after createMsgDB has run for it.
                        neverFlyPersonal = mDALHelper.mSqlProvider
                                .getNeverPersonalFlyStatus(mLoginStatusModel.uid);
						
						if (neverFlyPersonal == 1) {
							tipNew.setVisibility(View.VISIBLE);
						} else {
                            tipNew.setVisibility(View.GONE);
                        }
                        

					}
					
				  // Runs once while mIsFirstRender is set, replacing the sizes measured in onStart
				  // with the display metrics.
				  if(mIsFirstRender) {
					mIsFirstRender = false;
					
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					mScrWidth = dm.widthPixels;
					mScrHeight = dm.heightPixels;
				}
				
				// Drops the previous results before a new request; the clear runs while holding
				// the list's monitor.
				if(mButterflyList != null) {
					synchronized (mButterflyList) {
						mButterflyList.clear();
					}
				}
				
				mCatchedIdx = -1;
				LocationInfo info = getCurrentLocation();
	    		// Without a location, 0 is sent for both coordinates; note that longitude is
	    		// passed before latitude.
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
		    	
		    	// The GL view resumes only on this path, after the request has been issued.
		    	mGLView.onResume();
		    	
				} else {
					// Clears stored login data and starts auto-login with id 7, which onPause
					// later unregisters.
					cleanLoginInfoForAutoLogin();
					Login.getInstance(this).autologin(7, mAutoLoginHandler);
				}
				// Reached whenever the network is available and login was not cancelled, whichever
				// branch ran above.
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
		
		activityNotificationAlreadyBeenShown = false;
	}
	
	/**
	 * Does nothing if the shared camera manager is null. It opens the driver when no camera exists
	 * yet; otherwise it only attaches the new surface.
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
            // Rotates the preview by 90 degrees to match portrait display.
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
	 * Preview width and height come from the "camera" preferences; if they were never stored, both
	 * are 0.
	 */
	private void initCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		SharedPreferences spCamera = getSharedPreferences("camera", 0);
		int cameraX = spCamera.getInt("cameraX", 0);
		int cameraY = spCamera.getInt("cameraY", 0);
		parameters.setPreviewSize(cameraX, cameraY);
		camera.setParameters(parameters);
	}
	
    /**
     * Shows the type picker anchored to the root view, then the mask behind it.
     */
    public void ButtonPickerOnClick(View view) {
    	mButterflyTypePicker.showPicker(R.id.fly_activity_root);
    	showMask();
    }
    
    /**
     * The dialog cannot be dismissed by back or by touching outside. Cancel only closes it; OK
     * leaves activity mode and restarts catching in normal mode.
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
				// Both values are cleared, so the activity-based condition in onResume no longer
				// holds.
				isActivityBased = false;
				specialEventActivityId = 0;
				
				disableButtons();
				
				// The GL view is paused and hidden before the reset and restart, so stale
				// butterflies are not drawn.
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
	
	/**
	 * Only logs; it takes no catching action.
	 */
	@Deprecated
	public void btnCatchMe_OnClick(View view) {
		TaoLog.Logd("cm_", "now lottering from server....");
	}

	/**
	 * Size or format changes are only logged; the camera is not reconfigured.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		TaoLog.Logd("cm_", "cam surface changed...");
	}

	/**
	 * The guard starts the camera only once for each surface lifetime.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		TaoLog.Logd("cm_", "cam surface created...");
		if(!bHasSurface) {
			bHasSurface = true;
			initCamera(holder);
		}
		
	}

	/**
	 * Cleared so the next onResume registers the callback again instead of using a destroyed
	 * surface.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		TaoLog.Logd("cm_", "cam surface destroyed...");
		bHasSurface = false;
	}	
	
}
