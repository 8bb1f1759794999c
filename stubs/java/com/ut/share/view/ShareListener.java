// Stand-in for the share library's panel callback: the platform the user picked.
package com.ut.share.view;

import com.ut.share.data.ShareAppInfo;

public interface ShareListener {
	void onShare(ShareAppInfo info);
}
