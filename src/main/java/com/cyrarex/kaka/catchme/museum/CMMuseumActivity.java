/*
 * Shows the signed-in user's butterfly museum: a list of activities, each with its caught
 * butterflies, and opens a detail screen chosen by butterfly type when a slot is tapped. On create
 * it checks the network and the stored user id. Without an id it starts the login screen. With one
 * it either requests activities at once (stored update flag is 1) or first fetches the personal
 * catch log, stores it, sets the flag and then requests activities. The activity response fires
 * one butterfly request per activity, and each butterfly response builds the list adapter. Helper
 * callbacks post their UI work to the main thread through mHdl.
 */
package com.cyrarex.kaka.catchme.museum;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.taobao.imagebinder.ImagePoolBinder;
import android.taobao.util.NetWork;
import android.taobao.util.TaoLog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.KakaLoadActivity;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.CMMuseumDALHelper;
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
import com.cyrarex.kaka.catchme.model.CMActivityModel;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.model.CMPersonalInfoModel;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.login.LoginActivity;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 
 * Catch me Museum Activity
 *
 */
public class CMMuseumActivity extends KakaLoadActivity implements CMMuseumDALHelper.MuseumActivityRequestListener, CMMuseumDALHelper.MuseumButterflyRequestListener, CMMuseumButterflySlotView.MuseumButterflySlotButtonListener, CMMuseumDALHelper.MuseumPersonalButterflyCatchLogRequestListener {
	/**
	 * Intent extra key for a boolean; when true the message tip icon is visible on open. Senders
	 * must use this exact string, spelling included.
	 */
	public static final String kHasMsgIntentExtraName = "kHasPersoanlButterflyMsg";
	
	private Button  navBackButton;
    private ListView contentListView;
    private TextView noDataLabel;
    private ImageView msgTipView;
    private boolean hasMsg = false;
    private float mScrWidth;
    private float mScrHeight;
    /**
     * Created with the activity, so it is bound to the main thread's looper; callbacks use it to
     * run UI work there.
     */
    final Handler mHdl = new Handler(); 
    private CMMuseumDALHelper museumDALHelper;
    private ArrayList<CMActivityModel> activityList;
    /**
     * Butterfly lists keyed by activity id, taken from the latest butterfly response and paired
     * with activityList to build the adapter.
     */
    private Hashtable<Long, ArrayList<CMButterflyModel>> butterflyActivityMap;
    private Handler mAutoLoginHandler;
    /**
     * Set true when the login screen returns any result other than 1, and reset to false on
     * success.
     */
    private boolean isLoginCanceled = false;
    /**
     * Numeric user id parsed from the login string; stays null while no user is known, so the
     * helper is never created in that case.
     */
    Long mUid_;
    public ImagePoolBinder mImgPoolBinder;
    /**
     * Per-user flag read from the helper: 1 means the personal catch log is already stored and
     * activities load directly; any other value triggers the catch-log sync first.
     */
    private int museumUpdated = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
    	Page_Name = "Page_CatchMe_Museum";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cm_activity_museum);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        contentListView = (ListView)findViewById(R.id.cm_museum_content_listview);
        noDataLabel = (TextView)findViewById(R.id.cm_museum_label_no_data);
        navBackButton = (Button)findViewById(R.id.cm_museum_btn_back);
        msgTipView = (ImageView)findViewById(R.id.cm_museum_icon_message_notification_tip);
      
        hasMsg = getIntent().getBooleanExtra(kHasMsgIntentExtraName, false);
        
        if (hasMsg) {
            msgTipView.setVisibility(View.VISIBLE);
        } else {
            msgTipView.setVisibility(View.GONE);
        }
        
        // Image binder handed to the list adapter for slot images; released in onDestroy.
        mImgPoolBinder = new ImagePoolBinder(R.anim.image_load, "cm_museum", (Application)KakaApplication.getContext(), 1, 0);

        noDataLabel.setVisibility(View.GONE);
        
        // With no network only a dialog is shown and no request is made, so the list stays empty.
        if (!NetWork.isNetworkAvailable(this)) {
            CMSimpleDialog.showDialogWithTitleInContext(this, getResources().getString(R.string.cm_label_no_network));
        } else {
        	String mUidString = Login.getInstance(getApplicationContext()).getUserId();
            
        	if (mUidString == null) {
            	if (!isLoginCanceled) {
            		startLoginActivity();
            	}
            } else {
            	// Long.valueOf throws NumberFormatException if the stored id is not numeric; the
            	// result is boxed back into the Long field.
            	mUid_ = Long.valueOf(mUidString).longValue();
            	TaoLog.Logd("cm_museum", "uid: " + mUid_);
            	museumDALHelper = new CMMuseumDALHelper(this);
            	museumUpdated = museumDALHelper.getMuseumDataUpdatedValueByUID(mUid_);
            	// For example, a flag of 1 goes straight to requestActivity; a flag of 0 shows a
            	// toast and progress dialog and waits for the catch-log callbacks below, which
            	// call requestActivity themselves on success.
            	if(museumUpdated == 1) {
                	TaoLog.Logd("cm_museum", "museum updated");
                	museumDALHelper.requestActivity(mUid_, this);
            	} else {
            		TaoLog.Logd("cm_museum", "museum not updated");
                	Toast toast = Toast.makeText(this, R.string.str_catchme_museum_data_update_in_progress, Toast.LENGTH_LONG);
            		toast.setGravity(Gravity.CENTER, 0, 0);
            		toast.show();
            		showProgressDialog();
            		museumDALHelper.requestPersonalButterflyCatchLog(mUid_, this);
            	}
            }
        }
        
        // Receives the result of the autologin started in
        // onMuseumPersonalButterflyCatchLogSidInvalid: what == 1 retries the catch-log request,
        // any other value reopens login, and no network shows the dialog instead. UI steps are
        // posted through mHdl.
        mAutoLoginHandler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			if (NetWork.isNetworkAvailable(CMMuseumActivity.this)) {
    				TaoLog.Logd("cm_activity", "network ok");
    				if (msg.what == 1) {
    					TaoLog.Logd("cm_activity", "autologin succuss");
    					museumDALHelper.requestPersonalButterflyCatchLog(mUid_, CMMuseumActivity.this);
    				} else {
    					TaoLog.Logd("cm_activity", "autologin failed");
    					mHdl.post(new Runnable() {
    						public void run() {
    							startLoginActivity();
    						}
    					});
    				}
    			} else {
    				TaoLog.Logd("cm_activity", "network broken");
    				mHdl.post(new Runnable() {
    					public void run() {
    						CMSimpleDialog.showDialogWithTitleInContext(CMMuseumActivity.this, getResources().getString(R.string.cm_label_no_network));
    					}
    				});
    			}
    		}
    	};
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mScrWidth = this.getWindow().getDecorView().getMeasuredWidth();
        mScrHeight = this.getWindow().getDecorView().getMeasuredHeight();
        
        TaoLog.Logd("cm_museum", "mScrWidth: " + String.valueOf(mScrWidth) + ", mScrHeight: " + String.valueOf(mScrHeight));
        // The back button is clickable only while the activity is in the foreground; onPause
        // disables it again.
        navBackButton.setEnabled(true);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        navBackButton.setEnabled(false);
        
        if (museumDALHelper != null) {
        	// The helper exists only once a user id is known, hence the null check before closing
        	// its SQL provider.
        	museumDALHelper.closeSqlProvier();
        }
    }
    
    @Override
    protected void onDestroy() {
    	mImgPoolBinder.destroy();
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is examined: 1 means login succeeded and reruns the same load as
        // onCreate, with the flag deciding between activities and catch-log sync.
        if (1 == resultCode) {
        	isLoginCanceled = false;
        	String mUidString = Login.getInstance(getApplicationContext()).getUserId();
        	if (mUidString != null) {
        		mUid_ = Long.valueOf(mUidString).longValue();
        		museumDALHelper = new CMMuseumDALHelper(this);
        		museumUpdated = museumDALHelper.getMuseumDataUpdatedValueByUID(mUid_);
        		if (museumUpdated == 1) {
        			museumDALHelper.requestActivity(mUid_, this);
        		} else {
        			showProgressDialog();
        			museumDALHelper.requestPersonalButterflyCatchLog(mUid_, this);
        		}
        	}
        } else {
        	isLoginCanceled = true;
        }
    }

    
    public void backButtonOnClick(View v) {
        this.finish();
    }
    
    public void activityListButtonOnClick(View v) {
        Intent intent = new Intent(this, CMActivityListActivity.class);
        // Opening the activity list clears the message tip icon.
        msgTipView.setVisibility(View.GONE);
        startActivity(intent);
    }
    
    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Request code 1; the outcome arrives in onActivityResult.
        startActivityForResult(intent, 1);
    }
    
    
	@Override
	public void onMuseumActivityResponse(ArrayList<CMActivityModel> dataSrc) {
		// A null result shows the no-data label and issues no butterfly requests.
		if (dataSrc == null) {
			TaoLog.Logd("cm_museum_dal", "activity dataSrc null");
			
			mHdl.post(new Runnable() {
	    		public void run() {
	    			noDataLabel.setVisibility(View.VISIBLE);
	    		}
	    	});
		} else {
			TaoLog.Logd("cm_museum_dal", "dataSrc.class: " + dataSrc.getClass().toString());
			// Stored before the butterfly requests because onMuseumButterflyResponse iterates
			// activityList.
			activityList = dataSrc;
			
			// The activity whose id equals this value is the user's personal butterfly activity
			// and is requested through a separate helper method.
			long personalButterflyActivityID = museumDALHelper.getPersonalButterflyActivityIDForUID(mUid_);
			
			for (CMActivityModel activity : dataSrc) {
				TaoLog.Logd("cm_museum_dal", "activity.name: " + activity.name + "; activity.butterflyQuantity: " + activity.butterflyQuantity + "; activity.detailWapUrl: " + activity.detailWapUrl);
				
				TaoLog.Logd(">>> req butterfly models", String.valueOf(Thread.currentThread().getId()));
				
				/*
				 * 个人活动和常规活动的处理方式要有区别
				 */
				if (activity.id != personalButterflyActivityID) {
					// One request per activity; each response replaces the adapter, so with three
					// activities the list is rebuilt up to three times.
					museumDALHelper.requestButterflyModels(mUid_, activity.id, this);
				} else {
					museumDALHelper.requestPersonalButterflyModels(mUid_, activity.id, this);
				}
			}
		}
	}
	
	@Override
	public void onMuseumButterflyResponse(Hashtable<Long, ArrayList<CMButterflyModel>> dataSrc) {
		if (dataSrc != null) {
			TaoLog.Logd("cm_museum_dal", "dataSrc.class: " + dataSrc.getClass().toString());
			
			// 数据访问日志
			for (CMActivityModel activity : activityList) {
				TaoLog.Logd("cm_museum_dal", "activityid: " + String.valueOf(activity.id));
				
				// activity.id is autoboxed to a Long key; activities absent from the map give null
				// and are only logged.
				ArrayList<CMButterflyModel> butterflyList = dataSrc.get(activity.id);
				
				if (butterflyList == null) {
					TaoLog.Logd("cm_museum_dal", "butterflyList null");
				} else {
					for (CMButterflyModel butterfly : butterflyList) {
						TaoLog.Logd("cm_museum_dal", "butterfly.name: " + butterfly.name + "; url1: " + butterfly.uri1);
					}
				}
			}
			
			// Each response overwrites the previous map rather than merging into it.
			butterflyActivityMap = dataSrc;
			
			// UI controls are only touched on the main thread
			int personalButterflyCount = museumDALHelper.getPersonalButterflyCountForUID(mUid_);
			// Kept so the adapter gets the activity as its slot listener, since inside the
			// Runnable "this" refers to the Runnable.
			final CMMuseumActivity activity = this;
    		mHdl.post(new Runnable() {
	    		public void run() {
	    			CMMuseumContentListAdapter theAdapter = new CMMuseumContentListAdapter(getBaseContext(), butterflyActivityMap, activityList, activity, mImgPoolBinder, personalButterflyCount);
				 	contentListView.setAdapter(theAdapter);
	    		}
	    	});
			
		} else {
			TaoLog.Logd("cm_museum_dal", "butterfly dataSrc null");
		}
	}
	
	@Override
	public void onMuseumButterflySlotClicked(final CMButterflyModel butterfly, final CMActivityModel activity) {
		// Runs on the main thread. A null butterfly or activity stands for an empty slot and only
		// shows the "to be catched" toast.
		mHdl.post(new Runnable() {
    		public void run() {
    			if (activity == null || butterfly == null) {
    				Toast toBeCatchedToast = Toast.makeText(CMMuseumActivity.this, getResources().getString(R.string.cm_museum_label_to_be_catched), Toast.LENGTH_SHORT);
    				toBeCatchedToast.setGravity(Gravity.TOP, 0, 0);
                	toBeCatchedToast.show();
    			} else {
    				TaoLog.Logd("cm_slot_callback", "butterfly.name: " + butterfly.name);
    				
    				// The activity is added first and the butterfly second; the pool stores this
    				// list under the detail screen's class.
    				ArrayList<Object> objectList = new ArrayList<Object>();
    				objectList.add(activity);
    				objectList.add(butterfly);
    				
    				// Each type value maps to one detail screen; type 6 opens nothing and unknown
    				// types are only logged.
    				switch (butterfly.type) {
    				case 1:
    					CMObjectPool.setObject(objectList, CMBonusButterflyDetailActivity.class);
						// The screen starts only if the pool returns an object for that class.
						if (CMObjectPool.getObject(CMBonusButterflyDetailActivity.class) != null) {
							Intent intent = new Intent(CMMuseumActivity.this, CMBonusButterflyDetailActivity.class);
							startActivity(intent);
						}
    					break;
    					
    				case 2:
    					CMObjectPool.setObject(objectList, CMOfflineButterflyDetailActivity.class);
						if (CMObjectPool.getObject(CMOfflineButterflyDetailActivity.class) != null) {
							Intent intent = new Intent(CMMuseumActivity.this, CMOfflineButterflyDetailActivity.class);
							startActivity(intent);
						}
    					break;
    					
    				case 3:
    					CMObjectPool.setObject(objectList, CMCouponButterflyDetailActivity.class);
						if (CMObjectPool.getObject(CMCouponButterflyDetailActivity.class) != null) {
							Intent intent = new Intent(CMMuseumActivity.this, CMCouponButterflyDetailActivity.class);
							startActivity(intent);
						}
    					break;
    					
    				case 4:
    					CMObjectPool.setObject(objectList, CMJokeButterflyDetailActivity.class);
						if (CMObjectPool.getObject(CMJokeButterflyDetailActivity.class) != null) {
							Intent intent = new Intent(CMMuseumActivity.this, CMJokeButterflyDetailActivity.class);
							startActivity(intent);
						}
    					break;
    					
    				case 5:
    				{
    					TaoLog.Logd("cm_museum_activity", "Start Oriented Coupon");
    					
    					CMObjectPool.setObject(objectList, CMOrientedCouponButterflyDetailActivity.class);
    					if (CMObjectPool.getObject(CMOrientedCouponButterflyDetailActivity.class) != null) {
    						Intent intent = new Intent(CMMuseumActivity.this, CMOrientedCouponButterflyDetailActivity.class);
    						startActivity(intent);
    					}
    				}
    					break;
    					
    				case 6:
    					// text message butterflies open no detail page
    					break;
    					
    				case 7:
    					CMObjectPool.setObject(objectList, CMPersonalButterflyDetailActivity.class);
    					
    					// This return leaves run() without starting the screen; lotteryModel is
    					// cast to CMPersonalInfoModel below to read ownerId.
    					if (butterfly == null || butterfly.lotteryModel == null) return;
    					
    					Intent detailIntent = new Intent(CMMuseumActivity.this, CMPersonalButterflyDetailActivity.class);
						// Unlike the other types, the personal detail screen also receives its
						// inputs as intent extras: the butterfly id, owner id and the current user
						// as catcher.
						detailIntent.putExtra("kShouldLoadFromLocalPersistence", false);
						detailIntent.putExtra("kShouldRelease", false);
						detailIntent.putExtra("bid", butterfly.id);
						detailIntent.putExtra("ownerId", (((CMPersonalInfoModel)butterfly.lotteryModel).ownerId));
						// Reparses the current login id rather than reading mUid_.
						detailIntent.putExtra("catcherId", Long.valueOf(Login.getInstance(CMMuseumActivity.this).getUserId()));
						
						startActivity(detailIntent);
    					break;
    					
    				case 8:
    					CMObjectPool.setObject(objectList, CMBusinessButterflyDetailActivity.class);
						if (CMObjectPool.getObject(CMBusinessButterflyDetailActivity.class) != null) {
							Intent intent2 = new Intent(CMMuseumActivity.this, CMBusinessButterflyDetailActivity.class);
							startActivity(intent2);
						}
    					break;
    					
    				case 9:
    				{
    					TaoLog.Logd("cm_museum_activity", "Start Collection Points");
    					
    					CMObjectPool.setObject(objectList, CMCollectionPointsButterflyDetailActivity.class);
    					if (CMObjectPool.getObject(CMCollectionPointsButterflyDetailActivity.class) != null) {
    						Intent intent = new Intent(CMMuseumActivity.this, CMCollectionPointsButterflyDetailActivity.class);
    						startActivity(intent);
    					}
    				}
    					break;
    					
    				default:
    					TaoLog.Logd("cm_museum_activity", "unknown_type");
    					break;
    				}
    			}
    		}
    	});
	}
	
	@Override
	public void onMuseumPersonalButterflyCatchLogSuccess(ArrayList<CMButterflyModel> personalButterflies) {
		
		if (personalButterflies != null && personalButterflies.size() > 0) {
			// A null or empty list skips the inserts but still sets the flag and loads activities.
			// Each lotteryModel is assumed to be a CMPersonalInfoModel.
			for (CMButterflyModel personalButterfly : personalButterflies) {
				// 每个个人蝴蝶插入数据库
				museumDALHelper.updatePersonalButterflyInfo(mUid_, personalButterfly.id, ((CMPersonalInfoModel)personalButterfly.lotteryModel).ownerId, 
						((CMPersonalInfoModel)personalButterfly.lotteryModel).ownerAccount, mUid_, Login.getInstance(this).getUserName());
			}
		}
		// Marks the sync as done so the next open takes the direct requestActivity path.
		museumDALHelper.updateMuseumDataUpdatedValueByUID(mUid_);
		// 个人蝴蝶抓取请求成功以后直接显示
		museumDALHelper.requestActivity(mUid_, this);
		
		// The dialog and toast are posted, while the DAL calls above run on the callback's thread.
		mHdl.post(new Runnable() {
    		public void run() {
    			dismissProgressDialog();
        		Toast toast = Toast.makeText(CMMuseumActivity.this, R.string.str_catchme_museum_data_update_finished, Toast.LENGTH_SHORT);
        		toast.setGravity(Gravity.CENTER, 0, 0);
        		toast.show();
    		}
    	});
	}
	
	@Override
	public void onMuseumPersonalButterflyCatchLogFailed(String errCode) {
		// The update flag is left unchanged, so the next open tries the sync again.
		mHdl.post(new Runnable() {
    		public void run() {
    			dismissProgressDialog();
        		Toast toast = Toast.makeText(CMMuseumActivity.this, R.string.str_catchme_museum_data_update_error, Toast.LENGTH_LONG);
        		toast.setGravity(Gravity.CENTER, 0, 0);
        		toast.show();
    		}
    	});
	}
	
	@Override
	public void onMuseumPersonalButterflyCatchLogNetworkInvalid(String errCode) {
		mHdl.post(new Runnable() {
    		public void run() {
    			dismissProgressDialog();
    			CMSimpleDialog.showDialogWithTitleInContext(CMMuseumActivity.this, getResources().getString(R.string.cm_label_no_network));
    		}
    	});
	}
	
	@Override
	public void onMuseumPersonalButterflyCatchLogSidInvalid(String errCode) {
		// An invalid session clears the stored SID and ecode, then starts autologin, whose result
		// goes to mAutoLoginHandler.
		mHdl.post(new Runnable() {
    		public void run() {
    			dismissProgressDialog();
    			Login.getInstance(CMMuseumActivity.this).cleanSID();
    			Login.getInstance(CMMuseumActivity.this).cleanEcode();
    			Login.getInstance(CMMuseumActivity.this).autologin(4, mAutoLoginHandler);
    		}
    	});
	}
}
