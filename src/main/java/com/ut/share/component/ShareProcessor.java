/*
 * Finds which share apps are available, binds each app's executor to the data it should send, and
 * runs a share on the UI thread. A per-platform map can override the default ShareData, and every
 * lookup falls back to the default. A share either runs the executor at once or shows a cancelable
 * progress dialog, writes a QR code or picture file to external storage, then executes. Closing
 * the dialog before that point drops the share.
 */
package com.ut.share.component;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.taobao.statistic.TBS;
import com.ut.share.SharePlatform;
import com.ut.share.executor.ShareExecutor;
import com.ut.share.executor.WeixinShareExecutor;
import com.ut.share.executor.WeixinTimelineShareExecutor;
import com.ut.share.data.ShareAppFinder;
import com.ut.share.data.ShareAppInfo;
import com.ut.share.data.ShareData;
import com.ut.share.utils.ShareLinkTracker;
import com.ut.share.utils.ShareUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShareProcessor {
	
	private Activity mContext;
	private ShareData mShareData;
	
	private ProgressDialog mPrepareDialog;

	private String weixinAppID;
	private String wangxinAppID;
	
	/**
	 * Accumulates across calls; nothing here removes a platform once added.
	 */
	private Set<SharePlatform> mDisablePlatforms = new HashSet<SharePlatform>();
	
	/**
	 * Overrides set through setShareData; a later call for the same platform replaces the earlier
	 * entry.
	 */
	private final Map<SharePlatform, ShareData> platform2ShareData = new HashMap<SharePlatform, ShareData>();
	
	public ShareProcessor(Activity context, ShareData data) {
		this.mContext = context;
		this.mShareData = data;
	}
	
	/**
	 * set weixin AppID
	 * @param appID
	 */
	public void setWeixinAppID(String appID) {
		weixinAppID = appID;
	}
	
	/**
	 * set wangxin AppID
	 * @param appID
	 */
	public void setWangxinAppID(String appID) {
		wangxinAppID = appID;
	}
	
	/**
	 * disable some platform
	 * @param platforms
	 */
	public void setDisableSharePlatforms(Set<SharePlatform> platforms) {
		if (platforms != null && !platforms.isEmpty()) {
			mDisablePlatforms.addAll(platforms);
		}
	}
	
	/**
	 * update pic if needed
	 * @param pic
	 */
	public void setPic(Bitmap pic) {
		// Only the default data changes; platform overrides keep their own picture.
		mShareData.setPic(pic);
	}
	
	/**
	 * set share data for the given platform if need
	 * @param p
	 * @param data
	 */
	public void setShareData(SharePlatform p, ShareData data) {
		if (p != null && data != null) {
			platform2ShareData.put(p, data);
		}
	}
	
	/**
	 * retrieve available share platform list
	 * @return
	 */
	public List<ShareAppInfo> retrieveShareAppList() {
		// A new finder is built on each call, so it sees the current app IDs and disabled set.
		ShareAppFinder appProvider = new ShareAppFinder(mContext, weixinAppID, wangxinAppID, mDisablePlatforms);
		ArrayList<ShareAppInfo> appList = appProvider.getShareAppList();
        if (appList == null) {
            return null;
        }
        for (int index = 0; index < appList.size(); ++index) {
        	ShareExecutor executor = appList.get(index).getExecutor();
        	ShareData platformSpecificShareData = platform2ShareData.get(appList.get(index).getSpt());
        	if (platformSpecificShareData == null) {
				platformSpecificShareData = mShareData;
			}
            executor.setData(platformSpecificShareData);
            // When a QR code is to be generated, both Weixin executors get a thumbnail size of
            // 100.
            if (platformSpecificShareData.getEncodeEntity() != null) {
            	if (executor.getPlatform() == SharePlatform.Weixin) {
            		((WeixinShareExecutor)executor).setThumbSize(100);
            	} else if (executor.getPlatform() == SharePlatform.WeixinPengyouquan){
            		((WeixinTimelineShareExecutor)executor).setThumbSize(100);
            	}
            }
        }
        return appList;
	}
	
	/**
	 * shared handle
	 * @param p
	 */
	public void share(SharePlatform p) {
		// Nothing is shared when the finder returns no list.
		List<ShareAppInfo> sInfoList = retrieveShareAppList();
		if (sInfoList == null) {
			return;
		}
		for (ShareAppInfo shareAppInfo : sInfoList) {
			// Every matching entry is shared, so a platform listed twice would be shared twice.
			if (p == shareAppInfo.getSpt()) {
				share(shareAppInfo);
			}
		}
	}
	
	/**
	 * shared handle
	 * @param info
	 */
	public void share(final ShareAppInfo info) {
		if (info == null) {
			return;
		}
		// shareInternal may create a ProgressDialog, which has to happen on the UI thread.
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				shareInternal(info);
			}
		});
	}
	
	private void shareInternal(final ShareAppInfo info) {
        ShareData shareData = platform2ShareData.get(info.getSpt());
        if (shareData == null) {
        	shareData = mShareData;
        }
        // The event is recorded before wrapLink, so it carries the link without tracking
        // parameters.
        TBS.Ext.commitEvent(5002, shareData.getPageName(), info.getSpt().getValue(), shareData.getLink());
        wrapLink(info, shareData);
        // Binds the resolved data again, since setShareData may have changed the override after
        // the list was retrieved.
        info.getExecutor().setData(shareData);
        if (info.getExecutor().canShareDirectly()) {
            info.getExecutor().execute();
        } else {
            // The dialog must exist before gotoShare runs, because isCanceled treats a missing or
            // hidden dialog as canceled.
            showDialog();
            if (shareData.getEncodeEntity() != null) {
            	generateQRCode(info, shareData);
			} else {
				genPicFilePath(shareData.getPic(), shareData);
				gotoShare(info);
			}
        }
	}
	
	/**
	 * Wraps the link and the text of the share data for the given platform.
	 * @param info
	 */
	private void wrapLink(final ShareAppInfo info, final ShareData shareData) {
        // A null or empty link becomes an empty wrapped link rather than a tracked one; the text
        // gets tracking in either case.
        if (shareData.getLink() != null && shareData.getLink().length() > 0) {
            shareData.setWrappedLink(ShareLinkTracker.addTrackingParam(shareData.getPageName(), info.getSpt().name(), shareData.getLink()));
        } else {
            shareData.setWrappedLink("");
        }
        String wtext = ShareLinkTracker.addTrackingToText(shareData.getPageName(), info.getSpt().name(), shareData.getText());
        shareData.setText(wtext);
	}
	
	private void showDialog() {
		mPrepareDialog = ProgressDialog.show(mContext, 
				"温馨提示", "正在提交哦，请耐心等待一下吧~");
		// Cancelable, so the user can back out; gotoShare then sees the dialog hidden and skips
		// the share.
		mPrepareDialog.setCancelable(true);
		mPrepareDialog.show();
	}
	
	private void generateQRCode(final ShareAppInfo info, final ShareData shareData) {
		final String savePath;
		// Without mounted external storage no QR file is written and the share goes ahead without
		// a QR code URI.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			savePath = Environment.getExternalStorageDirectory().toString() + "/taobao/qrcode_pic_tmp.jpg";
			ShareUtils.generateQRCode(savePath, shareData.getEncodeEntity(), new ShareUtils.QRCodeCallback() {
				@Override
				public void onGenerated(boolean success) {
					// On failure the URI stays unset but the share still goes ahead.
					if (success) {
			        	shareData.setQRCodeUri(Uri.parse("file://" + savePath));
					}
					gotoShare(info);
				}
			});
		} else {
			gotoShare(info);
		}
	}
    
	/**
	 * Sets the picture URI only when a picture exists, storage is mounted and the JPEG save
	 * succeeds; otherwise the data gets no file URI and the share still proceeds.
	 */
	private void genPicFilePath(Bitmap pic, ShareData shareData) {
		if (pic == null) {
			return;
		}
		final String savePath;
		if ("mounted".equals(Environment.getExternalStorageState())) {
			savePath = Environment.getExternalStorageDirectory().toString() + "/taobao/share_pic_tmp.jpg";
			if (ShareUtils.saveBitmap(pic, savePath, Bitmap.CompressFormat.JPEG)) {
				shareData.setPicUri(Uri.parse("file://" + savePath));
			}
		}
	}
	
	private void gotoShare(final ShareAppInfo info) {
		if (!isCanceled()) {
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					// Checked again on the UI thread because the dialog may have been dismissed
					// after the first check.
					if (!isCanceled()) {
						mPrepareDialog.dismiss();
						boolean res = info.getExecutor().execute();
						// A false result from the executor shows a short toast naming the app.
						if (!res) {
							Toast.makeText(mContext,
									String.format("啊呀，调用%s失败了", info.getName()),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
	}
	
	private boolean isCanceled() {
		return mPrepareDialog == null || !mPrepareDialog.isShowing();
	}
	
}
