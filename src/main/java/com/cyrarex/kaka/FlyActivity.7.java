/*
 * Requests the 3D butterflies of one activity from a remote API, shows download progress on a
 * progress bar, and turns the JSON reply into CMButterflyModel objects that are appended to
 * mButterflyList. Once the list has entries, it collects each butterfly's uri2 and passes them to
 * CMImgDownloader, with the activity as the listener. Every screen change is posted through
 * Handlers owned by the activity, and the mIsPaused flag checked at the start of each callback
 * drops progress and results while it is set. Failures lead to one of four outcomes: a reload
 * prompt (counted by requestTimes), an auto-login after a session or auth error, a no-network
 * alert, or a no-butterfly dialog.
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
 * Activity that implements the surface, image-download, butterfly-in-sight, type-picker,
 * popup-dismiss and activity-list callbacks; here it holds the state the nested request helper
 * reads and writes.
 */
public final class FlyActivity extends KakaLoadActivity implements SurfaceHolder.Callback,
		CMImgDownloader.ImgDownloaderListener, CMGLSurfaceView
		.ButterInSightListener,
		CMButterflyTypePicker.CMButterflyTypePickerButtonOnClickCallback, PopupWindow.OnDismissListener,
		CMActivityDALHelper.ActivityListActivityResponseListener {
	/**
	 * Created without a Looper argument during field setup, so it binds to the thread that builds
	 * the activity; the request callbacks post every dialog and view change through it.
	 */
	final Handler mUIThreadHdl = new Handler();

	LoginStatusModel mLoginStatusModel;
	LinearLayout mCatchPromptLayout;
	Button mPersonalButterflyButton;
	LinearLayout mSearchingLayout;

	/**
	 * Read at the top of both request callbacks; while true, progress updates and responses are
	 * ignored entirely.
	 */
	boolean mIsPaused;

	ProgressBar mSearchingProgressBar;

	Handler mAutoLoginHandler;

	/**
	 * Created lazily when the first reply element is parsed, and every add is synchronized on the
	 * list itself; the image step sends every entry it holds.
	 */
	ArrayList<CMButterflyModel> mButterflyList;
	Button mActivityButton;
	Button mMuseumButton;
	Button mNavBackButton;
	public Button btnChangeBack;
	/**
	 * A second Handler, used only to push mProgressStatus into the progress bar.
	 */
	Handler handler = new Handler();
	/**
	 * Counts the reloads the user has confirmed after failed requests; it is reset to 0 on a
	 * successful reply, on cancel, and once the limit of three is reached.
	 */
	private int requestTimes = 0;
	/**
	 * Shared between the request callbacks and the posted runnables; it starts at 5, download
	 * progress fills it up to 25, and failure paths set it to 100.
	 */
	private int mProgressStatus = 5;

	/**
	 * Inner (non-static) helper, so its request callbacks can reach the activity's fields, views
	 * and dialogs directly.
	 */
	class FlyActivityDALHelper {
		Context mCtx;
		ApiRequestMgr mReqMgr_;
		SimpleDateFormat mFmt;

		FlyActivityDALHelper() {
			mCtx = FlyActivity.this.getApplicationContext();
			this.mReqMgr_ = ApiRequestMgr.getInstance();
			// Parses the startDate and endDate strings of each butterfly; the pattern must match
			// the server's "yyyy-MM-dd HH:mm:ss" text or both dates become null.
			this.mFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		}

		/**
		 * Returns false only when the network is unavailable, after showing an alert; otherwise it
		 * returns true at once, even when mReqMgr_ is null and nothing is sent, and the outcome
		 * arrives later through the listener. Only activityId goes into the URL.
		 */
		public boolean request3dButterfliesByActivityId(double lng, double lat, int radiusOption, final long
				activityId) {
			CMButterflyRequest req = new CMButterflyRequest("http://api.m.taobao.com/rest/api3.do?", FlyActivity.this
					.mLoginStatusModel.ecode, FlyActivity
					.this.mLoginStatusModel.sid);
			// The API name comes from a string resource and the version is fixed at "1.0"; the
			// key/value array supplies activityId as a string.
			String reqUrl = req.generalUrl(this.mCtx.getString(R.string.str_catchme_api_GetButterflyCatchInfoWithActivityID), true, true, "1.0", new String[]{"activityId", String.valueOf(activityId)});
			if (this.mReqMgr_ != null) {
				if (!(NetWork.isNetworkAvailable(FlyActivity.this))) {
					CMSimpleDialog.showAlertDialogWithMessageInContext(FlyActivity.this, FlyActivity.this
							.getResources()
							.getString(R.string.cm_label_no_network));
					return false;
				}
				// A 30000 ms timeout, plus one retry through ApiProperty, is applied before the
				// asynchronous connect.
				this.mReqMgr_.setTimeout(0, 0, 30000);
				this.mReqMgr_.UpdateNetworkStatus();
				ApiProperty apiProperty = new ApiProperty();
				apiProperty.setRetryTimes(1);
				this.mReqMgr_.asyncConnect(reqUrl, new AsyncDataListener() {
					public void onProgress(String sessionId, int prog, int total) {
						if (!FlyActivity.this.mIsPaused) {
							// Float math keeps fractions until the cast. For example, prog 50 of
							// total 100 gives 100*50/100/4 = 12.5, so 12, which means the bar
							// reaches at most 25 during the download phase.
							mProgressStatus = (int) (100.0F * prog / total / 4.0F);
							handler.post(new Runnable() {
								public void run() {
									mSearchingProgressBar.setProgress(mProgressStatus);
								}

							});
							TaoLog.Logd("cm_fly", "progress: " + String.valueOf(prog) + ", total: " +
									String.valueOf(total) + ", mProgressStatus: " + String.valueOf(mProgressStatus));
						}
					}

					public void onDataArrive(ApiResult ret) {
						if (!FlyActivity.this.mIsPaused) {
							// On a transport failure the first three failures offer a reload. With
							// requestTimes at 0, 1 and 2 the prompt appears, and OK restarts and
							// then increments the count. At the fourth failure the count is 3, so
							// it is reset and the no-butterfly dialog is shown.
							if (!ret.isSuccess()) {
								TaoLog.Logd("cm_fly", "ret>>>" + String.valueOf(ret.resultCode));
								FlyActivity.this.mUIThreadHdl.post(new Runnable() {
									public void run() {
										mProgressStatus = 100;
										FlyActivity.this.mCatchPromptLayout.setVisibility(View.GONE);
										if (FlyActivity.this.requestTimes < 3) {

											//弹出重新加载的提示
											AlertDialog.Builder restartAlert = new AlertDialog.Builder
													(FlyActivity.this);
											restartAlert.setMessage(FlyActivity.this.getResources()
													.getString(R.string.cm_label_require_to_reload));
											// Not cancelable, so the user has to pick either
											// reload or finish.
											restartAlert.setCancelable(false);
											restartAlert.setNegativeButton(R.string.cm_button_cancel, new
													DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialogInterface, int which) {
															FlyActivity.this.requestTimes = 0;
															FlyActivity.this.finish();
														}
													});
											restartAlert.setPositiveButton(R.string.cm_button_ok, new
													DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialogInterface, int which) {
															FlyActivity.this.restartCatchMe();
															requestTimes++;
														}
													});
											restartAlert.show();
										} else {
											requestTimes = 0;
											FlyActivity.this.showNoButterflyDialog();
										}

									}
								});
								return;
							}
							// A successful transport clears the reload counter, even if the API
							// itself later reports an error.
							FlyActivity.this.requestTimes = 0;
							String resultStr;
							try {
								// UnsupportedEncodingException occurs only if the charset is
								// unknown; that case logs and drops the reply without changing the
								// UI.
								resultStr = new String(ret.bytedata, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								TaoLog.Logd("cm_", "err: " + e.toString());
								return;
							}

							ApiResponse resp = new ApiResponse().parseResult(resultStr);
							TaoLog.Logd("cm_", "recv resp " + resp.api + "in thread: "
									+ String.valueOf(Thread.currentThread().getId()));
							if (resp.success) {
								try {
									JSONObject jo = resp.data;
									TaoLog.Logd("cm_fly", "butterflies>>>>>" + resp.data);
									// A return inside this try still runs the finally block below,
									// so images for butterflies already in the list are still
									// requested.
									if (jo == null) return;
									// If "model" is missing or null, the no-butterfly dialog is
									// shown. If it is present but empty, a dialog offers the
									// personal-butterfly search instead.
									if (!jo.isNull("model")) {

										JSONArray ja = jo.getJSONArray("model");

										if (null == ja || ja.length() <= 0) {
											FlyActivity.this.mUIThreadHdl.post(new Runnable() {
												public void run() {
													AlertDialog.Builder alert = new AlertDialog.Builder(FlyActivity.this);
													alert.setMessage(R.string
															.cm_label_no_butterfly_and_try);
													alert.setCancelable(false);
													alert.setNegativeButton(R.string.cm_button_cancel,
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialogInterface, int i) {
																	dialogInterface.dismiss();

																	// Cancel ends the search state: the progress bar
																	// fills, the searching and prompt layouts hide, and
																	// all five navigation buttons are enabled again.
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
													alert.setPositiveButton(R.string
															.fly_activity_btn_personal_butterfly, new DialogInterface
															.OnClickListener() {
														public void onClick(DialogInterface dialogInterface, int which) {
															dialogInterface.dismiss();

															//弹个活动窗口loading
															disableButtons();
															showProgressDialog();
															// While the check runs, the buttons stay disabled
															// behind a progress dialog. A result of 0 shows the
															// no-more-butterflies dialog; any other result only
															// re-enables the personal button.
															new CheckPrivater().checkPrivate(FlyActivity.this, new CheckPrivater.CompleteListener() {
																@Override
																public void onComplete(int result) {
																	mPersonalButterflyButton.setEnabled(true);
																	dismissProgressDialog();

																	if (result == 0) {
																		//没找到
																		showNoMoreFlysDialog();
																	}
																}
															});
														}
													});
													alert.show();
												}
											});
										} else {
											for (int i = 0; i < ja.length(); i++) {

												// Null entries in the array are skipped, not treated
												// as errors.
												if (ja.isNull(i)) {
													continue;
												}

												JSONObject jao = ja.getJSONObject(i);
												if (FlyActivity.this.mButterflyList == null) {
													FlyActivity.this.mButterflyList = new ArrayList();
												}

												CMButterflyModel b = new CMButterflyModel();
												// butterflyId, activityId, type, url1, url2 and
												// butterflyName are read with throwing getters. If
												// one is missing, a JSONException ends the whole
												// loop, and butterflies added before it stay in the
												// list.
												b.id = jao.getLong("butterflyId");
												b.aid = jao.getLong("activityId");
												b.type = jao.getInt("type");

												if (!(jao.isNull("couponid"))) {
													b.couponId = jao
															.getString("couponid");
												}

												if (!(jao.isNull("luckdrawId"))) {
													b.luckyDrawId = jao
															.getString("luckdrawId");
												}

												if (!(jao.isNull("sellerId"))) {
													b.sellerId = jao
															.getString("sellerId");
												}

												if (!(jao.isNull("privilegeId"))) {
													b.kakaPrivilegeId = jao
															.getString("privilegeId");
												}

												b.uri1 = jao.getString("url1");

												b.uri2 = jao.getString("url2");

												if (!(jao.isNull("url3"))) {
													b.uri3 = jao.getString("url3");
												}

												b.name = jao.getString("butterflyName");

												// Both dates share one try, so if either fails to
												// parse, both are set to null.
												try {
													b.startDate = FlyActivityDALHelper.this.mFmt.parse(jao
															.getString("startDate"));
													b.expiredDate = FlyActivityDALHelper.this.mFmt.parse(jao
															.getString("endDate"));
												} catch (ParseException e) {
													b.startDate = (b.expiredDate = null);
												}

												// Type 4 gets a joke model and types 7 and 8 get a
												// personal-info model, each copying the butterfly
												// id, type and dates plus the logged-in uid and
												// account. No other type sets lotteryModel here.
												switch (b.type) {
													case 4:
														CMJokeModel j = new CMJokeModel();
														j.bid = b.id;
														j.uid = FlyActivity.this.mLoginStatusModel.uid;
														j.account = FlyActivity.this.mLoginStatusModel.userName;
														j.type = b.type;
														j.startDate = b.startDate;
														j.expiredDate = b.expiredDate;
														if (!(jao.isNull("content"))) {
															j.jokeContent = jao
																	.getString("content");
														}
														if (!(jao.isNull("contentUrl"))) {
															j.bannerUri = jao
																	.getString("contentUrl");
														}
														b.lotteryModel = j;
														break;
													case 7:
													case 8:
														CMPersonalInfoModel p = new CMPersonalInfoModel();
														p.bid = b.id;
														p.uid = FlyActivity.this.mLoginStatusModel.uid;
														p.account = FlyActivity.this.mLoginStatusModel.userName;
														p.type = b.type;
														p.startDate = b.startDate;
														p.expiredDate = b.expiredDate;
														if (!(jao.isNull("content"))) {
															p.content = jao
																	.getString("content");
														}
														if (!(jao.isNull("contentUrl"))) {
															p.photoUrl = jao
																	.getString("contentUrl");
														}
														if (!(jao.isNull("userWeibo"))) {
															p.userWeiboAccount = jao
																	.getString("userWeibo");
														}
														if (!(jao.isNull("distance"))) {
															p.distance = jao
																	.getString("distance");
														}

														if (!(jao.isNull("ownerId"))) {
															p.ownerId = jao
																	.getLong("ownerId");
														}
														if (!(jao.isNull("ownerAcc"))) {
															p.ownerAccount = jao
																	.getString("ownerAcc");
														}
														if (!(jao.isNull("latitude"))) {
															p.lat = jao.getDouble("latitude");
														}
														if (!(jao.isNull("longitude"))) {
															p.lng = jao.getDouble("longitude");
														}
														if (!(jao.isNull("storeName"))) {
															p.storeName = jao.getString("storeName");
														}
														if (!(jao.isNull("storeAddr"))) {
															p.storeAddr = jao.getString("storeAddr");
														}
														if (!(jao.isNull("storePhone"))) {
															p.storePhone = jao.getString("storePhone");
														}
														TaoLog.Logd("cm_fly_pp", "content: " + p.content + ", " +
																"photoUrl: " + p.photoUrl + ", weibo: " +
																p.userWeiboAccount + ", distance: " + p.distance);
														TaoLog.Logd("cm_fly", "ownerId: " + p.ownerId + ", " +
																"ownerAcc: " + p.ownerAccount);

														b.lotteryModel = p;
												}

												// Locks on the list itself so additions do not
												// interleave with any other code holding the same
												// lock.
												synchronized (FlyActivity.this.mButterflyList) {
													FlyActivity.this.mButterflyList.add(b);
													TaoLog.Logd("cm_", "got butterfly: " + b.name + " " +
															"type: " + String.valueOf(b.type) + " id: " +
															String.valueOf(b.id));
												}
											}
										}
									} else {
										TaoLog.Logd("cm_fly", "jo.isNull(\"butterflylist\")");
										FlyActivity.this.mUIThreadHdl.post(new Runnable() {
											public void run() {
												FlyActivity.this.showNoButterflyDialog();
											}
										});
									}

								} catch (JSONException e) {
									TaoLog.Logd("cm_", "json parsing err: " + e.toString());
								} catch (Exception e) {
									// Any non-JSON exception is also only logged; it still falls
									// through to the finally block.
									TaoLog.Logd("cm_", "other err: " + e.toString());
								} finally {
									// Runs after success, a parse error or an early return. If the
									// list has entries, the uri2 of every entry is gathered on the
									// UI Handler and downloaded, and completion is reported to the
									// activity as ImgDownloaderListener.
									if (FlyActivity.this.mButterflyList != null && FlyActivity.this.mButterflyList.size() > 0) {
										FlyActivity.this.mUIThreadHdl.post(new Runnable() {
											public void run() {
												TaoLog.Logd("cm_", "start to download imgs in thread id: " +
														String.valueOf(Thread.currentThread().getId()) + " this " +
														"should be ui thread or it's strange..");
												ArrayList tlist = new ArrayList();
												for (CMButterflyModel butterfly :
														FlyActivity.this.mButterflyList) {
													TaoLog.Logd("cm_", butterfly.uri2);
													tlist.add(butterfly.uri2);
												}
												CMImgDownloader.getInstance().downloadImg(tlist, FlyActivity.this);
											}
										});


									} else {
										FlyActivity.this.mUIThreadHdl.post(new Runnable() {
											public void run() {
											}
										});
									}
								}
							} else {
								TaoLog.Logd("cm_", ">>>> " + resp.errCode + "::" + resp.errInfo);
								// A session-invalid or auth-reject code clears the stored login
								// and starts auto-login with code 7, with the result going to
								// mAutoLoginHandler. A timeout code shows the no-network alert.
								// Any other code fills the progress bar, hides the prompt and
								// shows the no-butterfly dialog.
								if ((resp.errCode.equals(CMDALErrCodeStringEnum.ERR_SID_INVALID))
										|| (resp.errCode
										.equals(CMDALErrCodeStringEnum.ERRCODE_AUTH_REJECT))) {
									FlyActivity.this.mUIThreadHdl.post(new Runnable() {
										public void run() {
											TaoLog.Logd("cm_fly", "PP SID INVALID");
											FlyActivity.this.cleanLoginInfoForAutoLogin();
											Login.getInstance(FlyActivity.this).autologin(7,
													FlyActivity.this.mAutoLoginHandler);
										}
									});

								} else if (resp.errCode
										.equals(CMDALErrCodeStringEnum.FAIL_SYS_HSF_TIMEOUT)) {
									FlyActivity.this.mUIThreadHdl.post(new Runnable() {
										public void run() {
											CMSimpleDialog.showAlertDialogWithMessageInContext(FlyActivity.this,
													FlyActivity.this.getResources().getString(R.string.cm_label_no_network));
										}
									});
								} else {
									FlyActivity.this.mUIThreadHdl.post(new Runnable() {
										public void run() {
											mProgressStatus = 100;
											FlyActivity.this.mSearchingProgressBar.setProgress(mProgressStatus);
											FlyActivity.this.mCatchPromptLayout.setVisibility(View.GONE);
											FlyActivity.this.showNoButterflyDialog();
										}
									});

								}
							}
						}
					}
				}, apiProperty);
			}
			// True only means the request was handed over, not that any butterflies were found.
			return true;
		}
	}
}
