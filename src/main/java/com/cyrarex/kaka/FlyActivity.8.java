/*
 * Fetches the butterflies available for one activity from a remote API, parses the JSON reply into
 * CMButterflyModel entries and hands their second image URLs to the image downloader. The inner
 * helper builds the request URL from the login model's ecode and sid, checks the network, then
 * connects asynchronously with a 30-second timeout and one retry. Its listener does nothing while
 * mIsPaused is true and maps download progress onto the first quarter of the progress bar. A
 * failed transfer offers up to three reloads, counted in requestTimes, before showing the
 * no-butterfly dialog. Session errors start an auto-login, and all UI work is posted through
 * Handlers.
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.cyrarex.kaka.catchme.CMActivityDALHelper;
import com.cyrarex.kaka.catchme.CMButterflyRequest;
import com.cyrarex.kaka.catchme.CMDALErrCodeStringEnum;
import com.cyrarex.kaka.catchme.CMGLSurfaceView;
import com.cyrarex.kaka.catchme.CMImgDownloader;
import com.cyrarex.kaka.catchme.CMSimpleDialog;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.views.CMButterflyTypePicker;
import com.cyrarex.kaka.login.Login;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FlyActivity extends KakaLoadActivity implements SurfaceHolder.Callback, CMImgDownloader.ImgDownloaderListener, CMGLSurfaceView.ButterInSightListener,
                       CMButterflyTypePicker.CMButterflyTypePickerButtonOnClickCallback,
                       PopupWindow.OnDismissListener, CMActivityDALHelper.ActivityListActivityResponseListener
{

	/**
	 * Created during field initialization, so it is bound to the looper of the thread that
	 * constructs the activity; the listener posts its dialogs and view changes here.
	 */
	final Handler mUIThreadHdl = new Handler();

	/**
	 * Created lazily when the first entry is parsed and appended to on every successful reply;
	 * nothing in this file clears it, so entries from earlier requests stay in it.
	 */
	ArrayList<CMButterflyModel> 							mButterflyList;

	/**
	 * Passed to auto-login together with the code 7 when the server reports an invalid session or
	 * an auth rejection.
	 */
	Handler 												mAutoLoginHandler;

	/**
	 * Within this file it is used only to post progress-bar updates from onProgress.
	 */
	Handler handler=new Handler();

	ProgressBar												mSearchingProgressBar;
	
	/**
	 * Written from the listener callback and read inside the posted runnables; the failure paths
	 * set it to 100.
	 */
	private int mProgressStatus = 5;

	LinearLayout 											mCatchPromptLayout;

	LoginStatusModel										mLoginStatusModel;

	/**
	 * While true, both listener callbacks return at once, so a reply that arrives during a pause
	 * is dropped entirely, including the reset of requestTimes.
	 */
	boolean mIsPaused;

	// number of reload attempts offered after a failed request
	private int requestTimes = 0;

	/**
	 * Captures the application context and the shared request manager once, at construction, for
	 * use by every request it sends.
	 */
	class FlyActivityDALHelper
	{
		Context 					mCtx;
		ApiRequestMgr 				mReqMgr_;

		FlyActivityDALHelper()
		{
			mCtx = FlyActivity.this.getApplicationContext();
			mReqMgr_ = ApiRequestMgr.getInstance();
		}

	/**
	 * According to the activity Id to see whether exist any butterfly.
	 *
	 * @param activityId - the activity branch filter
	 */
	public
	boolean request3dButterfliesByActivityId2(final double lng, final double lat, final int type, final long activityId)
	{
			// Reads ecode and sid from mLoginStatusModel, so that model must be set before this
			// method is called.
			CMButterflyRequest cmReq = new CMButterflyRequest("https://api.shop.example/rest/api3.do?",
												   mLoginStatusModel.ecode, mLoginStatusModel.sid);

			String reqUrl = cmReq.generalUrl(mCtx.getString(R.string.str_catchme_api_GetButterflyCatchInfoWithActivityID),
				 							 true, true, "1.0", new String[] {"activityId", String.valueOf(activityId)
				 							 });
			
			// When the manager is null no request is sent, yet the method still falls through and
			// returns true.
			if (mReqMgr_ != null) 
	        {
				// Checked before connecting, so an offline device gets an alert and a false
				// result, which tells the caller that nothing was sent.
				if(!NetWork.isNetworkAvailable(FlyActivity.this)){

					CMSimpleDialog.showAlertDialogWithMessageInContext(
							FlyActivity.this,
							FlyActivity.this.getResources().getString(R.string.cm_label_no_network));
					
					return false;
				}

	            // Only the third timeout argument is given a value, 30000 milliseconds.
	            mReqMgr_.setTimeout(0, 0, 30000);//30s
	            mReqMgr_.UpdateNetworkStatus();

	            ApiProperty apiProperty = new ApiProperty();
	            // Lets the request manager retry a failed request once before reporting the
	            // failure.
	            apiProperty.setRetryTimes(1);
	            mReqMgr_.asyncConnect(reqUrl,

	            	new AsyncDataListener() 
            	{

            			@Override
	            		public void onProgress(String api, int progress, int total) 
	            		{
            				if(!FlyActivity.this.mIsPaused){
            				
	            				// Scales the download fraction to 0–25; for example, 512 of 1024
	            				// bytes gives 100 * 0.5 / 4 = 12.5, which the cast truncates to
	            				// 12. A total of 0 makes the float division infinite or NaN, which
	            				// the int cast turns into Integer.MAX_VALUE or 0.
	            				FlyActivity.this.mProgressStatus  = (int) ((100 * (float) progress / total)/4);
	
	            				// The bar is updated from a posted Runnable, not directly, because
	            				// this callback may run off the UI thread.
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
            					// A transport-level failure: the UI thread hides the catch prompt
            					// and then either offers a reload or gives up.
            					if(!ret.isSuccess()){
            						TaoLog.Logd("cm_fly", "ret>>>" + String.valueOf(ret.resultCode));
            						mUIThreadHdl.post(new Runnable()
            						{
            							public void run()
            							{
            								mProgressStatus = 100;
            								mCatchPromptLayout.setVisibility(View.GONE);

            								// Each OK press adds one, so the prompt appears while
            								// the count is 0, 1 or 2. The fourth straight failure
            								// resets it to 0 and shows the no-butterfly dialog
            								// instead.
            								if(FlyActivity.this.requestTimes < 3){
            									AlertDialog.Builder restartAlert = new AlertDialog.Builder(FlyActivity.this);
            									restartAlert.setMessage(FlyActivity.this.getResources().getString(R.string.cm_label_require_to_reload));
            									// Not cancelable, so the user must pick either
            									// reload or cancel, and Cancel closes the activity.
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
            						// Any successful transfer resets the reload count, so later
            						// failures again get three reload offers.
            						FlyActivity.this.requestTimes = 0;
            						String ansi;

            						try
            						{
            							// Every Java platform must support UTF-8, so the catch
            							// below only logs the error and returns.
            							ansi = new String(ret.bytedata,"UTF-8");
            						}catch(UnsupportedEncodingException e)
            						{
            							TaoLog.Logd("cm_", "err: " + e.toString());
            							return;
            						}

            						// Splits the body into a success flag, a data object and
            						// errCode/errInfo, which decide the branches below.
            						ApiResponse apiResp = new ApiResponse().parseResult(ansi);
            						TaoLog.Logd("cm_","recv resp "+apiResp.api+"in thread: "+String.valueOf(Thread.currentThread().getId()));
            						if(apiResp.success){
            							try
            							{
            								JSONObject jo = apiResp.data;
            								TaoLog.Logd("cm_fly", "butterflies>>>>>" + apiResp.data);

            								// This return still runs the finally block, so entries
            								// kept from earlier requests are downloaded even when
            								// this reply has no data.
            								if(apiResp.data == null){
            									return;
            								}

            								// A missing or null "model" key leads to the
            								// no-butterfly dialog, as does an empty array.
            								if(!jo.isNull("model")){

            									JSONArray ja = jo.getJSONArray("model");

            									if(ja != null){
            										if(ja.length() > 0){
            											for(int n = 0; n < ja.length(); n++){
            												// Null array slots are skipped, and each field is
            												// copied only when its key is present, so absent
            												// keys leave the model's defaults in place.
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

            													// Additions lock on the list itself, and the list is
            													// created before the first lock is taken.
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
            								// Parse errors are only logged; entries added before
            								// the bad element stay in the list and are still
            								// downloaded by the finally block.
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

            												// Only uri2 is collected, one per model, even when
            												// it was never set and is still null.
            												for(CMButterflyModel b : mButterflyList){
            													TaoLog.Logd("cm_", b.uri2);
            													tlist.add(b.uri2);
            												}
            												CMImgDownloader.getInstance().downloadImg(tlist, FlyActivity.this);
            											}
            										});
            								}
            							}
            							return;
            						}else{
            							TaoLog.Logd("cm_", ">>>> " + apiResp.errCode + "::" + apiResp.errInfo);

            							// An invalid session or an auth rejection clears the
            							// stored login and starts auto-login on the UI thread;
            							// this path leaves the progress bar and the prompt as they
            							// are.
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

            								// A server timeout shows the no-network alert but,
            								// unlike the fallback branch, does not fill the bar or
            								// hide the prompt.
            								mUIThreadHdl.post(new Runnable()
            									{
            										public void run()
            										{
            											CMSimpleDialog.showAlertDialogWithMessageInContext(FlyActivity.this, FlyActivity.this.getResources().getString(R.string.cm_label_no_network));
            										}
            									});

            							}else{

            								// Any other server error fills the bar to 100, hides
            								// the prompt and reports that no butterflies were
            								// found.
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

	        // True means the asynchronous request was queued, or the manager was null; the result
	        // itself arrives later through the listener.
	        return true;
	    }
	}
}
