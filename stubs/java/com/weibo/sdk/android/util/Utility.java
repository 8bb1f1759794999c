// Stand-in for the Weibo SDK's helpers.
package com.weibo.sdk.android.util;

import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Utility {

	/** The parameters of the URL's query and fragment, decoded. */
	public static Bundle parseUrl(String url) {
		Uri uri = Uri.parse(url);
		Bundle values = new Bundle();
		decodeInto(values, uri.getEncodedQuery());
		decodeInto(values, uri.getEncodedFragment());
		return values;
	}

	private static void decodeInto(Bundle values, String params) {
		if (params == null) {
			return;
		}
		for (String param : params.split("&")) {
			int eq = param.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			try {
				values.putString(URLDecoder.decode(param.substring(0, eq), "UTF-8"),
						URLDecoder.decode(param.substring(eq + 1), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
