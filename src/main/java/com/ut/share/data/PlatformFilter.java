/*
 * Decides whether a share platform may be offered. A platform is enabled only when it is absent
 * from the disabled set copied at construction and is one of the SharePlatform constants, so null
 * is never enabled.
 */
package com.ut.share.data;

import android.app.Activity;

import com.ut.share.SharePlatform;

import java.util.HashSet;
import java.util.Set;

public class PlatformFilter {

	private Set<SharePlatform> mDisablePlatforms;

	private Activity mContext;

	public PlatformFilter(Activity context, Set<SharePlatform> disablePlatforms) {

		// The caller's set is copied, so later changes to it do not reach this filter; a null or
		// empty argument disables nothing.
		mDisablePlatforms = new HashSet<SharePlatform>();
		mContext = context;
		if (disablePlatforms != null && !disablePlatforms.isEmpty()) {
			mDisablePlatforms.addAll(disablePlatforms);
		}
	}

	/**
	 * 检测平台是否启用
	 * 
	 * @param platform
	 * @return
	 */
	public boolean isPlatformEnabled(SharePlatform platform) {
		if (!mDisablePlatforms.contains(platform)) {
			for (SharePlatform p : SharePlatform.values()) {
				if (p == platform) {
					return true;
				}
			}
		}
		return false;
	}

}
