/*
 * FlyActivity runs the butterfly-catching screen. It resets the search UI, asks mDALHelper for
 * butterflies near the current location for the selected type, and resumes the GL view that shows
 * them. The picker callbacks store the chosen type and post work to the UI handler, which pauses
 * the GL view, parks the net and placeholder, and calls restartCatchMe again. Activity-list
 * responses schedule BannerHandler messages that show the banner, change its text and hide it on a
 * timed sequence. Shared state includes mButterflyList, mProgressStatus and mLoginStatusModel,
 * which the helper's worker threads also read and write.
 */
package com.cyrarex.kaka;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.util.NetWork;
import android.taobao.util.TaoLog;
import android.view.SurfaceHolder;
import android.view.View;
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
import com.cyrarex.kaka.catchme.CMDASqliteProvider;
import com.cyrarex.kaka.catchme.CMGLSurfaceView;
import com.cyrarex.kaka.catchme.CMImgDownloader;
import com.cyrarex.kaka.catchme.CMMsgDASqliteProvider;
import com.cyrarex.kaka.catchme.CMSimpleDialog;
import com.cyrarex.kaka.catchme.flyButterflys.CheckPrivater;
import com.cyrarex.kaka.catchme.model.CMActivityDetailModel;
import com.cyrarex.kaka.catchme.model.CMActivityModel;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.views.CMButterflyTypePicker;
import com.cyrarex.kaka.location.LocationInfo;
import com.cyrarex.kaka.login.Login;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as its own listener for the GL view, the image downloader, the type picker sheet, popup
 * dismissal and activity-list responses, so these callbacks all change this activity's fields
 * directly.
 */
public final class FlyActivity extends KakaLoadActivity implements SurfaceHolder.Callback, CMImgDownloader.ImgDownloaderListener,
	CMGLSurfaceView.ButterInSightListener, 
	CMButterflyTypePicker.CMButterflyTypePickerButtonOnClickCallback, 
	PopupWindow.OnDismissListener, 
	CMActivityDALHelper.ActivityListActivityResponseListener{

	CMGLSurfaceView mGLView;
	
	/**
	 * Inner, non-static helper: the constructor calls the outer activity's getApplicationContext()
	 * and its threads read mLoginStatusModel, so it must be built after the activity has a context
	 * and used only while the activity exists.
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
			mCtx = getApplicationContext();
			
			mSqlProvider = new CMDASqliteProvider(mCtx);
			mReqMgr_ = ApiRequestMgr.getInstance();
			// Both formats use the same pattern and differ only in locale, CHINA here and US for
			// mDbFmt.
			mFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			mDbFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		}
		
		public void closeDb()
		{
			mSqlProvider.compulsoryCloseCurrentDb();
		}
		
		/**
		 * Returns true as soon as the thread starts, before the database call finishes, so
		 * mLoginStatusModel.uid still holds the old value when this returns; the worker thread
		 * later replaces it with the uid that mSqlProvider.addAccount returns.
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
		
		public void createMsgDB(long uid)
		{
			mMsgSqlProvider = new CMMsgDASqliteProvider(mCtx, uid);
			mMsgSqlProvider.compulsoryCloseCurrentDb();
		}
		
		/**
		 * Runs on its own thread and returns true right away. Nothing is written when there is no
		 * login model or when the stored personal aid is 0; otherwise it rebuilds the personal
		 * activity record from that aid, the localized name, the uid's current personal butterfly
		 * count and an empty detail URL.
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
		 * Runs on the caller's thread and returns null when no login model is set, so callers must
		 * handle null.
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
	}
	
	/**
	 * Values stored in selectedButterflyType, passed to the butterfly requests and saved per uid
	 * when the picker changes.
	 */
	public static class CMButterflyCatchInfoRequestType
	{
		public static final int PERSONAL = 7;
		public static final int OTHERS = 8;
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, so
	 * handleMessage runs there. Message 1 slides the banner in with new text, 2 only swaps the
	 * text, and 3 slides it out and hides it.
	 */
	private class BannerHandler extends Handler
	{
		/**
		 * Dropping pending 1/2/3 messages keeps a banner sequence queued by
		 * onActivityListActivityResponse from playing on after a restart; the banner is then
		 * forced hidden.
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
						// Starts one banner height above its final place and slides down to 0 over
						// 500 ms; with a measured height of 60 px it moves from -60 to 0.
						TranslateAnimation activityBannerUpAnim = new TranslateAnimation(0, 0, -activityBanner.getMeasuredHeight(), 0);
						activityBannerUpAnim.setDuration(500);
						
						activityBanner.clearAnimation();
						activityBanner.startAnimation(activityBannerUpAnim);
						activityBanner.setVisibility(View.VISIBLE);
						
						// Set only when the banner has actually slid in, not when the list
						// response arrives.
						FlyActivity.this.activityNotificationAlreadyBeenShown = true;
						break;
    				case 2:
    					activityBanner.setText((CharSequence)msg.obj);
    					activityBanner.requestLayout();
    					break;
    				case 3:
    					// Mirror of case 1: moves from its place up by its own height, then it is
    					// marked INVISIBLE so it stays hidden after the animation.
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
	
	LoginStatusModel mLoginStatusModel;
	public boolean activityNotificationAlreadyBeenShown = false;
	
	FlyActivityDALHelper mDALHelper;
	ArrayList<CMButterflyModel> mButterflyList;
	
	public boolean isActivityBased;
	public long specialEventActivityId;
	
	public int selectedButterflyType;
	
	boolean mIsPaused;
	
	TextView mDiscoverButterflyLabel;
	TextView mLotteryCatchUnsuccessLabel;
	LinearLayout mCatchPromptLayout;
	AnimationDrawable mCatchPromptDrawable;
	FrameLayout mCatchBannerLayout;
	FrameLayout mCatchNetLayout;
	ImageView mButterflyCatchedPlaceholder;
	public CMButterflyTypePicker mButterflyTypePicker;
	ImageView mImgAimingBox;
	LinearLayout mSearchingLayout;
	ProgressBar mSearchingProgressBar;
	Button mActivityButton;
	Button mMuseumButton;
	Button mNavBackButton;
	Button mPersonalButterflyButton;
	public Button btnChangeBack;
	
	FrameLayout mLotteryMarqueeFrame;

	public Button selectButton;
	public View pickerMaskView;

	int mCatchedIdx;
	
	int mScrHeight;

	/**
	 * Created on the activity's thread; the picker callbacks post their view changes here.
	 */
	final Handler mUIThreadHdl = new Handler();

	boolean netsIsUp = false;
	/**
	 * 5 while a search is running and 100 once a search ends, either with no network or when the
	 * no-butterfly dialog is cancelled.
	 */
	private int mProgressStatus = 5;

    private BannerHandler bannerHandler = new BannerHandler();
	
	/**
	 * Does nothing while mIsPaused is set. Otherwise it puts the screen back into searching mode,
	 * disables navigation, then either shows the no-network alert or clears the old list and
	 * requests a new one.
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
			
			// Cancels any queued banner messages from the previous round before a new search
			// starts.
			this.bannerHandler.destory();
			
			netsIsUp = false;
			mImgAimingBox.setVisibility(View.VISIBLE);
			
			mProgressStatus = 5;
			mSearchingProgressBar.setProgress(mProgressStatus);
			mSearchingLayout.setVisibility(View.VISIBLE);
			
			// These stay disabled until the search state is ended elsewhere, for example by the
			// cancel button of the no-butterfly dialog.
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
				// With no network, no request is made: the bar jumps to 100 and the prompt
				// animation stops and is hidden.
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
				if(mButterflyList != null)
				{
					// Locks the list object itself, so clearing does not overlap other code that
					// synchronizes on the same list.
					synchronized(mButterflyList)
					{
						mButterflyList.clear();
					}
				}
				
				// Reset to -1 before the new list is requested.
				mCatchedIdx = -1;
				
				// 重装蝴蝶信息
				{
					LocationInfo currentLoc = getCurrentLocation();
					
					// The event-specific request is used only when isActivityBased is set and
					// specialEventActivityId is nonzero; either branch sends 0.0, 0.0 when no
					// location is available.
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
					
					// Resumes rendering after the request is sent; the picker callbacks paused and
					// hid the view before calling this.
					mGLView.onResume();
				}
			}
		}
	}
	
	/**
	 * Fading in never changes visibility, so after a fade-out has set the layout INVISIBLE, the
	 * caller must make it visible before showing it again.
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

						// fillAfter alone only keeps the last alpha frame, so visibility is also
						// set to INVISIBLE when the fade-out ends.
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
	 * Showing moves the placeholder down by half the screen plus half its own height; with
	 * mScrHeight 800 and a 100 px placeholder that is 450 px over 160 ms. It then pulses its width
	 * between 100% and 90%, reversing every 100 ms without end.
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
			// The scale's start time is set to 160, which matches the 160 ms the move takes.
			scaleAnimation.setStartTime(160);
			
			AnimationSet aniSet = new AnimationSet(true);
			aniSet.addAnimation(moveDownAnimation);
			aniSet.addAnimation(scaleAnimation);
			mButterflyCatchedPlaceholder.startAnimation(aniSet);
		}
		else
		{
			// The endless pulse must be cleared first, otherwise it would keep running under the
			// return move.
			mButterflyCatchedPlaceholder.clearAnimation();
			
			TranslateAnimation moveUpAnimation = new TranslateAnimation(0.0f, 0.0f, mScrHeight / 2.0f + mButterflyCatchedPlaceholder.getMeasuredHeight() / 2.0f, 0.0f);
			moveUpAnimation.setDuration(800);
			moveUpAnimation.setFillAfter(true);
			
			mButterflyCatchedPlaceholder.startAnimation(moveUpAnimation);
		}
	}
	
	/**
	 * Same return path as hiding in showButterflyPlaceholder, but takes 160 ms instead of 800 ms.
	 */
	private void fastFlyButterflyPlaceholder()
	{
		mButterflyCatchedPlaceholder.clearAnimation();
		
		TranslateAnimation moveUpAnimation = new TranslateAnimation(0.0f, 0.0f, mScrHeight / 2.0f + mButterflyCatchedPlaceholder.getMeasuredHeight() / 2.0f, 0.0f);
		moveUpAnimation.setDuration(160);
		moveUpAnimation.setFillAfter(true);
		
		mButterflyCatchedPlaceholder.startAnimation(moveUpAnimation);
	}
	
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
	 * Saves the choice to the database only for a logged-in uid other than 0. The view work is
	 * posted to mUIThreadHdl: close the sheet, relabel the button, pause and hide the GL view,
	 * park the net and placeholder, then restart the search.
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
                
                mGLView.onPause();
				mGLView.setVisibility(View.INVISIBLE);
				
                resetNetsAndPlaceholder();
                
                restartCatchMe();
           }		
        });
	}
	
	/**
	 * Same sequence as the personal callback, but selects OTHERS and its button label.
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
	
	public void onDismiss()
	{
        dismissMask();
	}
	
	/**
	 * Both views become GONE. When the screen height is known, the net's top margin and the
	 * placeholder's bottom margin are set to mScrHeight - 1 (799 for an 800 px screen), which
	 * pushes both to the far edges. When mScrHeight is still 0, the margins are left unchanged.
	 */
	private void resetNetsAndPlaceholder()
	{		
		mCatchNetLayout.setVisibility(View.GONE);
		mButterflyCatchedPlaceholder.setVisibility(View.GONE);
		
		{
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
	 * Null or empty lists do nothing. The first item's name is shown at once, and up to two more
	 * follow at 500 + 2000·i ms before the hide. Five items give updates at 2500 and 4500 ms and a
	 * hide at 6500 ms; one item gives only a hide at 2500 ms.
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
	 * The dialog cannot be dismissed by back or outside taps, so one of its two buttons must be
	 * chosen. Cancel ends the search state and re-enables all five buttons; the personal button
	 * checks for personal butterflies instead.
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
        
        // Reassigning the variable does not change the cancel button, because the builder already
        // holds the first listener.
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
        			// Only the personal butterfly button is re-enabled here; a result of 0 means
        			// none were found and opens the no-more-butterflies dialog.
        			public void onComplete(int result)
        			{
        				FlyActivity.this.mPersonalButterflyButton.setEnabled(true);
        				
        				dismissProgressDialog();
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
}
