/*
 * Maps a TYPE_SHARE value to a share implementation through static getters, creating a new
 * instance on each call. Only SINA has a web-auth processor. WEIXING, SHORT_MESSAGE and
 * WXSCENE_TIME_LINE have client-auth processors. getISINA always builds a SinaWBProcesser.
 */
package com.cyrarex.kaka.share;

import android.app.Activity;
import android.content.Context;

import com.cyrarex.kaka.share.ShareConfig.TYPE_SHARE;

public class ProcesserFactory {

	Activity activity;

	public ProcesserFactory(Activity activity) {
	}

	public static IWebAuthShareProcesser getWebAuthProcesser(TYPE_SHARE type, Context context) {

		if (type == TYPE_SHARE.SINA) {
			return new SinaWBProcesser(context);
		}
		// Any type other than SINA yields null, so callers must check the result.
		return null;
	}

	public static IClientAuthShareProcesser getClientAuthProcesser(TYPE_SHARE type, Context context) {

		if (type == TYPE_SHARE.WEIXING) {
			return new WXProcesser(context);
		} else if (type == TYPE_SHARE.SHORT_MESSAGE) {
			return new ShortMessageProcesser(context);
		} else if (type == TYPE_SHARE.WXSCENE_TIME_LINE) {
			return new WXSceneProcesser(context);
		} else {
			// Types without a client processor yield null.
			return null;
		}
	}

	public static ISina getISINA(Context ctx) {
		return new SinaWBProcesser(ctx);
	}

}
