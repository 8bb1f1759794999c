/*
 * Public entry that connects a ShareView to a ShareProcessor over one ShareData: the view reports
 * the chosen app through its listener and the controller forwards it to the processor. App IDs and
 * disabled platforms must be set before show. Show asks the processor for the app list at that
 * moment and builds the view only from that result.
 */
package com.ut.share.component;

import android.app.Activity;

import com.ut.share.SharePlatform;
import com.ut.share.data.ShareAppInfo;
import com.ut.share.data.ShareData;
import com.ut.share.view.ShareListener;
import com.ut.share.view.ShareView;

import java.util.List;
import java.util.Set;

/**
 * Share public api
 */
public class ShareController {
	
	private ShareProcessor processor;
	private ShareView mShareView;
	
	private ShareData mShareData;
	
	public ShareController(Activity context, ShareView shareView, ShareData data) {
		this.mShareData = data;
		processor = new ShareProcessor(context, mShareData);
		this.mShareView = shareView;
		mShareView.setShareListener(new ShareListener() {
			public void onShare(ShareAppInfo info) {
                processor.share(info);
            }
		});
	}
	
	/**
	 * set weixin AppID
	 * @param appID
	 */
	public void setWeixinAppID(String appID) {
		if (processor != null) {
			processor.setWeixinAppID(appID);
		}
	}
	
	/**
	 * set wangxin AppID
	 * @param appID
	 */
	public void setWangxinAppID(String appID) {
		if (processor != null) {
			processor.setWangxinAppID(appID);
		}
	}
	
	/**
	 * disable some platform
	 * @param platforms
	 */
	public void setDisableSharePlatforms(Set<SharePlatform> platforms) {
		processor.setDisableSharePlatforms(platforms);
	}
	
	/**
     * Show share views
     *
     */
    public void show() {
    	List<ShareAppInfo> list = processor.retrieveShareAppList();
        // With no available apps nothing is shown and the view is left untouched.
        if (list == null || list.size() == 0) {
            return;
        }
		mShareView.makeView(mShareData.getTitle(), list);
    }
	
}
