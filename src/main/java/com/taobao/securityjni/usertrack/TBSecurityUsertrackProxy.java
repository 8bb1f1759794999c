package com.taobao.securityjni.usertrack;

import com.taobao.statistic.TBS;

/**
 * Hands the security module's reports to the statistics SDK as events under the given page.
 */
public class TBSecurityUsertrackProxy {
	/**
	 * Every report uses this one event id; page, arg1 and arg2 tell the reports apart.
	 */
	private static final int EVENT_ID = 19999;

	public static void UserTrackUpload(String pageName, String page, String arg1, String arg2) {
		TBS.Ext.commitEvent(pageName, EVENT_ID, page, arg1, arg2);
	}
}
