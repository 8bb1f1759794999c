/*
 * Creates a share order on the server to obtain a shareId and shareCode, then uploads the share's
 * media files and commits the order, reporting results to callBackHandler as message codes. The
 * state field moves from CREATE_FAIL to CREATE_ON when creation starts, then to CREATE_SUCCESS or
 * back to CREATE_FAIL. Callers of requestShareOrder arriving before success are queued in list and
 * answered when creation succeeds, followed by one commit. isOnCommit stops a second upload and
 * commit from starting while one is in progress. createShareOrder supplies the items sent in the
 * create request, and every later retry reuses them.
 */
package com.cyrarex.kaka.share;

import android.os.Handler;
import android.os.Message;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.util.StringUtils;

import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.mtop.KakaApiResponse;
import com.cyrarex.kaka.mtop.model.ShareContent;
import com.cyrarex.kaka.util.KakaLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ShareZoneProcesser {
	public static class ShareOrder {

		/**
		 * Filled from the create response by generateOrder and handed to every
		 * RequestShareOrderResponse.
		 */
		String shareId;

		String shareCode;

	}

	ShareOrder order;

	UpLoadShareManager upLoadM;

	Handler callBackHandler;

	/**
	 * Callers waiting for creation; entries are removed only when creation succeeds, so they
	 * survive a failed attempt and are answered by a later success.
	 */
	ArrayList<RequestShareOrderResponse> list;
	
	ShareItem shareItem;
	
	ArrayList<ShareContent> orderItemList;
	
	enum STATE {
		CREATE_ON,CREATE_SUCCESS,CREATE_FAIL;
	}
	
	/**
	 * Starting in CREATE_FAIL makes the first requestShareOrder trigger a creation.
	 */
	STATE state = STATE.CREATE_FAIL;
	
	/**
	 * Set when an upload starts and cleared on any failure. It stays true after a successful
	 * commit, so later commitOrder calls skip the upload.
	 */
	boolean isOnCommit = false;

	public ShareZoneProcesser(UpLoadShareManager upLoadM,
			Handler callBackHandler) {
		this.upLoadM = upLoadM;
		this.callBackHandler = callBackHandler;
		list = new ArrayList<ShareZoneProcesser.RequestShareOrderResponse>();
	}

	// 外部接口
	public void requestShareOrder(ShareItem shareItem,
			RequestShareOrderResponse response) {
		// Three cases. In CREATE_SUCCESS the caller is answered at once and a commit follows. In
		// CREATE_ON the caller is queued. In CREATE_FAIL it is queued and a new creation starts. A
		// null response is not queued, so if no caller is waiting, success commits nothing and
		// failure sends no message. shareItem is overwritten each time, and the commit uses the
		// latest one.
		synchronized (this) {
			this.shareItem = shareItem;
			if (state == STATE.CREATE_SUCCESS) {
				KakaLog.logDebug("create success ,then commit order");
				if(response != null){
					response.onResponse(order.shareId, order.shareCode);
				}
				commitOrder();
			} else {
				if(response != null){
					list.add(response);
				}
				if (state == STATE.CREATE_ON) {
					// do nothing, just wait for callback
				} else if (state == STATE.CREATE_FAIL) {
					// Called while holding this monitor; Java monitors are reentrant, so the
					// synchronized block inside createShareOrderImpl does not block.
					createShareOrderImpl();
				}
			}
		}
	}

	private void setOrderItemList(ArrayList<ShareContent> orderItemList){
		this.orderItemList = orderItemList;
	}
	
	// 外部接口
	public void createShareOrder(ArrayList<ShareContent> orders) {
		// The list is stored before the request because the retry path in requestShareOrder sends
		// whatever list was stored last.
		setOrderItemList(orders);
		createShareOrderImpl();
	}

	private void createShareOrderImpl() {
		synchronized (ShareZoneProcesser.this) {
			// Setting CREATE_ON under the lock before the async call makes concurrent
			// requestShareOrder calls queue instead of starting a second creation.
			state = STATE.CREATE_ON;
		}
		KakaApiProcesser.getInstance().requestCreateShareID(orderItemList,
				new AsyncDataListener() {

					@Override
					public void onProgress(String type, int status, int progress) {

					}

					@Override
					public void onDataArrive(ApiResult result) {
						// result.isSuccess() reports whether the request itself returned;
						// response.success is the API's own flag parsed from the body.
						if (result.isSuccess()) {

							KakaApiResponse response = new KakaApiResponse();
							KakaLog.logDebug(new String(result.bytedata));
							response.parseResult(result.bytedata);
							if (response.success) {
								synchronized (ShareZoneProcesser.this) {
									state = STATE.CREATE_SUCCESS;
									generateOrder(response);
									// doCommit only becomes true if at least one queued caller
									// existed, so a create with nobody waiting does not upload
									// anything.
									boolean doCommit = false;
									Iterator<RequestShareOrderResponse> iterator = list
											.iterator();
									while (iterator.hasNext()) {
										doCommit = true;
										RequestShareOrderResponse item = iterator
												.next();
										// Each entry is removed before its callback runs, so every
										// queued caller is answered exactly once.
										iterator.remove();
										item.onResponse(order.shareId,
												order.shareCode);
									}
									if (doCommit) {
										commitOrder();
									}
								}
							} else {
								KakaLog.logDebug("api.success fail");
								// sidValid is set true when any ret entry contains
								// ERR_SID_INVALID, and that selects message code 1 instead of 3.
								boolean sidValid = false;
								List<String> ret = response.ret;
								for (String string : ret) {
									if (string.contains("ERR_SID_INVALID")) {
										sidValid = true;
										break;
									}
								}
								synchronized (ShareZoneProcesser.this) {
									state = STATE.CREATE_FAIL;
									// Codes sent to callBackHandler here: 1 for the
									// ERR_SID_INVALID case, 3 for other failures. They are only
									// sent when someone is waiting in list.
									int notify = 3;
									if (sidValid) {
										notify = 1;
									}
									if (list.size() != 0) {
										if(callBackHandler != null){
											callBackHandler.obtainMessage(
													notify,
													"分享单创建失败，请重试")
													.sendToTarget();
										}
									}
								}
							}
						} else {
							synchronized (ShareZoneProcesser.this) {
								state = STATE.CREATE_FAIL;
								if (list.size() != 0) {
									if(callBackHandler != null){
										callBackHandler.obtainMessage(
												3,
												"分享单创建失败，请重试").sendToTarget();
									}
								}
							}
						}
					}

				});
	}

	/**
	 * Reads both values from the response's data object; generateOrder runs under the lock, before
	 * any queued caller is answered.
	 */
	private void generateOrder(KakaApiResponse response) {
		order = new ShareOrder();
		order.shareId = response.data.getString("shareId");
		order.shareCode = response.data.getString("shareCode");
	}

	private void commitOrder() {
		// Collects the non-empty pic1 to pic4 and audio paths from every ShareContent, so two
		// items with two pictures each give four paths. Video paths are not added to this upload
		// list.
		final ArrayList<String> picList = new ArrayList<String>();
		final ArrayList<ShareContent> shareContentList = (ArrayList<ShareContent>) shareItem.getShareData();
		for (ShareContent shareContent : shareContentList) {
			String path = null;
			path = shareContent.getPic1();
			if(!StringUtils.isEmpty(path)){
				picList.add(path);
			}
			path = shareContent.getPic2();
			if(!StringUtils.isEmpty(path)){
				picList.add(path);
			}
			path = shareContent.getPic3();
			if(!StringUtils.isEmpty(path)){
				picList.add(path);
			}
			path = shareContent.getPic4();
			if(!StringUtils.isEmpty(path)){
				picList.add(path);
			}
			path = shareContent.getAudio();
			if(!StringUtils.isEmpty(path)){
				picList.add(path);
			}
		}
		// Only one upload and commit chain can be in flight; while isOnCommit is true, this call
		// gathers paths and then does nothing.
		if (!isOnCommit) {
			isOnCommit = true;
			upLoadM.requestUpLoadPic(new UpLoadShareManager.Response(picList){

				@Override
				public void onResponse(int status, HashMap<String, String> successList,
						List<String> failList) {
					super.onResponse(status, successList, failList);
					// Status 0 is the success case; then local paths in shareContentList are
					// replaced with uploaded addresses before the same list is committed under
					// order.shareId.
					if (status == 0) {
						KakaLog.logDebug("requestUpLoadPic,response success:order.shareID:" + order.shareId);
						modifShareContent(shareContentList, successList);
						KakaApiProcesser.getInstance().commitShareOrder(
								shareContentList,order.shareId, "",
								new AsyncDataListener() {

									@Override
									public void onProgress(String type, int status,
											int progress) {
									}

									@Override
									public void onDataArrive(ApiResult result) {
										Message msg = null;
										if (result.isSuccess()) {
											// 拿到结果
											KakaApiResponse response = new KakaApiResponse();
											response.parseResult(result.bytedata);
											KakaLog.logDebug("commit result:" + new String(result.bytedata));
											// Commit outcomes map to message codes: 5 for success,
											// 1 when a ret entry contains ERR_SID_INVALID, and 4
											// for other API or transport failures. The message is
											// built under the lock and sent after the lock is
											// released.
											if (response.success) {
												synchronized (ShareZoneProcesser.this) {
													KakaLog.logDebug("commit success");
													isOnCommit = true;
													msg = callBackHandler
															.obtainMessage(
																	5,
																	"成功分享到火眼分享圈");
												}
											}else{
												synchronized (ShareZoneProcesser.this) {
												isOnCommit = false;
													boolean sidValid = false;
													List<String> ret = response.ret;
															for (String string : ret) {
																if (string
																		.contains("ERR_SID_INVALID")) {
																	sidValid = true;
																	break;
																}
															}
													if (sidValid) {
														KakaLog.logDebug("api.success fail-session invalid");
														msg = callBackHandler
																.obtainMessage(1);
													}else{
														msg = callBackHandler
																.obtainMessage(4);
													}
											}
												
										}

										} else {
											KakaLog.logDebug("commit fail");
											// 没有拿到结果
											synchronized (ShareZoneProcesser.this) {
												isOnCommit = false;
												msg = callBackHandler
														.obtainMessage(4);

											}
										}
										if (msg != null) {
											msg.sendToTarget();
										}
									}

								});
					} else {
						KakaLog.logDebug("requestUpLoadPic,response fail");
						synchronized (ShareZoneProcesser.this) {

							// A failed upload reports code 4 and clears isOnCommit, so a later
							// commitOrder can try again.
							isOnCommit = false;
							callBackHandler.obtainMessage(
									4)
									.sendToTarget();
						}
					}
				}
				
			});
		}
	}

	/**
	 * Receives the shareId and shareCode once creation has succeeded; see requestShareOrder for
	 * when it is called.
	 */
	public static interface RequestShareOrderResponse {
		public abstract void onResponse(String shareID, String shareCode);
	}

	// 更换ShareContent中的pic path to url
	private void modifShareContent(List<ShareContent> shareList, HashMap<String, String> map){
		// Rewrites each non-empty media field in place using the path-to-address map from the
		// upload. A path missing from the map makes map.get return null, and the field becomes
		// null. For example, pic1 "/a.jpg" with the map entry "/a.jpg" becomes that entry's value.
		Iterator<ShareContent> iterator = shareList.iterator();
		while (iterator.hasNext()) {
			ShareContent shareContent = (ShareContent) iterator.next();
			String path = shareContent.getPic1();
			if(!StringUtils.isEmpty(path)){
				String uri = map.get(path);
				shareContent.setPic1(uri);
			}
			path = shareContent.getPic2();
			if(!StringUtils.isEmpty(path)){
				String uri = map.get(path);
				shareContent.setPic2(uri);
			}
			path = shareContent.getPic3();
			if(!StringUtils.isEmpty(path)){
				String uri = map.get(path);
				shareContent.setPic3(uri);
			}
			path = shareContent.getPic4();
			if(!StringUtils.isEmpty(path)){
				String uri = map.get(path);
				shareContent.setPic4(uri);
			}
			path = shareContent.getAudio();
			if(!StringUtils.isEmpty(path)){
				String uri = map.get(path);
				shareContent.setAudio(uri);
			}
			path = shareContent.getVideo();
			if(!StringUtils.isEmpty(path)){
				String uri = map.get(path);
				shareContent.setVideo(uri);
			}
		}
	}
}
