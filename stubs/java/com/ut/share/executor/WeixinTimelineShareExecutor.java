// Stand-in for the share library's WeChat timeline executor: as the WeChat one, posted to the timeline.
package com.ut.share.executor;

import android.app.Activity;

import com.ut.share.SharePlatform;
import com.ut.share.platform.WeixinApi;

public class WeixinTimelineShareExecutor extends WeixinShareExecutor {

	public WeixinTimelineShareExecutor(Activity context, WeixinApi api) {
		super(context, SharePlatform.WeixinPengyouquan, api);
	}
}
