/*
 * Runs the server side of catching a butterfly. requestQuantityReduce sends a blocking request
 * that lowers the caught butterfly's quantity, and on success posts to the UI thread so
 * requestButterflyActivity can fetch the activity that owns it. That async reply is parsed into an
 * activity model, and the butterfly's slot is recorded. The lottery, butterfly and activity are
 * saved to SQLite, and a detail screen chosen by butterfly type then opens through CMObjectPool.
 * mButterflyList and mCatchedIdx pick the caught butterfly, mIsPaused drops late replies, and
 * every failure calls displayCatchUnsuccessLabel(false).
 */
package com.cyrarex.kaka;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.util.NetWork;
import android.taobao.util.TaoLog;
import android.view.SurfaceHolder;
import android.widget.PopupWindow;

import com.cyrarex.kaka.catchme.CMActivityDALHelper;
import com.cyrarex.kaka.catchme.CMButterflyRequest;
import com.cyrarex.kaka.catchme.CMDASqliteProvider;
import com.cyrarex.kaka.catchme.CMGLSurfaceView;
import com.cyrarex.kaka.catchme.CMImgDownloader;
import com.cyrarex.kaka.catchme.CMObjectPool;
import com.cyrarex.kaka.catchme.butterflydetail.CMBonusButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMCollectionPointsButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMCouponButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMJokeButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMOfflineButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMOrientedCouponButterflyDetailActivity;
import com.cyrarex.kaka.catchme.model.CMActivityModel;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.views.CMButterflyTypePicker;
import com.taobao.statistic.TBS;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FlyActivity extends KakaLoadActivity implements
		SurfaceHolder.Callback, CMImgDownloader.ImgDownloaderListener,
		CMGLSurfaceView.ButterInSightListener, CMButterflyTypePicker.CMButterflyTypePickerButtonOnClickCallback,
		PopupWindow.OnDismissListener,
		CMActivityDALHelper.ActivityListActivityResponseListener {

	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of the thread that
	 * constructs the activity, and every post() from request threads runs there.
	 */
	final Handler mUIThreadHdl = new Handler();
	FlyActivityDALHelper mDALHelper;

	/**
	 * When true, the async activity callbacks return at once and the reply is discarded.
	 */
	boolean mIsPaused;

	LoginStatusModel mLoginStatusModel;
	/**
	 * Together with mCatchedIdx this selects the caught butterfly; the list object is also the
	 * lock around slotIdx, lottery id and type-switch access.
	 */
	ArrayList<CMButterflyModel> mButterflyList;

	int mCatchedIdx;

	/**
	 * Pairs one SQLite provider with the shared request manager singleton; both request methods
	 * read mLoginStatusModel, so it must be set before either is called.
	 */
	class FlyActivityDALHelper {
		public CMDASqliteProvider mSqlProvider;

		Context mCtx;

		ApiRequestMgr mReqMgr_;

		public FlyActivityDALHelper() {

			mCtx = FlyActivity.this.getApplicationContext();

			mSqlProvider = new CMDASqliteProvider(mCtx);

			// A shared singleton, so each request method sets its own timeouts before connecting
			// instead of relying on earlier settings.
			mReqMgr_ = ApiRequestMgr.getInstance();
		}

		/**
		 * Blocks the caller on syncConnect. Returns false on no network, a failed call or a decode
		 * error, and true when the reply was parsed, even if the server reported failure.
		 */
		public boolean requestQuantityReduce(long bid) {
			CMButterflyRequest req = new CMButterflyRequest("https://api.mobile-shop.example/rest/api3.do?", mLoginStatusModel.ecode,
					mLoginStatusModel.sid);
			String reqUrl = req.generalUrl(mCtx.getString(R.string.str_catchme_api_ReduceQuantity), true, true, "2.0",
					new String[] {"butterflyId",String.valueOf(bid) });
			// The URL is built before this check, so string lookups still happen when offline.
			if(!NetWork.isNetworkAvailable(FlyActivity.this)){
				displayCatchUnsuccessLabel(false);
				return false;
			}
			
			TaoLog.Logd("cm_", "sync req reduce quantity in thread id: "
					+ String.valueOf(Thread.currentThread().getId()));

			// Set on every call because requestButterflyActivity leaves different values on the
			// shared manager.
			mReqMgr_.setTimeout(0, 0, 30000);
			mReqMgr_.UpdateNetworkStatus();

			ApiProperty apiProperty = new ApiProperty();
			apiProperty.setRetryTimes(1);

			ApiResult ret = mReqMgr_.syncConnect(reqUrl, apiProperty);
			TaoLog.Logd("cm_fly", "ret>>>" + ret.toString() + ": " + ret.errCode + ", " + ret.errDescription);
			if (!ret.isSuccess()) {
				displayCatchUnsuccessLabel(false);
				return  false;
			}
				
			try {
				// UTF-8 is a charset every Java platform must support, so the catch below is a
				// formality.
				ApiResponse resp = new ApiResponse()
				.parseResult(new String(ret.bytedata,"UTF-8"));
				TaoLog.Logd("cm_", "recv resp " + resp.api
						+ "in thread: "
						+ String.valueOf(Thread.currentThread().getId()));

				if (resp.success) {
					TaoLog.Logd("cm_", "will back to ui thread from thread id: "
							+ String.valueOf(Thread.currentThread().getId()));
					// The follow-up request runs on the UI thread, and mCatchedIdx is read when
					// the runnable runs, not when it is posted.
					mUIThreadHdl.post(new Runnable() {

						public void run() {
							TaoLog.Logd("cm_", "call req activity from reduce quantity now in thread id: "
									+ String.valueOf(Thread.currentThread().getId()));
							TBS.Page.buttonClicked("Action_Catch_Success");
							mDALHelper.requestButterflyActivity(mButterflyList
									.get(mCatchedIdx).aid);
						}
					});
				} else {
					TaoLog.Logd("cm_fly","reduce quantity failed");
					displayCatchUnsuccessLabel(false);
				}
				
				
			} catch (UnsupportedEncodingException e) {
				
				TaoLog.Logd("cm_", "err: " + e.toString());
				displayCatchUnsuccessLabel(false);
				return false;
				
			}
			// Also reached after a reply with success false, which has already shown the unsuccess
			// label.
			return true;
		}

		/**
		 * Only queues the request and returns true. The result is handled entirely inside the
		 * listener, which may run after the activity is paused.
		 */
		public boolean requestButterflyActivity(long aid) {
			CMButterflyRequest req = new CMButterflyRequest("https://api.mobile-shop.example/rest/api3.do?", mLoginStatusModel.ecode,
					mLoginStatusModel.sid);
			String reqUrl = req.generalUrl(mCtx.getString(R.string.str_catchme_api_GetActivityViaId), true, true, "1.0",
					new String[] {"activityId",String.valueOf(aid)});

			if(!NetWork.isNetworkAvailable(FlyActivity.this)){
				displayCatchUnsuccessLabel(false);
				return false;
			}
			
			TaoLog.Logd("cm_", "launch req in thread: "
					+ String.valueOf(Thread.currentThread().getId())
					+ " url: " + reqUrl);
			
			// Short timeouts with one retry, unlike the single long timeout of the reduce call.
			mReqMgr_.setTimeout(3000, 3000, 3000);
			mReqMgr_.UpdateNetworkStatus();
			ApiProperty apiProperty = new ApiProperty();
			apiProperty.setRetryTimes(1);
			mReqMgr_.asyncConnect(reqUrl, new AsyncDataListener() {

				public void onProgress(String api, int prog, int total) {
					if (mIsPaused) {
						return;
					}
				}

				public void onDataArrive(ApiResult ret) {
					if (mIsPaused) {
						return;
					}
					TaoLog.Logd("cm_fly", "ret>>>" + ret.toString() + ": " + ret.errCode + ", " + ret.errDescription);
					if (!ret.isSuccess()) {
						displayCatchUnsuccessLabel(false);
						return;
					}

					String rawReqStr = null;
					try {
						rawReqStr = new String(ret.bytedata, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						displayCatchUnsuccessLabel(false);
						return;
					}
					ApiResponse resp = new ApiResponse()
							.parseResult(rawReqStr);
					
					TaoLog.Logd("cm_", "resp recv in thread: "
							+ String.valueOf(Thread.currentThread().getId())
							+ " api: " + resp.api);

					// Filled in order: the activity model if it parsed fully, then the caught
					// butterfly. A good reply gives [activity, butterfly]; a missing or broken
					// activity gives [butterfly] only.
					final ArrayList<Object> pool_ = new ArrayList<Object>();

					if (resp.success) {
						JSONObject jo = resp.data;
						CMActivityModel activityModel = null;
						
						try {
							// With no "activity" key, activityModel stays null and is passed to
							// addActivity below.
							if(!jo.isNull("activity")){
								if (null == activityModel) {
									activityModel = new CMActivityModel();
								}
								JSONObject ajo = jo.getJSONObject("activity");								
								activityModel.id = ajo.getLong("activityId");
								activityModel.name = ajo.getString("activityName");
								if(!ajo.isNull("butterfly")){
									JSONArray ajoa = ajo.getJSONArray("butterfly");
									long bid_ = mButterflyList.get(mCatchedIdx).id;
									
									// Counts every entry, null ones included.
									activityModel.butterflyQuantity = ajoa.length();
									for(int i = 0; i < ajoa.length(); ++i){
										// slotIdx is 1-based: a match at index 2 gives slotIdx 3.
										// If nothing matches, slotIdx keeps its old value, and the
										// break leaves the for loop.
										if(!ajoa.isNull(i) && ajoa.getJSONObject(i).getInt("butterflyId") == bid_){
											synchronized (mButterflyList) {
												mButterflyList
												.get(mCatchedIdx).slotIdx = (i + 1);												
												break;
											}
										}
									}									
								}
								else
									activityModel.butterflyQuantity = 0;
								
								activityModel.desc = null;
								// getString throws when the URL is missing, which sends control to
								// the catch and discards the whole model.
								activityModel.detailWapUrl = ajo.getString("activityInfoURL");
								activityModel.startDate = null;
								activityModel.expiredDate = null;
								pool_.add(activityModel);
							}
						} catch (JSONException e) {
							TaoLog.Logd("cm_", "json parsing err: " + e.toString());
							// a partly parsed activity is not stored
							activityModel = null;
						} finally{
							
							// the caught butterfly is stored even when parsing failed
							TaoLog.Logd("cm_",
									"call persistent activity model in thread id: "
											+ String.valueOf(Thread
													.currentThread().getId()));
							
							// Runs after both success and JSONException. A positive local id from
							// addLottery is written back into the same lottery object the
							// butterfly holds, so addButterfly saves it with that id; zero or
							// negative leaves the id unchanged.
							synchronized (mButterflyList) {
								long localLid = mSqlProvider
										.addLottery(mButterflyList
												.get(mCatchedIdx).lotteryModel);
								if (localLid > 0)
									mButterflyList.get(mCatchedIdx).lotteryModel.id = localLid;
								TaoLog.Logd("cm_", "added new lottery:: local id: "
										+ String.valueOf(localLid));
							}							
							
							// Saved outside the lock, unlike the lottery write above.
							mSqlProvider.addButterfly(mButterflyList
									.get(mCatchedIdx));

							mSqlProvider.addActivity(activityModel);
							pool_.add(mButterflyList.get(mCatchedIdx));
						}
						
							
						// The switch to the UI thread happens only after delay(1000) returns.
						delay(1000);
						TaoLog.Logd("cm_", ">>> back to ui thread from thread id: "
								+ String.valueOf(Thread
										.currentThread().getId()));
						
						mUIThreadHdl.post(new Runnable() {

							public void run() {
								TaoLog.Logd("cm_", "trans to butterfly detail from ui thread: "
										+ String.valueOf(Thread
												.currentThread().getId()));
								// The index may have changed since the reply arrived. An
								// out-of-range or null list ends here silently, with no unsuccess
								// label.
								if(mButterflyList == null
										|| mCatchedIdx < 0 || mCatchedIdx >= mButterflyList
												.size())
									return;
								
								// This thread does nothing but post back, so the type switch runs
								// on the UI thread in a later message.
								new Thread(new Runnable(){

									public void run() {
										mUIThreadHdl.post(new Runnable() {					

											public void run() {
												synchronized (mButterflyList) {
													// Types map to screens: 1 bonus, 2 offline, 3
													// coupon, 4 joke, 5 oriented coupon, 9 collection
													// points. Type 6 and unknown types only show the
													// unsuccess label.
													switch (mButterflyList
															.get(mCatchedIdx).type) {
													case 1:
														TaoLog
																.Logd(
																		"cm_fly",
																		"Start Bonus");
														// The pool is stored under the detail class, which
														// is the key that screen reads from.
														CMObjectPool
																.setObject(
																		pool_,
																		CMBonusButterflyDetailActivity.class);
														// The screen starts only if the pool returns the
														// list just stored; otherwise the catch is reported
														// as unsuccessful.
														if (null != CMObjectPool
																.getObject(CMBonusButterflyDetailActivity.class)) {
															Intent intent = new Intent(
																	FlyActivity.this,
																	CMBonusButterflyDetailActivity.class);
															startActivity(intent);
														} else {
															displayCatchUnsuccessLabel(false);
														}
														break;

													case 2:
														TaoLog
																.Logd(
																		"cm_fly",
																		"Start Offline");
														CMObjectPool
																.setObject(
																		pool_,
																		CMOfflineButterflyDetailActivity.class);
														if (null != CMObjectPool
																.getObject(CMOfflineButterflyDetailActivity.class)) {
															Intent intent = new Intent(
																	FlyActivity.this,
																	CMOfflineButterflyDetailActivity.class);
															startActivity(intent);
														} else {
															displayCatchUnsuccessLabel(false);
														}
														break;

													case 3:
														TaoLog
																.Logd(
																		"cm_fly",
																		"Start Shop Coupon");
														CMObjectPool
																.setObject(
																		pool_,
																		CMCouponButterflyDetailActivity.class);
														if (null != CMObjectPool
																.getObject(CMCouponButterflyDetailActivity.class)) {
															Intent intent = new Intent(
																	FlyActivity.this,
																	CMCouponButterflyDetailActivity.class);
															startActivity(intent);
														} else {
															displayCatchUnsuccessLabel(false);
														}
														break;

													case 4:
														TaoLog
																.Logd(
																		"cm_fly",
																		"Start Joke");
														CMObjectPool
																.setObject(
																		pool_,
																		CMJokeButterflyDetailActivity.class);
														if (null != CMObjectPool
																.getObject(CMJokeButterflyDetailActivity.class)) {
															Intent intent = new Intent(
																	FlyActivity.this,
																	CMJokeButterflyDetailActivity.class);
															startActivity(intent);
														} else {
															displayCatchUnsuccessLabel(false);
														}
														break;

													case 5:
														TaoLog
																.Logd(
																		"cm_fly",
																		"Start Oriented Coupon");
														CMObjectPool
																.setObject(
																		pool_,
																		CMOrientedCouponButterflyDetailActivity.class);
														if (null != CMObjectPool
																.getObject(CMOrientedCouponButterflyDetailActivity.class)) {
															Intent intent = new Intent(
																	FlyActivity.this,
																	CMOrientedCouponButterflyDetailActivity.class);
															startActivity(intent);
														} else {
															displayCatchUnsuccessLabel(false);
														}
														break;

													case 6:
														TaoLog
																.Logd(
																		"cm_fly",
																		"Start Privilege");
														// No detail screen exists for this type, so it is
														// treated as a failed catch.
														displayCatchUnsuccessLabel(false);
														break;

													case 9:						
														TaoLog
																.Logd(
																		"cm_fly",
																		"Start Collection Points");
														CMObjectPool
																.setObject(
																		pool_,
																		CMCollectionPointsButterflyDetailActivity.class);
														if (null != CMObjectPool
																.getObject(CMCollectionPointsButterflyDetailActivity.class)) {
															Intent intent = new Intent(
																	FlyActivity.this,
																	CMCollectionPointsButterflyDetailActivity.class);
															startActivity(intent);
														} else {															
															displayCatchUnsuccessLabel(false);
														}
														break;

													default:
														TaoLog
																.Logd(
																		"cm_fly",
																		"unknown_type");
														displayCatchUnsuccessLabel(false);

													}

													// Every case ends here, whether a screen started or
													// the label was shown.
													return;
												}
											}
										});
									}									
								}).start();
							}
						});
					} else {
						// On a server failure the lottery and butterfly are still saved, but
						// without the lock, without updating the lottery id and with no activity
						// record.
						mSqlProvider
								.addLottery(mButterflyList
										.get(mCatchedIdx).lotteryModel);
						mSqlProvider.addButterfly(mButterflyList
								.get(mCatchedIdx));
						TaoLog.Logd("cm_", ">>>>>>>>> pp check");
						displayCatchUnsuccessLabel(false);						
					}
				}
			}, apiProperty);
			// True means only that the request was queued.
			return true;
		}
	}
}
