// Stand-in for the share library's WeChat executor: a link goes as a web page card with the picture as thumbnail, else plain text, through the WeChat client.
package com.ut.share.executor;

import android.app.Activity;
import android.net.Uri;

import com.ut.share.SharePlatform;
import com.ut.share.platform.WeixinApi;

public class WeixinShareExecutor extends ShareExecutor {

	private final WeixinApi api;
	private int thumbSize = 150;

	public WeixinShareExecutor(Activity context, WeixinApi api) {
		this(context, SharePlatform.Weixin, api);
	}

	protected WeixinShareExecutor(Activity context, SharePlatform platform, WeixinApi api) {
		super(context, platform);
		this.api = api;
	}

	public void setThumbSize(int size) {
		thumbSize = size;
	}

	@Override
	public boolean execute() {
		boolean timeline = getPlatform() == SharePlatform.WeixinPengyouquan;
		String link = data.getWrappedLink();
		if (link == null || link.length() == 0) {
			api.sendText(data.getTitle(), data.getText(), timeline);
		} else {
			Uri pic = picUri();
			api.sendWebpage(data.getTitle(), data.getText(), pic == null ? null : pic.getPath(), link, thumbSize, timeline);
		}
		return true;
	}
}
