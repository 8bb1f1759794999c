/*
 * Fetches the butterflies near a location from a remote API, parses each JSON entry into a
 * CMButterflyModel with a model attached for some types, and passes their image URLs to the shared
 * image downloader. The inner helper builds the request URL from the login model's ecode and sid,
 * checks connectivity, and starts an asynchronous request. Its listener drives the searching
 * progress bar and handles transport failure, empty results, an expired session and timeouts.
 * Parsing runs on the listener's callback thread, while view changes and dialogs are posted to a
 * UI-thread handler. The pause flag, retry count, progress value and butterfly list are activity
 * fields shared by these callbacks and the UI.
 */
package com.cyrarex.kaka;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.cyrarex.kaka.catchme.CMActivityDALHelper;
import com.cyrarex.kaka.catchme.CMButterflyRequest;
import com.cyrarex.kaka.catchme.CMDALErrCodeStringEnum;
import com.cyrarex.kaka.catchme.CMGLSurfaceView;
import com.cyrarex.kaka.catchme.CMImgDownloader;
import com.cyrarex.kaka.catchme.CMSimpleDialog;
import com.cyrarex.kaka.catchme.flyButterflys.CheckPrivater;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.model.CMJokeModel;
import com.cyrarex.kaka.catchme.model.CMPersonalInfoModel;
import com.cyrarex.kaka.catchme.views.CMButterflyTypePicker;
import com.cyrarex.kaka.login.Login;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements several listener interfaces so the activity itself can be registered as a callback,
 * for example as the ImgDownloaderListener passed to CMImgDownloader.downloadImg after parsing.
 */
public final class FlyActivity extends KakaLoadActivity implements SurfaceHolder.Callback, CMImgDownloader.ImgDownloaderListener, CMGLSurfaceView.ButterInSightListener, CMButterflyTypePicker.CMButterflyTypePickerButtonOnClickCallback, PopupWindow.OnDismissListener, CMActivityDALHelper.ActivityListActivityResponseListener
{        
	/**
	 * While true, the progress and data callbacks return without touching views, so a response
	 * that arrives while the activity is paused is dropped.
	 */
	boolean mIsPaused;
    LinearLayout mSearchingLayout, mCatchPromptLayout;
    Button mNavBackButton, mMuseumButton, mPersonalButterflyButton, mActivityButton;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the activity,
     * normally the main thread, so runnables posted here may touch views.
     */
    final Handler mUIThreadHdl = new Handler();
    /**
     * Only handler is initialised on this line; mAutoLoginHandler is passed to the auto-login call
     * when the session is rejected.
     */
    Handler mAutoLoginHandler, handler = new Handler();
    /**
     * Created on the first parsed entry and then only appended to, under a lock on the list
     * itself; parsing never clears it, so entries from earlier responses stay in it.
     */
    ArrayList<CMButterflyModel> mButterflyList;    
    LoginStatusModel mLoginStatusModel;
    
    /**
     * Value pushed to mSearchingProgressBar; download progress keeps it between 0 and 25, and
     * several failure paths set it to 100.
     */
    private int mProgressStatus = 5;
    ProgressBar mSearchingProgressBar;
    
    // 切换背景按钮
    public Button btnChangeBack;

	/**
	 * Counts reloads the user accepted after transport failures; a reload prompt is offered only
	 * while it is below 3, and it is reset to 0 on transport success, on cancel and when giving
	 * up.
	 */
	private int requestTimes = 0;

	// 蝴蝶网络请求列表返回处理
    class FlyActivityDALHelper
	{
		Context mCtx;
		ApiRequestMgr mReqMgr_;
		/**
		 * The fixed locale keeps parsing of the server's startDate and endDate strings independent
		 * of the device locale.
		 */
		SimpleDateFormat mFmt;
		
		/**
		 * As a non-static inner class it needs the enclosing activity, and getApplicationContext
		 * only works once that activity is attached to its context.
		 */
		public FlyActivityDALHelper()
		{
			mCtx = getApplicationContext();
			// The manager is a shared instance, so the timeout and network status set before each
			// request apply to it as a whole.
			mReqMgr_ = ApiRequestMgr.getInstance();        	
			mFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		}
		
    	/**
    	 * Returns false only when the network is unavailable, after showing an alert; otherwise it
    	 * returns true at once, even if no request was sent, and results arrive later through the
    	 * listener. mLoginStatusModel must be non-null.
    	 */
    	public boolean request3dButterflies(double lng, double lat, int type) {
    		CMButterflyRequest req = new CMButterflyRequest(
    				"https://api.m.taobao.com/rest/api3.do?", mLoginStatusModel.ecode, mLoginStatusModel.sid);
    		// The trailing array holds alternating key/value pairs, so this request carries lat,
    		// lng, equType=android and type, with the numbers turned into text by String.valueOf.
    		String reqUrl = req.generalUrl(mCtx.getString(R.string.str_catchme_api_Get3DButterflies), true, true, "3.0", 
    							new String[]{"lat", String.valueOf(lat), "lng", String.valueOf(lng), "equType", "android","type",String.valueOf(type)});
    		if(mReqMgr_ != null) {
    			if( !NetWork.isNetworkAvailable(FlyActivity.this)){
    				CMSimpleDialog.showAlertDialogWithMessageInContext(FlyActivity.this, getResources().getString(R.string.cm_label_no_network));
    				return false;
    			}
    			
    			mReqMgr_.setTimeout(0, 0, 30000);//设置超时时间
    			mReqMgr_.UpdateNetworkStatus();
    			ApiProperty apiProperty = new ApiProperty();
    			apiProperty.setRetryTimes(1);// 失败时只重试一次
    			mReqMgr_.asyncConnect(reqUrl, new AsyncDataListener() {
    				
    				@Override
    				public void onProgress(final String api, final int progress, final int total){
    					if (!mIsPaused) {
	    					// Maps download progress onto the first quarter of the bar: progress
	    					// 512 of total 1024 gives 100*512/1024/4 = 12.5, cast to 12.
	    					final int mProgress = (int) (100.0F * progress / total / 4.0F);
	    					mProgressStatus = mProgress;
							// loading的progressBar进度变化
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									mSearchingProgressBar.setProgress(mProgressStatus);
								}

							});
							TaoLog.Logd("cm_fly", "progress: "+ String.valueOf(progress) +", total: "+ String.valueOf(total) +
									", mProgressStatus: "+ String.valueOf(mProgressStatus));
    					}
					}

    				@Override
    				@SuppressWarnings("rawtypes")
    				public void onDataArrive(ApiResult ret) {
    					// A paused activity drops the result completely: no dialog, no retry and
    					// no change to the list.
    					if (mIsPaused) return;
    					if (!ret.isSuccess()) {
        					TaoLog.Logd("cm_fly", "ret>>>"+String.valueOf(ret.resultCode));
    						
        					mUIThreadHdl.post(new Runnable() {
								
								@Override
								public void run() {
									// The value is stored but not pushed to the progress bar on
									// this path.
									mProgressStatus = 100;
									mCatchPromptLayout.setVisibility(View.GONE);
									// 点击重新加载蝴蝶
									if (requestTimes < 3){ // 最多限定请求3次
										 AlertDialog.Builder restartAlert = new AlertDialog.Builder(FlyActivity.this);
								         restartAlert.setMessage(getResources().getString(R.string.cm_label_require_to_reload));
								         restartAlert.setCancelable(false);
								         restartAlert.setNegativeButton(R.string.cm_button_cancel, new DialogInterface.OnClickListener() {
								        	public void onClick(DialogInterface dialog, int whichButton) {
								        		// Cancelling resets the count and closes the
								        		// activity.
								        		requestTimes = 0;
								        			FlyActivity.this.finish();
						        			}
									       });
								         restartAlert.setPositiveButton(R.string.cm_button_ok, new DialogInterface.OnClickListener() {
									        public void onClick(DialogInterface dialog, int whichButton) {
									        	FlyActivity.this.restartCatchMe();
												requestTimes++;
								        	}
									       
									        });
								         restartAlert.show();
								    }else{
								    	requestTimes = 0;
								    	showNoButterflyDialog();
								    }
								}
							});
    					} else {
    						// Reset as soon as the transport succeeds, even if the API response
    						// below then reports an error.
    						requestTimes =0;
    				        final String respStr;
    				        try {
    				            // UTF-8 is always supported on Java, but if the exception were
    				            // thrown the callback would just return, with no dialog and the
    				            // progress bar unchanged.
    				            respStr = new String(ret.bytedata, "UTF-8");
    				        } catch (UnsupportedEncodingException e) {
    				            TaoLog.Logd("cm_", "err: "+ e.toString());
    				            return;
    				        }

    				        // The parsed response supplies success, data, errCode, errInfo and
    				        // api, which decide the branches below.
    				        final ApiResponse resp = new ApiResponse().parseResult(respStr);                                      
    						TaoLog.Logd("cm_", "recv resp "+resp.api +"in thread: "+String.valueOf(Thread.currentThread().getId()));
    						
    						if (resp.success) {
    					        try {
        							final JSONObject jo     = resp.data;
        							TaoLog.Logd("cm_fly", "butterflies>>>>>"+resp.data);
        							// A null data object adds nothing; the finally block still
        							// runs and acts on whatever the list already holds.
        							if(resp.data == null){
        								// nothing to parse
        							}else if(!jo.isNull("model")){
        			    		        final JSONArray ja = jo.getJSONArray("model");
        			    		        if (ja != null && ja.length() > 0) {
        			    		        	
        			    		            for (int i = 0; i < ja.length(); i++) {
        			    		                // JSON null elements in the array are skipped
        			    		                // without stopping the loop.
        			    		                if (!ja.isNull(i)) {
        			    		                	final JSONObject jao = ja.getJSONObject(i);
        			    		                	
        			    		                	if (mButterflyList == null) {
        			    		            			mButterflyList = new ArrayList<CMButterflyModel>();
        			    		            		}

        			    		                	final CMButterflyModel b = new CMButterflyModel();
        			    		                	// butterflyId, activityId, type, url1, url2 and
        			    		                	// butterflyName are required: if any is missing,
        			    		                	// getLong, getInt or getString throws JSONException,
        			    		                	// the remaining entries are skipped, entries already
        			    		                	// added stay, and the finally block still runs.
        			    		                	b.id 	= jao.getLong("butterflyId");
        			    		                	b.aid	= jao.getLong("activityId");
        			    		                	b.type  = jao.getInt("type");
        			    		                	// Optional keys are read only when present and not
        			    		                	// JSON null; otherwise the model keeps its default
        			    		                	// field values.
        			    		                	if(!jao.isNull("couponid")){
        			    		                	b.couponId = jao.getString("couponid");
        			    		                	}
        			    		                	if(!jao.isNull("luckdrawId")){
        			    		                	b.luckyDrawId = jao.getString("luckdrawId");
        			    		                	}
        			    		                	if(!jao.isNull("sellerId")){
        			    		                	b.sellerId = jao.getString("sellerId");
        			    		                	}
        			    		                	if(!jao.isNull("privilegeId")){
        			    		                	b.kakaPrivilegeId = jao.getString("privilegeId");
        			    		                	}
        			    		                	b.uri1  = jao.getString("url1");
        			    		                	b.uri2  = jao.getString("url2");
        			    		                	if(!jao.isNull("url3")){
        			    		                		b.uri3 = jao.getString("url3");
        			    		                	}
        			    		                	b.name  = jao.getString("butterflyName");
        			    		                	// Both dates are parsed in one try, so if either
        			    		                	// fails to match yyyy-MM-dd HH:mm:ss both are set to
        			    		                	// null.
        			    		                	try {
           			    		                 b.startDate = mFmt.parse(jao.getString("startDate"));
        			    		                 	b.expiredDate = mFmt.parse(jao.getString("endDate"));
													} catch (ParseException e) {
														b.startDate =null;
														b.expiredDate = null;
													};

        			    		                	// The type value decides the attached lotteryModel:
        			    		                	// 4 gets a CMJokeModel, 7 and 8 get a
        			    		                	// CMPersonalInfoModel, and any other type gets none.
        			    		                	switch(b.type) {
        			    		                	case 4:
        			    		                		final CMJokeModel j = new CMJokeModel();
        			    		                		j.bid = b.id;
        			    		                		// User fields come from the login status model,
        			    		                		// while the dates are copied from the butterfly
        			    		                		// parsed above.
        			    		                		j.uid = mLoginStatusModel.uid;
        			    		                		j.account = mLoginStatusModel.userName;
        			    		                		j.type = b.type;
        			    		                		j.startDate = b.startDate;
        			    		                		j.expiredDate = b.expiredDate;
        			    		                		
        			    		                		if(!jao.isNull("content")){
        			    		                		j.jokeContent = jao.getString("content");
        			    		                		}
        			    		                		if(!jao.isNull("contentUrl")){
        			    		                		j.bannerUri = jao.getString("contentUrl");
        			    		                		}
        			    		                		b.lotteryModel = j;

        			    		                		break;
        			    		                		
        			    		                	case 7:
        			    		                	case 8:
        			    		                		final CMPersonalInfoModel p = new CMPersonalInfoModel();
	        			    		                	p.bid = b.id;
	        			    		                	p.uid = mLoginStatusModel.uid;
	        			    		                	p.account = mLoginStatusModel.userName;
	        			    		                	p.type = b.type;
	        			    		                	p.startDate = b.startDate;
	        			    		                	p.expiredDate = b.expiredDate;
	        			    		                	
	        			    		                	if(!jao.isNull("content")){
	     			    		                		p.content = jao.getString("content");
	     			    		                		}
	     			    		                	if(!jao.isNull("contentUrl")){
	     			    		                		p.photoUrl = jao.getString("contentUrl");
	     			    		                		}
	     			    		                	if(!jao.isNull("userWeibo")){
	     			    		                		p.userWeiboAccount = jao.getString("userWeibo");
	     			    		                		}
	     			    		                	if(!jao.isNull("distance")){
	     			    		                		p.distance = jao.getString("distance");
	     			    		                		}
	     			    		                	// ownerId is read as a long and latitude and
	     			    		                	// longitude as doubles; the other optional fields
	     			    		                	// are read as strings.
	     			    		                	if(!jao.isNull("ownerId")){
	     			    		                		p.ownerId = jao.getLong("ownerId");
	     			    		                		}
	     			    		                	if(!jao.isNull("ownerAcc")){
	     			    		                		p.ownerAccount = jao.getString("ownerAcc");
	     			    		                		}
	     			    		                	
	     			    		                	if(!jao.isNull("latitude")){
	     			    		                		p.lat = jao.getDouble("latitude");
	     			    		                		}
	     			    		                	if(!jao.isNull("longitude")){
	     			    		                		p.lng = jao.getDouble("longitude");
	     			    		                		}
	     			    		                	if(!jao.isNull("storeName")){
	     			    		                		p.storeName = jao.getString("storeName");
	     			    		                		}
	     			    		                	if(!jao.isNull("storeAddr")){
	     			    		                		p.storeAddr = jao.getString("storeAddr");
	     			    		                		}
	     			    		                	if(!jao.isNull("storePhone")){
	     			    		                		p.storePhone = jao.getString("storePhone");
	     			    		                		}
	     			    		                	TaoLog.Logd("cm_fly_pp", "content: "+ p.content +", photoUrl: "+ p.photoUrl +
	     			    		                			", weibo: "+ p.userWeiboAccount +", distance: "+ p.distance);
	     			    		                	TaoLog.Logd("cm_fly", "ownerId: "+ p.ownerId +  ", ownerAcc: "+p.ownerAccount);
	     			    		                	b.lotteryModel = p;
	     			    		                	break;
        			    		                	
        			    		                	default: break;
        			    		                	}
        			    		                	
        			    		                	// Locks on the list object while appending, so other
        			    		                	// code that synchronizes on the same list sees
        			    		                	// complete additions.
        			    		                	synchronized(mButterflyList) {
        			    		                		mButterflyList.add(b);
        			    		                		TaoLog.Logd("cm_", "got butterfly: "+ b.name +
        			    		                				" type: "+ String.valueOf(b.type) +
        			    		                				" id: "+ String.valueOf(b.id));
        			    		                	}
        			    		                	
        			    		                }
        			    		            }
        			    		            
        			    		        }else {
        			    		        	
        			    		        	// An empty model array shows a non-cancelable dialog
        			    		        	// that either restores the idle screen or runs the
        			    		        	// personal butterfly check.
        			    		        	mUIThreadHdl.post(new Runnable() {
												
												@Override
												public void run() {
													AlertDialog.Builder alert = new AlertDialog.Builder(FlyActivity.this);
													alert.setMessage(R.string.cm_label_no_butterfly_and_try);
        												alert.setCancelable(false);
													alert.setNegativeButton(R.string.cm_button_cancel, new DialogInterface.OnClickListener() {
        													public void onClick(DialogInterface dialog, int whichButton) {
        														// Cancel returns the screen to its idle state: full
        														// progress bar, searching and prompt layouts hidden,
        														// and all five navigation buttons enabled again.
        														dialog.dismiss();
        														
        														mProgressStatus = 100;
        														mSearchingProgressBar.setProgress(mProgressStatus);
        														mSearchingLayout.setVisibility(View.GONE);
        														mCatchPromptLayout.setVisibility(View.GONE);

        														mActivityButton.setEnabled(true);
        														mMuseumButton.setEnabled(true);
        														mNavBackButton.setEnabled(true);
        														mPersonalButterflyButton.setEnabled(true);
                    											btnChangeBack.setEnabled(true);
												  	    	    }
        													});
													alert.setPositiveButton(R.string.fly_activity_btn_personal_butterfly, new DialogInterface.OnClickListener() {
        															public void onClick(DialogInterface dialog, int whichButton) {
        																dialog.dismiss();
        																// Buttons stay disabled and a progress dialog stays
        																// up until the check completes; completion
        																// re-enables only the personal butterfly button, and
        																// only a result of 0 leads to a further dialog.
        																disableButtons();
        				        										showProgressDialog();
        				        										new CheckPrivater().checkPrivate(
        				        												FlyActivity.this,
        				        												new CheckPrivater.CompleteListener() {
        				        											         @Override
        				        											         public void onComplete(int result) {
        				        											        	 mPersonalButterflyButton.setEnabled(true);
        				        											        	 FlyActivity.this.dismissProgressDialog();
        				        											        	if(result ==0){
		        				        										 showNoMoreFlysDialog();
        				        											         }
        				        													  }
        				        								        		});
        					        										}
        															});
        													alert.show();
 

												}
											});
        			    		    }
        							}else{
        								// Reached when the response has no usable model key.
        								TaoLog.Logd("cm_fly", "jo.isNull(\"butterflylist\")");
        								mUIThreadHdl.post(new Runnable() {
        									@Override
        									public void run() {
        										showNoButterflyDialog();
        									}
        								});
        							}
        							
        							
        						}catch (JSONException e) {
        				            // Parsing errors are only logged, with no dialog; the finally
        				            // block still decides what happens next from the list
        				            // contents.
        				            TaoLog.Logd("cm_", "json parsing err: "+ e.toString());
        				        }catch(Exception e) {
        				        	TaoLog.Logd("cm_", "other err: "+ e.toString());
        				        }finally {
									// This runs after every outcome of parsing, including the
									// empty-array and missing-model branches. If no entry was ever
									// parsed, mButterflyList may still be null here, and the
									// else branch is taken.
									if (mButterflyList != null && mButterflyList.size() > 0) {
        								mUIThreadHdl.post( new Runnable() {  // 转回ui线程使用image downloader
														        							
        									public void run() {
        										TaoLog.Logd("cm_", "start to download imgs in thread id: "+ 
        												String.valueOf(Thread.currentThread().getId()) + " this should be ui thread or it's strange..");
        										// Collects url2 from every butterfly in list order,
        										// including any left by earlier responses, and hands
        										// the list to the downloader with this activity as
        										// the listener.
        										final ArrayList<String> tlist = new ArrayList<String>();
        										for (final CMButterflyModel butterfly : mButterflyList) {
        											TaoLog.Logd("cm_", butterfly.uri2);
        											tlist.add(butterfly.uri2);
        										}
        				        				CMImgDownloader.getInstance().downloadImg(tlist, FlyActivity.this);
        				        				
        									}
        								} );
        							} else {
        								mUIThreadHdl.post( new Runnable() {
        									public void run() {
        										
        									}
        								} );
        							}
						}
    						} else {
    							// API-level failure: errCode is compared with the enum's string
    							// constants and must be non-null for these equals calls.
    							TaoLog.Logd("cm_", ">>>> "+ resp.errCode + "::" + resp.errInfo);
    							// An invalid session or an auth rejection clears the stored login
    							// info on the UI thread before auto-login is started.
    							if(resp.errCode.equals(CMDALErrCodeStringEnum.ERR_SID_INVALID) ||
    								resp.errCode.equals(CMDALErrCodeStringEnum.ERRCODE_AUTH_REJECT)){//若SID失效
    								mUIThreadHdl.post(new Runnable() {

    									@Override
    									public void run() {
    										TaoLog.Logd("cm_fly", "PP SID INVALID");

    										cleanLoginInfoForAutoLogin();
    										// re-login to acquire a new SID and token
    										Login.getInstance(FlyActivity.this).autologin(7, mAutoLoginHandler);
    										
    									}
    								});
    							}else if(resp.errCode.equals(CMDALErrCodeStringEnum.FAIL_SYS_HSF_TIMEOUT)){
    								
    								// A backend timeout shows the same no-network alert as the
    								// connectivity check, leaving progress and layouts unchanged.
    								mUIThreadHdl.post(new Runnable(){
    									@Override
    									public void run(){
    										CMSimpleDialog.showAlertDialogWithMessageInContext(FlyActivity.this, getResources().getString(R.string.cm_label_no_network));
    									}
    								});
    							}else{
    								// Any other error code fills the progress bar, hides the
    								// prompt and shows the no-butterfly dialog.
    								mUIThreadHdl.post(new Runnable(){
										@Override
										public void run() {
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
				}, apiProperty);
    		}
    		// Returned right after asyncConnect is called, before any listener callback has run.
    		return true;
    	}
    	
    }
    
}
