/*
 * Appends a ut_sk tracking parameter to share links, built from a fixed 1, the TBS utsid, the
 * platform and the page key, URL-encoded as UTF-8. addTrackingToText applies this to each http or
 * https URL matched in free text. Both methods swallow exceptions and return their input unchanged
 * when anything fails.
 */
package com.ut.share.utils;

import com.taobao.statistic.TBS;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareLinkTracker {
	private static final Pattern linkPattern = Pattern.compile("[.]*(http[s]{0,1}://[\\p{Alnum}|.]+[:\\d]?[\\p{Graph}]*)[.]*");

	/**
	 * 封装分享链接
	 * @param pageKey
	 * @param sharePlatform
	 * @param shareLink
	 * @return
	 */
	public static String addTrackingParam(String pageKey, String sharePlatform,
			String shareLink) {
		try {
			String utsid = TBS.Adv.getUtsid();
			StringBuilder retlink = new StringBuilder(shareLink);
			String prepend = "";
			int qtIdx = shareLink.indexOf('?');
			int sharpIdx = shareLink.indexOf('#');
			// The separator is "&" after an existing query, "?" when there is none, and empty when
			// the link already ends with "?".
			if (qtIdx >= 0 && !shareLink.endsWith("?")) {
				prepend = "&";
			}
			if (qtIdx < 0) {
				prepend = "?";
			}
			String sk = buildTrackingParam(prepend, pageKey,
					sharePlatform, utsid);
			
			// 参数需插在锚点之前
			if(sharpIdx >= 0 && qtIdx < sharpIdx) {
				retlink.insert(sharpIdx, sk);
			} else {
				retlink.append(sk);
			}
			shareLink = retlink.toString();
		} catch (Exception e) {
		}
		return shareLink;
	}

	private static String buildTrackingParam(String prepend, String pageKey,
			String sharePlatform, String utsid) throws Exception {
		StringBuilder sharelink = new StringBuilder(prepend);
		StringBuilder wlink = new StringBuilder();
		// The raw value is "1.<utsid>.<platform>.<pageKey>"; URLEncoder leaves the dots as they
		// are.
		wlink.append(1).append(".");
		wlink.append(utsid).append(".");
		wlink.append(sharePlatform).append(".").append(pageKey);
		sharelink.append("ut_sk").append('=')
				.append(URLEncoder.encode(wlink.toString(), "UTF-8"));
		return sharelink.toString();
	}

	public static String addTrackingToText(String pageKey,
			String sharePlatform, String shareText) {
		try {
			StringBuilder wtext = new StringBuilder();
			Matcher matcher = linkPattern.matcher(shareText);
			int stIdx = 0;
			while (matcher != null && matcher.find()) {
				// Text between matches is copied as-is, and each matched URL is replaced by its
				// tracked form.
				wtext.append(shareText.substring(stIdx, matcher.start()));
				String murl = matcher.group();
				wtext.append(addTrackingParam(pageKey, sharePlatform, murl));
				stIdx = matcher.end();
			}
			wtext.append(shareText.substring(stIdx));
			shareText = (wtext.toString());
		} catch (Exception e) {
		}
		return shareText;
	}
}
