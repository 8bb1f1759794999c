// Stand-in for the share library's executor factory: one executor for each platform; copy goes to the clipboard, the messenger through its client.
package com.ut.share.executor;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.ut.share.SharePlatform;
import com.ut.share.platform.WangxinApi;
import com.ut.share.platform.WeixinApi;

public class ExecutorFactory {

	public static ShareExecutor create(Activity context, SharePlatform platform, WeixinApi weixinApi,
			WangxinApi wangxinApi) {
		switch (platform) {
		case Weixin:
			return new WeixinShareExecutor(context, weixinApi);
		case WeixinPengyouquan:
			return new WeixinTimelineShareExecutor(context, weixinApi);
		case Wangxin:
			return new WangxinShareExecutor(context, wangxinApi);
		case Copy:
			return new CopyShareExecutor(context);
		default:
			return new ShareActionExecutor(context, platform);
		}
	}

	private static class WangxinShareExecutor extends ShareExecutor {
		private final WangxinApi api;

		WangxinShareExecutor(Activity context, WangxinApi api) {
			super(context, SharePlatform.Wangxin);
			this.api = api;
		}

		@Override
		public boolean execute() {
			if (data.getPic() != null) {
				api.sendMessage(data.getTitle(), data.getText(), data.getPic(), data.getWrappedLink(), null);
			} else {
				api.sendTextOrLink(data.getText(), data.getWrappedLink());
			}
			return true;
		}
	}

	private static class CopyShareExecutor extends ShareExecutor {
		CopyShareExecutor(Activity context) {
			super(context, SharePlatform.Copy);
		}

		@Override
		public boolean canShareDirectly() {
			return true;
		}

		@Override
		public boolean execute() {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText(data.getTitle(), withLink(data.getText())));
			return true;
		}
	}
}
