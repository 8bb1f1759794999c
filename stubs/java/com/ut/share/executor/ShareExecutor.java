// Stand-in for the share library's executor: hands the share data to one platform's app.
package com.ut.share.executor;

import android.app.Activity;
import android.net.Uri;

import com.ut.share.SharePlatform;
import com.ut.share.data.ShareData;

public abstract class ShareExecutor {

	protected final Activity context;
	private final SharePlatform platform;
	protected ShareData data;

	protected ShareExecutor(Activity context, SharePlatform platform) {
		this.context = context;
		this.platform = platform;
	}

	public void setData(ShareData data) {
		this.data = data;
	}

	public SharePlatform getPlatform() {
		return platform;
	}

	/** True when the share needs no picture file, so it runs at once, without the waiting dialog. */
	public boolean canShareDirectly() {
		return false;
	}

	/** Hands the share on; false when the other app could not be reached. */
	public abstract boolean execute();

	/** The text followed by the tracked link, when there is one. */
	protected String withLink(String text) {
		String link = data.getWrappedLink();
		return link == null || link.length() == 0 ? text : text + " " + link;
	}

	/** The picture to hand on: the QR code when one was made, else the share picture; null for none. */
	protected Uri picUri() {
		return data.getQRCodeUri() != null ? data.getQRCodeUri() : data.getPicUri();
	}
}
