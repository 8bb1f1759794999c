/*
 * Runs the butterfly-catching screen. Image-download callbacks move a progress bar. When the
 * download finishes, the butterfly list goes to the GL surface view, the searching overlay is
 * hidden and the navigation buttons are turned back on. The GL view then reports when nets should
 * rise or fall and when a capture motion happens; a capture runs a catch animation and sends a
 * catch request through the DAL helper. Background threads hand UI work to Handlers created with
 * the activity, and mIsPaused is checked before and after delays so that no UI work runs while
 * paused.
 */
package com.cyrarex.kaka;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.taobao.util.TaoLog;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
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
import com.cyrarex.kaka.catchme.flyButterflys.CheckPrivater;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.museum.CMMuseumActivity;
import com.cyrarex.kaka.catchme.museum.notification.CMMuseumNotificationCenterActivity;
import com.cyrarex.kaka.catchme.views.CMButterflyTypePicker;
import com.cyrarex.kaka.location.LocationInfo;
import com.cyrarex.kaka.location.LocationService;
import com.cyrarex.kaka.login.LoginActivity;
import com.taobao.statistic.TBS;
import java.util.ArrayList;

/**
 * Acts as the listener for image downloads, the GL view's sight and capture events, popup
 * dismissal and activity-list responses, so those components call back into this one object.
 */
final public class FlyActivity extends KakaLoadActivity 
implements SurfaceHolder.Callback, 
CMImgDownloader.ImgDownloaderListener,
CMGLSurfaceView.ButterInSightListener, 
CMButterflyTypePicker.CMButterflyTypePickerButtonOnClickCallback,
PopupWindow.OnDismissListener, 
CMActivityDALHelper.ActivityListActivityResponseListener {
	public boolean activityNotificationAlreadyBeenShown;
	public Button btnChangeBack;
	public boolean isActivityBased;
	public int selectedButterflyType;
	
	/**
	 * Created when the activity is constructed, so the runnables posted here run on that thread,
	 * which all view updates below rely on.
	 */
	final Handler mUIThreadHdl = new Handler(); 
	

	FlyActivityDALHelper mDALHelper;
	LoginStatusModel mLoginStatusModel;

	ArrayList<CMButterflyModel> mButterflyList;
	/**
	 * Index in mButterflyList of the butterfly being caught; after a failed search it equals the
	 * list size.
	 */
	int mCatchedIdx;

	CMGLSurfaceView mGLView;

	Button mNavBackButton;
	Button mActivityButton;
	Button mMuseumButton;
	Button mPersonalButterflyButton;

	TextView mLotteryCatchUnsuccessLabel;
	ImageView mButterflyCatchedPlaceholder;

	LinearLayout mSearchingLayout;
	ProgressBar mSearchingProgressBar;

	int mScrHeight;

	/**
	 * Passed unchanged to prepareRenderer when the GL view is set up.
	 */
	int[] mAimingBoxSize;

	FrameLayout mLotteryMarqueeFrame;
	FrameLayout mCatchNetLayout;

	ImageView mImgAimingBox;

	TextView mDiscoverButterflyLabel;

	LinearLayout mCatchPromptLayout;
	AnimationDrawable mCatchPromptDrawable;

	/**
	 * Read by the download and catch callbacks so they skip UI work while paused.
	 */
	boolean mIsPaused;
	
	/**
	 * Whether the net is raised; NetsShouldUp and NetsShouldDown only animate when this flips, so
	 * repeated events from the GL view do not restart the animation.
	 */
	boolean netsIsUp=false;
	// Posts progress updates back to the thread that created the activity
	Handler handler = new Handler();
	// Progress shown in the searching progress bar
	private int mProgressStatus = 5;
	private FrameLayout msgNumViewLayout;
	private ImageView msgTipView;
	/**
	 * Set when a personal-butterfly message is pending; museumButtonOnClick passes it on as an
	 * intent extra, then clears it.
	 */
	private boolean hasMsg = false;

	@Override
	public void onImgResponse(int statusCode) {
		TaoLog.Logd("cm_", "fly activity: img ok thread id: " + String.valueOf(Thread.currentThread().getId()));
		if (mIsPaused) {
			return;
		}

		mUIThreadHdl.post(new Runnable() {
			@Override
			public void run() {
				TaoLog.Logd("cm_", "start to render gl surface in thread id: " + String.valueOf(Thread.currentThread().getId()) + " (ui thread)");
				mGLView.callback = FlyActivity.this;
				mGLView.injectGLModel(mButterflyList);
				// The prompt is hidden and the bar set to 100 whether or not prepareRenderer
				// succeeds; only showing the GL view depends on it.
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

			// The request runs on a named thread, sending 0.0/0.0 when no location is known and
			// the range 0 to 100000 as given.
			new Thread(new Runnable() {
				@Override
				public void run() {
					LocationInfo locationInfo = getCurrentLocation();
					if (locationInfo != null) {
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
		// Maps download progress into about 44 to 88 percent, leaving the last part for
		// onImgResponse's 100. For example, progress 50 of total 100 gives 25 + 50 = 75, times 8/9
		// = 66.67, which is truncated to 66.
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

	public void personalButterflyButtonOnClick(View v) {
		TaoLog.Logd("cm_", "personal butterfly btn tapped...");
		disableButtons();
		// Clears the never-personal-fly flag off the UI thread, and only when a login model with a
		// nonzero uid exists.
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

		// The progress dialog stays up until CheckPrivater completes; the callback re-enables the
		// buttons, and any count other than 1 shows the no-more-butterflies dialog.
		showProgressDialog();
		CheckPrivater checkPrivater = new CheckPrivater();
		checkPrivater.checkPrivate(this, new CheckPrivater.CompleteListener() {	
			@Override
			public void onComplete(int flysCount) {
				enableButtons();
				dismissProgressDialog();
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
		// Passes the pending-message state to the museum, then clears it and hides the tip so it
		// is not shown twice.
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

	/**
	 * Exact mirror of disableButtons over the same five buttons.
	 */
	public void enableButtons() {
		mPersonalButterflyButton.setEnabled(true);
		mMuseumButton.setEnabled(true);
		mActivityButton.setEnabled(true);
		mNavBackButton.setEnabled(true);
		btnChangeBack.setEnabled(true);
	}

	@Override
	public void onCaptureMotionDetected(final long bid) {
		// A negative id is ignored; a valid one is handed to the UI thread because luckydraw
		// changes views and animations.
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
 
	public  void btnAimingBox_OnClick(View v) {
		// Runs only when the GL view reports a catchable index; that value is then used as the
		// butterfly id.
		if (mGLView.mCurCatchableIdx >= 0) {
			luckydraw();
		}			
	}

	private void luckydraw() {
		final long bid = mGLView.mCurCatchableIdx;				
		luckydraw(bid);
	}

	/**
	 * Freezes the scene and locks every control before searching the list, so a second tap cannot
	 * start another catch.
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
		// Linear search by id. For ids [10, 20, 30], bid 20 stops at index 1, while bid 99 runs to
		// 3, which equals the size and sends control to restartCatchMe.
		for (CMButterflyModel butterfly : mButterflyList) {
			if (butterfly.id == bid) {
				break;
			} else {
				mCatchedIdx++;
			}
		}

		if (mCatchedIdx >= mButterflyList.size()) {
			restartCatchMe();
		} else {

			mImgAimingBox.setVisibility(View.GONE);
			
			// Moves the net up by half the screen plus half its own height. For example, a screen
			// of 800 and a net of 200 give -400 - 100 = -500 px, using integer division. fillAfter
			// keeps the net there.
			final TranslateAnimation catchAnim = 
					new TranslateAnimation(
							TranslateAnimation.ABSOLUTE, 0,
							TranslateAnimation.ABSOLUTE, 0,
							TranslateAnimation.ABSOLUTE, 0,
							TranslateAnimation.ABSOLUTE, -mScrHeight/2 - mCatchNetLayout.getMeasuredHeight()/2);	
							
			catchAnim.setDuration(160);
			catchAnim.setFillAfter(true);
			catchAnim.setStartOffset(0);
			// Reset so that a later NetsShouldUp animates again after the restart.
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
	
	@Override
	public void NetsShouldUp(){
		// The flag is flipped on the caller's thread before posting, so a second call that arrives
		// before the runnable runs is still ignored.
		if (!netsIsUp) {
			netsIsUp=true;
			
			mUIThreadHdl.post(new Runnable() {
				@Override
				public void run() {
					mImgAimingBox.setEnabled(true);
					// Raises the net by 3/7 of its measured height. For example, a height of 210
					// gives -90 px.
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
	
	@Override
	public void NetsShouldDown(){
		// Reverses NetsShouldUp from -3/7 of the net height back to 0, and disables the aiming box
		// so no catch can be tapped.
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
	 * May return null; every caller here falls back to 0.0/0.0.
	 */
	private LocationInfo getCurrentLocation() {
		return LocationService.getInstance().getLocationInfo();
	}
	
	private void startLoginActivity(){
		// The dialog cannot be dismissed. Cancel finishes the activity, and login starts
		// LoginActivity with request code 1.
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
	 * Waits 2 s on a background thread, then shows a failure message, drops the net and, after
	 * another 1 s, restarts. mIsPaused is checked again after each wait because the activity can
	 * pause during it.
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
						tempStr = labelTxtPrefix + FlyActivity.this.getResources().getString(id + i);
						validStrs.add(tempStr);
					}
				}

				delay(2000);

				if(mIsPaused) {
					return;
				}

				// Math.random() is below 1, so this yields an index from 0 to 19.
				int tt = (int)(Math.random() * 20.0f);
				final int rdmIdx = tt;

				mUIThreadHdl.post(new Runnable() {
					@Override
					public void run() {
						// The shop-bonus limit message takes priority over the random message.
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
							// Drops the net from where the catch animation left it, -(screen/2 +
							// net/2), back to 0 over 300 ms.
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

						// The second wait runs on another thread so the UI thread is not blocked;
						// restartCatchMe is posted back and checked for pause once more.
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
	 * If interrupted, the trace is printed and the method returns early, so the caller goes on
	 * after a shorter wait.
	 */
	private void delay(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
