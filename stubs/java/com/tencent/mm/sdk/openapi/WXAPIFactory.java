// Stand-in for the WeChat SDK's factory: a plain stand-in for the WeChat app that logs and keeps each request it is sent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {

	/** WeChat's package name: the device stand-in installs it to make the app present. */
	public static final String WECHAT_PACKAGE = "com.tencent.mm";

	/** The API level the stand-in app reports when installed (timeline sharing needs 0x21020001). */
	public static final int SUPPORTED_API = 0x21020001;

	/** Every request the stand-in app received, oldest first, for a run to read. */
	public static final List<SendMessageToWX.Req> SENT_REQUESTS =
			Collections.synchronizedList(new ArrayList<SendMessageToWX.Req>());

	private static final String TAG = "WXAPI";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	/**
	 * checkSignature is ignored here, unlike the real SDK.
	 */
	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registeredAppId = appId;

			@Override
			public boolean registerApp(String id) {
				registeredAppId = id;
				return isWXAppInstalled();
			}

			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return isWXAppInstalled();
			}

			@Override
			public int getWXAppSupportAPI() {
				// Fixed here; the real SDK reads it from the installed WeChat.
				return isWXAppInstalled() ? SUPPORTED_API : 0;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				WXMediaMessage msg = req.message;
				String summary = "app " + registeredAppId + " transaction " + req.transaction + " scene "
						+ req.scene + " " + (msg.mediaObject == null ? "-" : msg.mediaObject.getClass().getSimpleName())
						+ " title " + msg.title + " description " + msg.description;
				if (!isWXAppInstalled()) {
					Log.i(TAG, "not installed, dropped: " + summary);
					return false;
				}
				Log.i(TAG, "sendReq: " + summary);
				SENT_REQUESTS.add(req);
				return true;
			}
		};
	}
}
