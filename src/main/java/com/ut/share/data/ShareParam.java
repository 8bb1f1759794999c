package com.ut.share.data;

import com.ut.share.SharePlatform;

/**
 * Key of a custom share parameter: a platform and a name. Two keys with the same platform and
 * name are equal, so a key built again finds the value stored under the first.
 */
public class ShareParam {

	private SharePlatform mPlatform;

	private String mKey;

	public ShareParam(SharePlatform platform, String key) {
		mPlatform = platform;
		mKey = key;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ShareParam)) {
			return false;
		}
		ShareParam other = (ShareParam) o;
		// A null platform or key is allowed and matches only another null.
		return mPlatform == other.mPlatform
				&& (mKey == null ? other.mKey == null : mKey.equals(other.mKey));
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal keys hash alike; two null fields give 0.
		return (mPlatform == null ? 0 : mPlatform.hashCode()) * 31
				+ (mKey == null ? 0 : mKey.hashCode());
	}
}
