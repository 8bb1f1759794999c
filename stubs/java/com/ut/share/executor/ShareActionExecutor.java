// Stand-in for the share library's Intent executor: sends to the app found for ACTION_SEND (Weibo, QZone, Tencent Weibo), or a short message through the messaging app.
package com.ut.share.executor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ut.share.SharePlatform;

public class ShareActionExecutor extends ShareExecutor {

	/** The activity that answered ACTION_SEND for the platform's app. */
	public static class ShareTarget {
		public String packageName;
		public String activityName;
	}

	private ShareTarget target;

	public ShareActionExecutor(Activity context, SharePlatform platform) {
		super(context, platform);
	}

	public void setTarget(ShareTarget target) {
		this.target = target;
	}

	@Override
	public boolean canShareDirectly() {
		return getPlatform() == SharePlatform.SMS;
	}

	@Override
	public boolean execute() {
		Intent intent;
		if (getPlatform() == SharePlatform.SMS) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			intent.putExtra("sms_body", withLink(data.getMessageText() != null ? data.getMessageText() : data.getText()));
		} else {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setClassName(target.packageName, target.activityName);
			intent.putExtra(Intent.EXTRA_SUBJECT, data.getTitle());
			intent.putExtra(Intent.EXTRA_TEXT, withLink(data.getText()));
			Uri pic = picUri();
			if (pic != null) {
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, pic);
			} else {
				intent.setType("text/plain");
			}
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
