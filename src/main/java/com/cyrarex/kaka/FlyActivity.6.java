/*
 * Asks a remote API for the butterflies near a given longitude and latitude, parses the JSON reply
 * into a shared list and starts downloading their images. The inner helper builds the request URL
 * from the login state and sends it asynchronously. Its listener updates the progress bar, then
 * posts one of several outcomes to the UI thread: the list is filled and downloads start, a reload
 * offer or "no butterfly" dialog appears, or auto-login runs after a session error. Both listener
 * callbacks do nothing while mIsPaused is set.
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

public final class FlyActivity extends KakaLoadActivity implements
		SurfaceHolder.Callback, CMImgDownloader.ImgDownloaderListener,
		CMGLSurfaceView.ButterInSightListener,
		CMButterflyTypePicker.CMButterflyTypePickerButtonOnClickCallback,
		PopupWindow.OnDismissListener,
		CMActivityDALHelper.ActivityListActivityResponseListener {

	/**
	 * Created when the activity is constructed, so its runnables run on that thread's looper;
	 * every dialog and view change in the listener goes through it or through handler.
	 */
	final Handler mUIThreadHdl = new Handler();
	Handler mAutoLoginHandler;

	/**
	 * Created lazily on the first parsed reply and only ever appended to here, so entries from
	 * earlier requests stay in it.
	 */
	ArrayList<CMButterflyModel> mButterflyList;

	/**
	 * Checked first in both request callbacks, so a reply that arrives while paused is dropped
	 * entirely.
	 */
	boolean mIsPaused;
	LoginStatusModel mLoginStatusModel;

	LinearLayout mCatchPromptLayout;
	
	ProgressBar mSearchingProgressBar;

	Handler handler = new Handler();

	/**
	 * Value shown on mSearchingProgressBar: a quarter of the download progress while loading,
	 * forced to 100 on some failure paths.
	 */
	private int mProgressStatus = 5;

	/**
	 * Counts reloads the user has accepted after failed requests; it is reset to 0 on success, on
	 * cancel, or when the limit is hit.
	 */
	private int requestTimes;

	
	class FlyActivityDALHelper {
		Context mCtx;
		ApiRequestMgr mReqMgr_;

		/**
		 * Takes the application context from the enclosing activity and the shared request
		 * manager, so it must be built from a live FlyActivity.
		 */
		FlyActivityDALHelper() {
			mCtx = getApplicationContext();
			mReqMgr_ = ApiRequestMgr.getInstance();
		}

		/**
		 * Returns false only when no network is available; otherwise it returns true at once,
		 * including when mReqMgr_ is null and nothing is sent, and results come back later through
		 * the listener.
		 */
		public boolean request3dButterflies2(double lng, double lat, int type) {
			boolean retval = true;

			// Reads ecode and sid from mLoginStatusModel, so login state must be loaded before
			// calling.
			CMButterflyRequest req = new CMButterflyRequest(
					"https://api.shop-mobile.example/rest/api3.do?",
					mLoginStatusModel.ecode, mLoginStatusModel.sid);
			// Extra query parameters are passed as alternating name and value strings.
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

					mReqMgr_.setTimeout(0, 0, 30000);
					mReqMgr_.UpdateNetworkStatus();

					ApiProperty apiProperty = new ApiProperty();
					// One retry is allowed before the request reports failure.
					apiProperty.setRetryTimes(1);

					mReqMgr_.asyncConnect(reqUrl, new AsyncDataListener() {
						@Override
						public void onProgress(String api, int prog, int total) {
							if (mIsPaused) {
								return;
							} else {
								// What here is need is just one 4th
								// download
								// progress, so cut down the value of
								// progress to 2/8
								mProgressStatus = (int) (100.0F * prog / total / 4.0F);

								// For example, prog 50 of total 100 gives 100*50/100/4 = 12. The
								// runnable reads mProgressStatus when it runs, so it may show a
								// later value.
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
									// The failure branch builds dialogs, so it is moved onto the
									// UI thread.
									mUIThreadHdl.post(new Runnable(){

										@Override
										public void run() {
											mProgressStatus = 100;
											mCatchPromptLayout.setVisibility(View.GONE);
											// With requestTimes at 0, 1 or 2 the user is offered a
											// reload. After the third accepted reload it is 3, so
											// the next failure shows the no-butterfly dialog and
											// resets the count.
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
														// Restarts first and then counts the attempt, so the
														// limit check in the next failure sees the updated
														// value.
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
									// A transport-level success clears the retry count even if the
									// payload later turns out empty or an error.
									requestTimes = 0;
									String respStr;
									try {
										respStr = new String(ret.bytedata,
												"UTF-8");
									} catch (UnsupportedEncodingException e) {
										TaoLog.Logd("cm_",
												"err: " + e.toString());
										// On a decoding failure it returns without touching the
										// progress bar or prompt layout.
										return;
									}
									// parseResult supplies the success flag, the JSON data and the
									// error code and info used below.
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
											// Returning here still runs the finally block, so
											// images for butterflies already in the list from
											// earlier replies get downloaded.
											if (resp.data == null) {
												return;
											}
											// A missing or null "butterflys" key shows the dialog;
											// the finally block still runs after this return.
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
												// Null array entries are skipped, and any absent
												// field keeps the model's default value.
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
														// Locked because the posted download runnable
														// iterates this same list on the UI thread.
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
											// Runs on every exit from the try, including the early
											// returns and JSON errors, and starts downloads only
											// when the list holds at least one entry.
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

														// Only uri2 of each butterfly is queued; uri1 and
														// uri3 are stored but not downloaded here.
														ArrayList<String> tlist = new ArrayList<String>();

														for (CMButterflyModel butterfly : mButterflyList) {
															TaoLog.Logd("cm_",
																	butterfly.uri2);
															tlist.add(butterfly.uri2);
														}

														// The activity itself is passed as the
														// ImgDownloaderListener that receives the download
														// results.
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
										// Both session error codes clear the stored login and
										// start auto-login, whose result is delivered to
										// mAutoLoginHandler.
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
											// A service timeout shows the no-network message but
											// leaves the progress bar and prompt layout as they
											// are.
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
											// Any other error code completes the progress bar,
											// hides the prompt and reports that no butterflies
											// were found.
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
					// Without a network no request is sent, and the dialog is shown directly on
					// the calling thread.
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

		
	}
}
