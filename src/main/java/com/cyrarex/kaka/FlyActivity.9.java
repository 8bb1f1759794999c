/*
 * Sends a catch request for one butterfly to a remote API, parses the JSON reply into butterfly,
 * activity and award models, stores them through a local SQLite provider and opens the detail
 * screen that matches the butterfly type. requestCatchButterfly builds the URL, checks the network
 * and connects asynchronously; onDataArrive does the parsing and picks a lottery model subclass by
 * type. Types 7 and 8 (personal and business) use their own tables and screens; the other accepted
 * types share one path. Each detail screen gets its data through CMObjectPool, which is filled on
 * the handler thread just before startActivity. The failures this code checks for end in
 * displayCatchUnsuccessLabel(false).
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
import com.cyrarex.kaka.catchme.butterflydetail.CMBusinessButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMCollectionPointsButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMCouponButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMJokeButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMOfflineButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMOrientedCouponButterflyDetailActivity;
import com.cyrarex.kaka.catchme.butterflydetail.CMPersonalButterflyDetailActivity;
import com.cyrarex.kaka.catchme.model.CMActivityModel;
import com.cyrarex.kaka.catchme.model.CMBonusModel;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.model.CMCollectionPointsModel;
import com.cyrarex.kaka.catchme.model.CMJokeModel;
import com.cyrarex.kaka.catchme.model.CMOfflineModel;
import com.cyrarex.kaka.catchme.model.CMOrientedCouponModel;
import com.cyrarex.kaka.catchme.model.CMPersonalInfoModel;
import com.cyrarex.kaka.catchme.model.CMShopCouponModel;
import com.cyrarex.kaka.catchme.views.CMButterflyTypePicker;
import com.cyrarex.kaka.login.Login;
import com.taobao.statistic.TBS;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that receives surface, image download, butterfly sight, type picker, popup dismiss and
 * activity list callbacks. In the code shown, it owns the catch helper, the handler used to return
 * to its own thread, the login state read by requests, and the paused flag that makes late replies
 * be dropped.
 */
public final class FlyActivity extends KakaLoadActivity implements 
		SurfaceHolder.Callback,
		CMImgDownloader.ImgDownloaderListener,
		CMGLSurfaceView.ButterInSightListener,
		CMButterflyTypePicker.CMButterflyTypePickerButtonOnClickCallback,
		PopupWindow.OnDismissListener,
		CMActivityDALHelper.ActivityListActivityResponseListener {

	/**
	 * Groups the catch request and the local storage it feeds. Every call reads mLoginStatusModel,
	 * mIsPaused and mUIThreadHdl from the enclosing activity, so an instance only makes sense
	 * while that activity exists.
	 */
	class FlyActivityDALHelper {
		/**
		 * Application context taken in the constructor, used for string resources and to build the
		 * SQLite provider.
		 */
		Context mCtx;
		/**
		 * Local store for lotteries, butterflies and activities; public and personal catches are
		 * written through different methods on it.
		 */
		public CMDASqliteProvider mSqlProvider;
		/**
		 * Shared request manager; setTimeout on it changes the settings for every later request,
		 * not just this one.
		 */
		ApiRequestMgr mReqMgr_;
		/**
		 * One formatter is shared by every date parse in the reply handler; SimpleDateFormat is
		 * not thread-safe, so parses from different threads must not overlap.
		 */
		SimpleDateFormat mFmt;
		
		/**
		 * Calls getApplicationContext on the enclosing activity, so the helper must be built after
		 * the activity has been attached to its context, for example in onCreate or later.
		 */
		FlyActivityDALHelper() {
			mCtx = getApplicationContext();
			mSqlProvider = new CMDASqliteProvider(mCtx);
			mReqMgr_ = ApiRequestMgr.getInstance();
			// Dates in replies must match this exact pattern; a string such as 2012-05-01 08:30:00
			// parses, while any other layout throws ParseException and falls back as described at
			// each field.
			mFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		}

		
		/**
		 * 请求抓取蝴蝶的详细信息
		 * @param bid - 蝴蝶Id
		 * @param type - 与蝴蝶关联的礼品的类型
		 * @param lat - 抓取蝴蝶时的纬度坐标
		 * @param lng - 抓取蝴蝶时的经度坐标
		 */
		public  void requestCatchButterfly( //注意这里的参数排列顺序要与传入这个方法中的顺序一致
				long bid, //蝴蝶id
				int type,  //蝴蝶类型
				double lat, //纬度坐标
				double lng) {
			
			//先发出RequestAPI的请求以检索这只蝴蝶的详细信息
			CMButterflyRequest req = new CMButterflyRequest(
					"https://api.m.taobao.com/rest/api3.do?", //根接口URL
					mLoginStatusModel.ecode,
					mLoginStatusModel.sid);
			// Query parameters are given as alternating name and value strings; the ecode and sid
			// from the login model were passed to the request object above, so a stale login gives
			// a stale request.
			String reqUrl = req.generalUrl(
					mCtx.getString(R.string.str_catchme_api_CatchButterfly), //接口名称
					true,
					true,
					"1.0", //版本号 
					new String[]{
					"id",String.valueOf(bid), //蝴蝶id 
					"type", String.valueOf(type),  //蝴蝶类型
					"lat", String.valueOf(lat), //纬度坐标
					"lng", String.valueOf(lng)}); //经度坐标
			
			// The thread id is logged here and again when the reply arrives, so the two can be
			// compared in the log.
			TaoLog.Logd("cm_", "will req luckydraw in thread id: " + String.valueOf(Thread.currentThread().getId()));
			
			// With no network the request is never sent and the failure label is shown at once.
			if(!NetWork.isNetworkAvailable(FlyActivity.this)){
				displayCatchUnsuccessLabel(false);
			}
			else{
				// Sets connect and read limits of 3000 ms on the shared manager before each catch.
				mReqMgr_.setTimeout(3000, 3000, 3000);
				mReqMgr_.UpdateNetworkStatus();
				ApiProperty pty = new ApiProperty();
				pty.setRetryTimes(1);
				mReqMgr_.asyncConnect(reqUrl, new AsyncDataListener() {

					@Override
					public void onProgress(String api, int prog, int total) {
					
					}

					// Runs when the request finishes, successful or not; the whole reply is
					// checked layer by layer: transport result, UTF-8 decoding, API success flag,
					// non-null data object.
					@Override
					public void onDataArrive(ApiResult ret) {
						// If the activity was paused while waiting, the reply is dropped
						// completely: nothing is stored and no screen or label is shown.
						if(!mIsPaused){
							TaoLog.Logd("cm_fly", "ret>>>" + ret.toString() + ": " + ret.errCode + ", " + ret.errDescription);
							if(!ret.isSuccess()) {
								displayCatchUnsuccessLabel(false);
							}
							else{
								JSONObject jo = null;
								String respStr = null;
								try {
									// The raw bytes are decoded as UTF-8 before ApiResponse parses
									// them; the encoding catch path shows the failure label and
									// stops.
									respStr = new String(ret.bytedata, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									TaoLog.Logd("cm_", "err: " + e.toString());
									displayCatchUnsuccessLabel(false);
									return;
								}
								ApiResponse resp = new ApiResponse().parseResult(respStr);
								TaoLog.Logd("cm_", "recv resp " + resp.api + "in thread: " + String.valueOf(Thread.currentThread().getId()));
								TaoLog.Logd("cm_", "catch butterfly request: " + respStr);
								// The transport can succeed while the API itself reports failure;
								// that case is also treated as an unsuccessful catch.
								if(!resp.success) {
									displayCatchUnsuccessLabel(false);
								}
								else{
									jo = resp.data;
									TaoLog.Logd("cm_fly", "catch butterfly data: "+jo);
									
									if(jo==null) {
										displayCatchUnsuccessLabel(false);
									}
									else {
										JSONObject dataInfo = jo;
										// Both models start empty; each field is filled only when
										// its JSON key is present and not null, so missing keys
										// keep the model defaults.
										CMButterflyModel butterfly = new CMButterflyModel();
										CMActivityModel activity = new CMActivityModel();
										
										try {
											// Any getter below that meets a value of the wrong
											// type throws JSONException, which jumps to the catch
											// at the end and shows the failure label.
											if(!dataInfo.isNull("butterflyId")) {
												butterfly.id = dataInfo.getLong("butterflyId");
											}
											if(!dataInfo.isNull("type")) {
												butterfly.type = dataInfo.getInt("type");
											}
											if(!dataInfo.isNull("throwable")) {
												// The boolean is stored as an int: true becomes 1,
												// false becomes 0.
												butterfly.throwable = dataInfo.getBoolean("throwable")?1:0;
											}
											if(!dataInfo.isNull("name")) {
												butterfly.name = dataInfo.getString("name");
											}
											if(!dataInfo.isNull("url1")) {
												butterfly.uri1 = dataInfo.getString("url1");
											}
											if(!dataInfo.isNull("url2")) {
												butterfly.uri2 = dataInfo.getString("url2");
											}
											if(!dataInfo.isNull("startTime")) {
												try {
													// A malformed start time leaves startDate null
													// instead of failing the catch; the same holds for
													// endTime below.
													butterfly.startDate = mFmt.parse(dataInfo.getString("startTime"));
												} catch (ParseException e) {
													butterfly.startDate = null;
												}
											}
											if(!dataInfo.isNull("endTime")) {
												try {
													butterfly.expiredDate  = mFmt.parse(dataInfo.getString("endTime"));
												} catch (ParseException e) {
													butterfly.expiredDate = null;
												}
											}
											
											// uri3 is always a copy of uri2, taken after both URLs
											// are read, so it is null when url2 is absent.
											butterfly.uri3 = butterfly.uri2;
											
											// The reply must carry activityInfo; without it the
											// catch fails and nothing is stored.
											if(!dataInfo.isNull("activityInfo")) {
												JSONObject activityInfo = dataInfo.getJSONObject("activityInfo");
												if(!activityInfo.isNull("id")) {
													activity.id = activityInfo.getLong("id");
												}
												if(!activityInfo.isNull("name")) {
													activity.name = activityInfo.getString("name");
												}
												
												if(!activityInfo.isNull("descUrl")){
													activity.detailWapUrl = activityInfo.getString("descUrl");
												}
												
												//startTime
												if(!activityInfo.isNull("startTime")) {
													try {
														activity.startDate = mFmt.parse(activityInfo.getString("startTime"));
													} catch (ParseException e) {
														// If the activity start time cannot be parsed, the
														// butterfly start date is used instead; the end time
														// below falls back the same way.
														activity.startDate = butterfly.startDate;
													}
												}
												
												//endTime
												if(!activityInfo.isNull("endTime")) {
													try {
														activity.expiredDate  = mFmt.parse(activityInfo.getString("endTime"));
													} catch (ParseException e) {
														activity.expiredDate = butterfly.expiredDate;
													}
												}
												
												//获取最新的蝴蝶鉴赏列表
												if(!activityInfo.isNull("butterflyList")) {
													// A do/while(false) that runs once and only groups
													// the list parsing.
													do {
														JSONArray butterflyArray = activityInfo.getJSONArray("butterflyList");
														if(butterflyArray!=null) {
															// The list is rebuilt from the reply each time, and
															// its JSON text is kept as well in
															// butterflyListString.
															activity.butterflyList = new ArrayList<Long>();
															
															activity.butterflyListString = butterflyArray.toString(); 
															TaoLog.Logd("cm_fly", "butterfly list string: " + activity.butterflyListString);
															for(int i =0 ; i < butterflyArray.length();i++) {
																long bid = butterflyArray.getLong(i);
																// slotIdx is the 1-based position of the caught
																// butterfly in the list: for [101, 205, 333] and id
																// 205 it becomes 2; if the id is not in the list,
																// slotIdx keeps its default.
																if (bid == butterfly.id)
																	butterfly.slotIdx = i + 1;// 给鉴赏列表的索引做个赋值
																// Because i always equals the current size, add(i,
																// bid) appends and keeps the reply order.
																activity.butterflyList.add(i,bid);
															}
															// The quantity is the list length, duplicates
															// included.
															activity.butterflyQuantity = activity.butterflyList.size();
														}
														else{
															activity.butterflyList = null;
															activity.butterflyQuantity = 0; 
														}
													}while(false);
												}
												
												
												// The butterfly is linked to its activity by id; if
												// activityInfo had no id, aid gets whatever default
												// activity.id holds.
												butterfly.aid = activity.id;
											}
											else{
												displayCatchUnsuccessLabel(false);
												return;
											}
											
											//最后读取奖品的信息
											if(!dataInfo.isNull("awardInfo")) {
												JSONObject awardInfo = dataInfo.getJSONObject("awardInfo");
												TaoLog.Logd("cm_fly", "catch butterfly awardInfo: " + awardInfo.toString());
												// Each award type builds its own lottery model
												// subclass, and later casts depend on this. A type
												// not listed here is reported as a failed catch.
												switch(butterfly.type) {
													//添加对店铺优惠劵的抓取
													case 3:
													{
											
														// Shop coupon award: name, seller, discount and
														// condition are read, and the dates fall back to the
														// butterfly dates when they cannot be parsed.
														butterfly.lotteryModel = new CMShopCouponModel();
														butterfly.lotteryModel.type = 3;
														
														try {
															if(!awardInfo.isNull("name")) {
																((CMShopCouponModel)
																 (butterfly.lotteryModel)).name = awardInfo.getString("name");
															}
															if(!awardInfo.isNull("sellerId")) {
																((CMShopCouponModel)
																 (butterfly.lotteryModel)).sellerId = awardInfo.getString("sellerId");
															}
															if(!awardInfo.isNull("sellerNick")) {
																((CMShopCouponModel)
																 (butterfly.lotteryModel)).sellerNick = awardInfo.getString("sellerNick");
															}
															if(!awardInfo.isNull("discount")) {
																((CMShopCouponModel)
																 (butterfly.lotteryModel)).discount = awardInfo.getInt("discount");
															}
															if(!awardInfo.isNull("condition")) {
																((CMShopCouponModel)
																 (butterfly.lotteryModel)).discountCondition = awardInfo.getInt("condition");
															}
															
															//startTime
															if(!awardInfo.isNull("startTime")) {
																try {
																	((CMShopCouponModel)
																	 (butterfly.lotteryModel)).startDate = mFmt.parse(awardInfo.getString("startTime"));
																} catch (ParseException e) {
																	((CMShopCouponModel)
																	 (butterfly.lotteryModel)).startDate = butterfly.startDate;
																}
															}
															
															//endTime
															if(!awardInfo.isNull("endTime")) {
																try {
																	((CMShopCouponModel)
																	 (butterfly.lotteryModel)).expiredDate  = mFmt.parse(awardInfo.getString("endTime"));
																} catch (ParseException e) {
																	((CMShopCouponModel) (butterfly.lotteryModel)).expiredDate = butterfly.expiredDate;
																}
															}

															
															// On success the break inside try leaves the switch;
															// the break after the catch is reached only when a
															// getter threw JSONException, so the exception is
															// absorbed here and the catch still goes on.
															break;
														} catch(JSONException e) {
															((CMShopCouponModel)(butterfly.lotteryModel)).expiredDate = null;
															((CMShopCouponModel)(butterfly.lotteryModel)).expiredDate = null;
														}
														
														
														break;
													}
													case 4:
													{
														// Joke award: dates come from the butterfly; a
														// JSONException while reading the title or content
														// leaves both null and the catch still goes on.
														butterfly.lotteryModel = new CMJokeModel();
														butterfly.lotteryModel.type = 4;
														butterfly.lotteryModel.startDate = butterfly.startDate;
														butterfly.lotteryModel.expiredDate = butterfly.expiredDate;
														
														try {
															
															
															if(!awardInfo.isNull("title")) {
																((CMJokeModel)(
																butterfly.lotteryModel)).jokeTitle = awardInfo.getString("title");
															}
															if(!awardInfo.isNull("content")) {
																((CMJokeModel)(
																butterfly.lotteryModel)).jokeContent = awardInfo.getString("content");
															}
															TaoLog.Logd("cm_fly", "catch butterfly joke title: " + ((CMJokeModel)(
																	butterfly.lotteryModel)).jokeTitle+ ", content: " + ((CMJokeModel)(
																			butterfly.lotteryModel)).jokeContent);
															break;
														} catch(JSONException e) {
															((CMJokeModel)(butterfly.lotteryModel)).jokeTitle = null;
															((CMJokeModel)(butterfly.lotteryModel)).jokeContent = null;
														}
														break;
													}
													case 5:
													{
														// Oriented coupon award: dates come from the
														// butterfly. This case has no try of its own, so a
														// bad field type fails the whole catch through the
														// outer handler.
														butterfly.lotteryModel = new CMOrientedCouponModel();
														butterfly.lotteryModel.type = 5;
														butterfly.lotteryModel.startDate = butterfly.startDate;
														butterfly.lotteryModel.expiredDate = butterfly.expiredDate;

														if(!awardInfo.isNull("id")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).myPreciousId = awardInfo.getString("id");
														}
														if(!awardInfo.isNull("name")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).name = awardInfo.getString("name");
														}
														if(!awardInfo.isNull("price")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).discountedPriceStr = awardInfo.getString("price");
														}
														if(!awardInfo.isNull("originalPrice")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).originalPriceStr = awardInfo.getString("originalPrice");
														}
														if(!awardInfo.isNull("discount")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).discountRateStr= awardInfo.getString("discount");
														}
														if(!awardInfo.isNull("sellerId")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).sellerId = awardInfo.getString("sellerId");
														}
														if(!awardInfo.isNull("sellerNick")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).sellerNick = awardInfo.getString("sellerNick");
														}
														// The preview image name is built by appending a
														// size suffix: url abc gives abc_120x120.jpg.
														if(!awardInfo.isNull("url")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).previewUri = String.format("%1$s_120x120.jpg", awardInfo.getString("url"));
														}
														if(!awardInfo.isNull("status")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).status = awardInfo.getString("status");
														}
														if(!awardInfo.isNull("isSKU")) {
															((CMOrientedCouponModel)(butterfly.lotteryModel)).isSKU = awardInfo.getBoolean("isSKU");
														}

														break;
													}
													case 1:
													{
														// Bonus award: the amount is read as a string and
														// parsed as a float; if the key is missing or null
														// the amount stays 0.
														butterfly.lotteryModel = new CMBonusModel();
														butterfly.lotteryModel.type = 1;
														butterfly.lotteryModel.startDate = butterfly.startDate;
														butterfly.lotteryModel.expiredDate = butterfly.expiredDate;
														float _amount = 0;
														// The break inside try leaves the do/while(false)
														// early, but finally still runs, so amount is
														// assigned on every path: amount "12.5" stores 12.5,
														// no amount stores 0.
														do {
															try {
																if(!awardInfo.isNull("amount")) {
																	_amount = Float.valueOf(awardInfo.getString("amount"));
																	break;
																}
															} catch(JSONException e) {
																
															} finally{
																((CMBonusModel)(
																	butterfly.lotteryModel)).amount  = _amount;
															}
														}while(false);
														break;
													}
													case 2:
													{
														// Offline award: stores the encrypted token on the
														// model and the award id on the butterfly as
														// luckyDrawId.
														butterfly.lotteryModel = new CMOfflineModel();
														butterfly.lotteryModel.type = 2;
														butterfly.lotteryModel.startDate = butterfly.startDate;
														butterfly.lotteryModel.expiredDate = butterfly.expiredDate;
														// Whatever happens in the try, finally marks the
														// address as not yet submitted for this new award.
														do{
															try {
																if(!awardInfo.isNull("encryptToken")) {
																	((CMOfflineModel)(butterfly.lotteryModel)).encryptoToken = awardInfo.getString("encryptToken");
																}
																
																if(!awardInfo.isNull("id")) {
																	butterfly.luckyDrawId = awardInfo.getString("id");
																}
															} catch(JSONException e) {
																
															} finally {
																((CMOfflineModel)(butterfly.lotteryModel)).addressHasBeenSubmitted = false;
															}
														}while(false);
														break;
													}
													// Types 7 and 8 share one model; fields common to
													// both are read first, then the owner and catcher
													// fields for 7 or the store fields for 8.
													case 7:
													case 8:
													{
														/**
														 * 使用CMPersonalInfoModel来处理
														 */
														butterfly.lotteryModel = new CMPersonalInfoModel();																
														// The model type copies the butterfly type, since
														// only 7 or 8 reach this case.
														butterfly.lotteryModel.type = 
																(butterfly.type == 7)?7:8;
														butterfly.lotteryModel.startDate = butterfly.startDate;
														butterfly.lotteryModel.expiredDate = butterfly.expiredDate;
														
														// Fields in this case are read without a local try,
														// so a bad field type fails the catch through the
														// outer handler.
														if(!awardInfo.isNull("content")){
															((CMPersonalInfoModel)(butterfly.lotteryModel)).content = awardInfo.getString("content");
														}
														
														if(!awardInfo.isNull("contentUrl")){
															((CMPersonalInfoModel)(butterfly.lotteryModel)).photoUrl = awardInfo.getString("contentUrl");
														}
														
														if(!awardInfo.isNull("userWeibo")){
															((CMPersonalInfoModel)(butterfly.lotteryModel)).userWeiboAccount = awardInfo.getString("userWeibo");
														}
														if(!awardInfo.isNull("distance")){
															((CMPersonalInfoModel)(butterfly.lotteryModel)).distance = awardInfo.getString("distance");
														}
														
														/**个人讯息type = 7*/
														if(butterfly.type == 7){
															if(!awardInfo.isNull("ownerId")){
																((CMPersonalInfoModel)(butterfly.lotteryModel)).ownerId = awardInfo.getLong("ownerId");
															}
															if(!awardInfo.isNull("ownerAcc")){
																((CMPersonalInfoModel)(butterfly.lotteryModel)).ownerAccount = awardInfo.getString("ownerAcc");
															}
															if(!awardInfo.isNull("catcherId")){
																((CMPersonalInfoModel)(butterfly.lotteryModel)).catcherId = awardInfo.getLong("catcherId");
															}
															if(!awardInfo.isNull("catcherNick")){
																((CMPersonalInfoModel)(butterfly.lotteryModel)).catcherAccount = awardInfo.getString("catcherNick");
															}
														}
														/** 商家讯息type = 8*/
														else{
															if(!awardInfo.isNull("latitude")){
																((CMPersonalInfoModel)(butterfly.lotteryModel)).lat = awardInfo.getDouble("latitude");
															}
															if(!awardInfo.isNull("longitude")){
																((CMPersonalInfoModel)(butterfly.lotteryModel)).lng = awardInfo.getDouble("longitude");
															}
															if(!awardInfo.isNull("storeName")){
																((CMPersonalInfoModel)(butterfly.lotteryModel)).storeName = awardInfo.getString("storeName");
															}
															if(!awardInfo.isNull("storeAddr")){
																((CMPersonalInfoModel)(butterfly.lotteryModel)).storeAddr = awardInfo.getString("storeAddr");
															}
															if(!awardInfo.isNull("storePhone")){
																((CMPersonalInfoModel)(butterfly.lotteryModel)).storePhone = awardInfo.getString("storePhone");
															}
														}
														break;
													}
													
													/**添加对积分的奖券的抓取*/
													case 9:
													{
														// Points award: same pattern as the bonus case, but
														// the amount is parsed as an integer and stays 0
														// when absent.
														butterfly.lotteryModel = new CMCollectionPointsModel();
														butterfly.lotteryModel.type = 9;
														butterfly.lotteryModel.startDate = butterfly.startDate;
														butterfly.lotteryModel.expiredDate = butterfly.expiredDate;
														int _amount = 0;
														// finally runs after the early break as well, so
														// points are assigned on every path: amount "30"
														// stores 30.
														do {
															try {
																if(!awardInfo.isNull("amount")) {
																	_amount = Integer.valueOf(awardInfo.getString("amount"));
																	break;
																}
															} catch(JSONException e) {
																
															} finally{
																((CMCollectionPointsModel)(
																	butterfly.lotteryModel)).collection_points_amount  = _amount;
															}
														}while(false);
														break;
													}
													// An unknown type ends the catch here, before
													// anything is written to local storage.
													default:
														displayCatchUnsuccessLabel(false);
														return;
												}
												
												// Every case that reaches this line has built a
												// lottery model, so these fields can be stamped
												// without a null check; they come from the butterfly
												// and the current login.
												butterfly.lotteryModel.bid = butterfly.id;
												butterfly.lotteryModel.uid = mLoginStatusModel.uid; 
												butterfly.lotteryModel.account = mLoginStatusModel.userName;
												// Holds the activity first and the butterfly second;
												// the detail screens receive this list through
												// CMObjectPool, so the order must stay the same.
												final ArrayList<Object> pool_ = new ArrayList<Object>();
												
												/**public 蝴蝶的阅览*/
												if(butterfly.type != 7 
															&& butterfly.type != 8){
													// The lottery is stored first so that lotteryModel
													// already carries its local id when addButterfly
													// receives the butterfly; a non-positive return
													// leaves the id unchanged.
													final long localLid = mSqlProvider.addLottery(butterfly.lotteryModel);
													if(localLid > 0)
														butterfly.lotteryModel.id = localLid;
													
													TaoLog.Logd("cm_", "added new lottery:: local id: " + String.valueOf(localLid));
													
													// Butterfly and activity rows are written here,
													// before the screen is chosen, so they are kept even
													// if the screen later fails to open.
													mSqlProvider.addButterfly(butterfly);
													mSqlProvider.addActivity(activity);
													pool_.add(activity);
													pool_.add(butterfly);
													
													
													final CMButterflyModel butterfly_ = butterfly;
									
													// Opening a screen is posted to the handler so that
													// it runs on the thread that created the activity,
													// not on the reply callback thread.
													mUIThreadHdl.post(new Runnable(){
														public void run() {
															switch(butterfly_.type) {
																case 2:
																	TaoLog.Logd("cm_fly", "Start Offline");
																	// Each type stores the list under its detail
																	// activity class and checks that it can be read back
																	// before starting that screen; a null read shows the
																	// failure label.
																	CMObjectPool.setObject(pool_, CMOfflineButterflyDetailActivity.class);
																	if(CMObjectPool.getObject(CMOfflineButterflyDetailActivity.class) != null) {
																		Intent intent = new Intent(FlyActivity.this, CMOfflineButterflyDetailActivity.class);
																		startActivity(intent);
																	}
																	else{
																		displayCatchUnsuccessLabel(false);
																	}
																	break;
																case 1:
																	TaoLog.Logd("cm_fly", "Start Bonus");
																	CMObjectPool.setObject(pool_, CMBonusButterflyDetailActivity.class);
																	if(CMObjectPool.getObject(CMBonusButterflyDetailActivity.class) != null) {
																		Intent intent = new Intent(FlyActivity.this, CMBonusButterflyDetailActivity.class);
																		startActivity(intent);
																	}
																	else{
																		displayCatchUnsuccessLabel(false);
																	}
																	break;
																case 6:
																	TaoLog.Logd("cm_fly", "Start Privilege");
																	displayCatchUnsuccessLabel(false);
																	break;
																case 5:
																	TaoLog.Logd("cm_fly", "Start Oriented Coupon");
																	CMObjectPool.setObject(pool_, CMOrientedCouponButterflyDetailActivity.class);
																	if(CMObjectPool.getObject(CMOrientedCouponButterflyDetailActivity.class) != null) {
																		Intent intent = new Intent(FlyActivity.this, CMOrientedCouponButterflyDetailActivity.class);
																		startActivity(intent);
																	}
																	else{
																		displayCatchUnsuccessLabel(false);
																	}
																	break;
																	
																case 3:
																	TaoLog.Logd("cm_fly", "Start Shop Coupon");
																	CMObjectPool.setObject(pool_, CMCouponButterflyDetailActivity.class);
																	if(CMObjectPool.getObject(CMCouponButterflyDetailActivity.class) != null) {
																		Intent intent = new Intent(FlyActivity.this, CMCouponButterflyDetailActivity.class);
																		startActivity(intent);
																	}
																	else{
																		displayCatchUnsuccessLabel(false);
																	}
																	break;
																case 4:
																	TaoLog.Logd("cm_fly", "Start Joke - title: "+ ((CMJokeModel)(
																			butterfly_.lotteryModel)).jokeTitle + ", content: " + ((CMJokeModel)(
																					butterfly_.lotteryModel)).jokeContent);
																	CMObjectPool.setObject(pool_, CMJokeButterflyDetailActivity.class);
																	if(CMObjectPool.getObject(CMJokeButterflyDetailActivity.class) != null) {
																		Intent intent = new Intent(FlyActivity.this, CMJokeButterflyDetailActivity.class);
																		startActivity(intent);
																	}
																	else{
																		displayCatchUnsuccessLabel(false);
																	}
																	break;
																	
																case 9:
																	TaoLog.Logd("cm_fly", "Start Collection Points");
																	CMObjectPool.setObject(pool_, CMCollectionPointsButterflyDetailActivity.class);
																	if(CMObjectPool.getObject(CMCollectionPointsButterflyDetailActivity.class) != null) {
																		Intent intent = new Intent(FlyActivity.this, CMCollectionPointsButterflyDetailActivity.class);
																		startActivity(intent);
																	}
																	else{
																		displayCatchUnsuccessLabel(false);
																	}
																	break;
																default:
																	TaoLog.Logd("cm_fly", "unknown_type");
																	displayCatchUnsuccessLabel(false);
													
															}
														}
														
													});
												}
												/**personal/business 蝴蝶的阅览*/
												else{
													final long localLid = mSqlProvider.addPersonalLottery(butterfly.lotteryModel);
													TaoLog.Logd("cm_pp","local_lottery_id:"+String.valueOf(localLid));
													if(localLid > 0)
														butterfly.lotteryModel.id = localLid;
													
													// The count is taken before the new butterfly is
													// written: with 4 already stored, slotIdx becomes 5.
													int personalButterflyCount = mSqlProvider.getPersonalButterflyCountByUid(butterfly.lotteryModel.uid);
													
													butterfly.slotIdx = personalButterflyCount + 1;//添加个人蝴蝶鉴赏列表索引
													TaoLog.Logd("cm_", "added new lottery:: local id: " + String.valueOf(localLid));
													
													mSqlProvider.addPersonalButterfly(butterfly);// 蝴蝶数据写入蝴蝶表
													
													// The same count gives the activity quantity: 4
													// existing butterflies make it 5.
													if(personalButterflyCount >= 0)
														activity.butterflyQuantity = personalButterflyCount + 1;
													
													mSqlProvider.addPersonalButterflyActivity(activity);// 活动数据写入活动表 
													// After the insert, the stored butterfly count for
													// this user is refreshed.
													mSqlProvider.updatePersonalButterflyCountForAccount(butterfly.lotteryModel.uid);// 更新活动表的蝴蝶数量
													// 先获取当前用户的活动id,如果没有活动id，则赋值抓到的蝴蝶活动的id
													long currentAid = mSqlProvider.GetAccountPersonalButterflyAid(butterfly.lotteryModel.uid);
													// Only when the user has no personal activity id yet
													// (0) is the activity of this butterfly assigned; an
													// existing id is kept.
													if (currentAid == 0)
													{
														mSqlProvider.UpdateAccountPersonalButterflyAid(butterfly.lotteryModel.uid, butterfly.aid);// 重新对该用户的活动id赋值 
													}
										
													
													pool_.add(activity);
													pool_.add(butterfly);
													final CMButterflyModel butterfly_ = butterfly;
													// Runs on the handler thread, records a click event
													// through TBS, then opens the business or personal
													// detail screen.
													mUIThreadHdl.post(new Runnable(){
														public void run() {
															TaoLog.Logd("cm_", "call req activity from catch personal butterfly now in thread id: " + String.valueOf(Thread.currentThread().getId()));
															TBS.Page.buttonClicked("Action_Personal_Catch_Success");
															
															// Guards against a missing butterfly or award model
															// before the cast below.
															if(butterfly_ == null || butterfly_.lotteryModel == null)
															{
																displayCatchUnsuccessLabel(false);
																return;
															}
																/**商户详情 type:8*/
															if (butterfly_.type == 8){
																CMObjectPool.setObject(pool_, CMBusinessButterflyDetailActivity.class);
																if(CMObjectPool.getObject(CMBusinessButterflyDetailActivity.class) != null) {
																	Intent intent = new Intent(FlyActivity.this, CMBusinessButterflyDetailActivity.class);
																	// kShouldRelease is passed to both personal and
																	// business detail screens along with the pooled
																	// data.
																	intent.putExtra("kShouldRelease", true);
																	startActivity(intent);
																}
																else{
																	displayCatchUnsuccessLabel(false);
																}
															}
															/**个人详情 type:7*/
															else if(butterfly_.type == 7){
																CMObjectPool.setObject(pool_, CMPersonalButterflyDetailActivity.class);
																if(CMObjectPool.getObject(CMPersonalButterflyDetailActivity.class) != null) {
																	Intent intent = new Intent(FlyActivity.this, CMPersonalButterflyDetailActivity.class);
																	// The personal screen is told not to load from local
																	// storage and gets the butterfly, owner, catcher and
																	// activity ids as extras.
																	intent.putExtra("kShouldLoadFromLocalPersistence", false);
																	intent.putExtra("kShouldRelease", true);
																	intent.putExtra("bid", butterfly_.id);
																	intent.putExtra("ownerId", ((CMPersonalInfoModel)(butterfly_.lotteryModel)).ownerId);
																	intent.putExtra("catcherId", Long.valueOf(Login.getInstance(FlyActivity.this).getUserId()));
																	intent.putExtra("aid", butterfly_.aid);
																	TaoLog.Logd("cm_fly","personal aid: "+String.valueOf(butterfly_.aid));
																	startActivity(intent);
																}
																else{
																	displayCatchUnsuccessLabel(false);
																}
															}
															else{
																displayCatchUnsuccessLabel(false);
															}
														}
														
													});
												}
											}
											else {
												// Reached when awardInfo is missing or null.
												displayCatchUnsuccessLabel(false);
											}
										} catch (JSONException e) {
											e.printStackTrace();
											displayCatchUnsuccessLabel(false);
										}
									}
								}
							
							}
							
						}
					}
					
				});
			}
		}

	}

	/**
	 * Created together with the activity, so it is bound to the Looper of that thread; runnables
	 * posted from the reply callback run there.
	 */
	final Handler mUIThreadHdl = new Handler();
	/**
	 * Supplies ecode and sid for each request, and uid and userName stamped on every award model.
	 */
	LoginStatusModel mLoginStatusModel;
	/**
	 * When true, arriving catch replies are ignored completely.
	 */
	boolean mIsPaused;


}
