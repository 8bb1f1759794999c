/*
 * Builds the ordered list of share targets shown to the user. It asks the package manager for
 * activities that accept an image send and turns recognized packages into ShareAppInfo entries
 * through resolveShareInfo. It adds Weixin, Pengyouquan and Wangxin entries when their APIs report
 * availability, then places all of these into fixed slots to set the display order, and appends
 * built-in SMS and Copy entries. Every entry passes through PlatformFilter and carries an executor
 * from ExecutorFactory.
 */
package com.ut.share.data;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.ut.share.SharePlatform;
import com.ut.share.executor.ExecutorFactory;
import com.ut.share.executor.ShareActionExecutor;
import com.ut.share.platform.WangxinApi;
import com.ut.share.platform.WeixinApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ShareAppFinder {

	/**
	 * 微信实例
	 */
	private WeixinApi weixinApi;

	/**
	 * 旺信实例
	 */
	private WangxinApi wangxinApi;

	private PlatformFilter platformFilter;

	private Activity mContext;

	/**
	 * A null app ID leaves the matching API null, which later keeps that platform out of the list.
	 */
	public ShareAppFinder(Activity context, String weixinAppID,
			String wangxinAppID, Set<SharePlatform> disablePlatform) {
		mContext = context;
		if (weixinAppID != null) {
			weixinApi = new WeixinApi(context, weixinAppID);
		}
		if (wangxinAppID != null) {
			wangxinApi = new WangxinApi(context, wangxinAppID);
		}
		platformFilter = new PlatformFilter(context, disablePlatform);
	}

	/**
	 * 获取可分享的应用程序列表
	 * 
	 * @return
	 */
	public ArrayList<ShareAppInfo> getShareAppList() {
		// 系统自带应用
		Intent intents = new Intent(Intent.ACTION_SEND, null);
		intents.setType("image/*");
		ArrayList<ShareAppInfo> shareApps = new ArrayList<ShareAppInfo>();
		final List<ResolveInfo> infoList = mContext.getPackageManager()
				.queryIntentActivities(intents, 0);

		// source is indexed like infoList; unrecognized or disabled packages leave null holes that
		// the sorting loop skips.
		ShareAppInfo[] source = new ShareAppInfo[infoList.size()];
		int i = 0;
		for (i = 0; i < infoList.size(); i++) {
			ShareAppInfo info = resolveShareInfo(
					infoList.get(i).activityInfo.packageName,
					infoList.get(i).activityInfo.name);
			if (info != null) {
				source[i] = info;
			}
		}
		/**
		 * 第一项，检测新浪微博， 第二项，检测微信 第三项，检测微信朋友圈 第四项，检测旺信 第五项，检测腾讯微博 第六项，检测QZone(空间)
		 * 第七项，检测短信 第八项，复制 其他类型 短信、复制
		 */
		ShareAppInfo[] sortoutPlatform = new ShareAppInfo[SharePlatform.values().length];

		// Weixin needs both a Weixin app ID at construction and isInstalled; slot 1 follows the
		// fixed order 0 SinaWeibo, 1 Weixin, 2 Pengyouquan, 3 Wangxin, 4 TencentWeibo, 5 QZone, 6
		// SMS, which needs SharePlatform to have at least seven constants.
		if (weixinApi != null && weixinApi.isInstalled()
				&& platformFilter.isPlatformEnabled(SharePlatform.Weixin)) {
			ShareAppInfo weixinInfo = new ShareAppInfo();
			weixinInfo.setSpt(SharePlatform.Weixin);
			weixinInfo.setName("微信");
			weixinInfo.setExecutor(ExecutorFactory.create(mContext,
					SharePlatform.Weixin, weixinApi, null));
			sortoutPlatform[1] = weixinInfo;
		}
		// Pengyouquan is gated on isTimelineSupported alone, without the isInstalled check used
		// for Weixin.
		if (weixinApi != null && weixinApi.isTimelineSupported()
				&& platformFilter
						.isPlatformEnabled(SharePlatform.WeixinPengyouquan)) {
			ShareAppInfo weixin_penyouInfo = new ShareAppInfo();
			weixin_penyouInfo.setSpt(SharePlatform.WeixinPengyouquan);
			weixin_penyouInfo.setName("朋友圈");
			weixin_penyouInfo.setExecutor(ExecutorFactory.create(mContext,
					SharePlatform.WeixinPengyouquan, weixinApi, null));
			sortoutPlatform[2] = weixin_penyouInfo;
		}

		if (wangxinApi != null && wangxinApi.isAvailable()
				&& platformFilter.isPlatformEnabled(SharePlatform.Wangxin)) {
			ShareAppInfo wangxinInfo = new ShareAppInfo();
			wangxinInfo.setSpt(SharePlatform.Wangxin);
			wangxinInfo.setName("旺信");
			wangxinInfo.setExecutor(ExecutorFactory.create(mContext,
					SharePlatform.Wangxin, null, wangxinApi));
			sortoutPlatform[3] = wangxinInfo;
		}

		// 生成其他类型
		ArrayList<ShareAppInfo> restList = new ArrayList<ShareAppInfo>();

		// When several activities resolve to the same platform, the later one overwrites the slot,
		// so at most one entry per platform survives.
		for (i = 0; i < source.length; i++) {
			if (source[i] != null) {

				if (source[i].getSpt() == SharePlatform.SinaWeibo) {
					sortoutPlatform[0] = source[i];
				} else if (source[i].getSpt() == SharePlatform.TencentWeibo) {
					sortoutPlatform[4] = source[i];
				} else if (source[i].getSpt() == SharePlatform.QZone) {
					sortoutPlatform[5] = source[i];
				} else if (source[i].getSpt() == SharePlatform.SMS) {
					sortoutPlatform[6] = source[i];
				}
			}
		}

		// Non-null slots are copied in index order, so empty slots leave no gaps in the returned
		// list.
		for (i = 0; i < sortoutPlatform.length; i++) {
			if (sortoutPlatform[i] != null) {
				restList.add(sortoutPlatform[i]);
			}
		}

		// The SMS entry is skipped on API levels 11 to 13 and otherwise follows the sorted
		// entries.
		if ((Build.VERSION.SDK_INT < 11
				|| Build.VERSION.SDK_INT >= 14)
				&& platformFilter.isPlatformEnabled(SharePlatform.SMS)) {
			ShareAppInfo smsInfo = new ShareAppInfo();
			smsInfo.setName("短信");
			smsInfo.setSpt(SharePlatform.SMS);
			smsInfo.setExecutor(ExecutorFactory.create(mContext,
					SharePlatform.SMS, null, null));
			restList.add(smsInfo);
		}

		// Copy is appended last whenever it is enabled, so the list can hold Copy even when no app
		// was found.
		if (platformFilter.isPlatformEnabled(SharePlatform.Copy)) {
			ShareAppInfo copyInfo = new ShareAppInfo();
			copyInfo.setName("复制");
			copyInfo.setSpt(SharePlatform.Copy);
			copyInfo.setExecutor(ExecutorFactory.create(mContext,
					SharePlatform.Copy, null, null));
			restList.add(copyInfo);
		}

		return restList;
	}

	/**
	 * Matches the package name case-insensitively against the SinaWeibo, QZone and TencentWeibo
	 * packages; any other package, a null name or a disabled platform yields null.
	 */
	private ShareAppInfo resolveShareInfo(String packageName, String actName) {
		ShareAppInfo shareInfo = null;
		if (packageName != null && actName != null) {
			String tempPackageName = packageName.toLowerCase();

			if (tempPackageName.equals("com.sina.weibo")
					&& platformFilter.isPlatformEnabled(SharePlatform.SinaWeibo)) {
				shareInfo = new ShareAppInfo();
				shareInfo.setSpt(SharePlatform.SinaWeibo);
				shareInfo.setName("新浪微博");
				shareInfo.setExecutor(ExecutorFactory.create(mContext,
						SharePlatform.SinaWeibo, null, null));
			} else if (tempPackageName.equals("com.qzone")
					&& platformFilter.isPlatformEnabled(SharePlatform.QZone)) {
				shareInfo = new ShareAppInfo();
				shareInfo.setSpt(SharePlatform.QZone);
				shareInfo.setName("QQ空间");
				shareInfo.setExecutor(ExecutorFactory.create(mContext,
						SharePlatform.QZone, null, null));
			} else if (tempPackageName.equals("com.tencent.wblog")
					&& platformFilter
							.isPlatformEnabled(SharePlatform.TencentWeibo)) {
				shareInfo = new ShareAppInfo();
				shareInfo.setSpt(SharePlatform.TencentWeibo);
				shareInfo.setName("腾讯微博");
				shareInfo.setExecutor(ExecutorFactory.create(mContext,
						SharePlatform.TencentWeibo, null, null));
			}

			// The executor is aimed at the exact package and activity that matched, with the
			// original casing; the cast requires ExecutorFactory to return a ShareActionExecutor
			// for these three platforms.
			if (shareInfo != null) {
				ShareActionExecutor.ShareTarget target = new ShareActionExecutor.ShareTarget();
				target.packageName = packageName;
				target.activityName = actName;
				((ShareActionExecutor) shareInfo.getExecutor())
						.setTarget(target);
			}
		}
		return shareInfo;
	}
}
