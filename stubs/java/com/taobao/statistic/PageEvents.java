// Stand-in for the statistics SDK's page event constants, written from their callers.
package com.taobao.statistic;

/** The page kind that page commits take, and the event ids this stand-in records. */
public final class PageEvents {
	public static final int PAGE_DEFAULT = 0;

	public static final int PAGE_START = 2001;
	public static final int PAGE_END = 2002;
	public static final int PAGE_BREAK = 2003;
	public static final int BUTTON_CLICKED = 2101;
	public static final int USER_REGISTER = 1006;
	public static final int NETWORK_CHANGED = 1011;

	private PageEvents() {
	}
}
