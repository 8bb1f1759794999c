// Stand-in for the share library's entry point: builds the share data and runs the library's controller, which shows the view and the chosen platform's executor.
package com.ut.share;

import android.app.Activity;
import android.graphics.Bitmap;

import com.ut.share.component.ShareAPIHelper;
import com.ut.share.component.ShareController;
import com.ut.share.view.ShareView;

import java.util.Set;

public class ShareAPI {

	private final Activity activity;
	private final String pageName;
	private final ShareView shareView;
	private final String weixinAppID;
	private Set<SharePlatform> disabledPlatforms;

	public ShareAPI(Activity activity, String pageName, ShareView shareView, String weixinAppID) {
		this.activity = activity;
		this.pageName = pageName;
		this.shareView = shareView;
		this.weixinAppID = weixinAppID;
	}

	public void setDisableSharePlatforms(Set<SharePlatform> platforms) {
		disabledPlatforms = platforms;
	}

	/** Shows the panel for sharing the title, text (smsText in a short message), picture and link. */
	public void shareWithView(String title, String text, String smsText, Bitmap pic, String link) {
		ShareController controller = new ShareController(activity, shareView,
				ShareAPIHelper.genShareData(pageName, title, text, smsText, pic, link, false, null, null));
		controller.setWeixinAppID(weixinAppID);
		controller.setDisableSharePlatforms(disabledPlatforms);
		controller.show();
	}
}
