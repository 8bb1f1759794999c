// Stand-in for the share library's panel: the app's view lists the platforms and reports a tap to the listener.
package com.ut.share.view;

import com.ut.share.data.ShareAppInfo;

import java.util.List;

public interface ShareView {
	void setShareListener(ShareListener listener);

	/** Shows the panel with the title and one entry for each platform, in list order. */
	void makeView(String title, List<ShareAppInfo> list);
}
