// Stand-in for the statistics SDK's logger, written from its callers; it logs through android.util.Log.
package com.taobao.statistic.core;

import android.util.Log;

/**
 * Level 1 is an error, higher levels are debug output. log() prints only after TBS.turnDebug();
 * print() always does. In the friendly form (the default) every line goes under one tag.
 */
public class Logger {
	private static boolean debug = false;
	private static boolean friendly = true;

	public static void setDebug(boolean on) {
		debug = on;
	}

	public static void setFriendly(boolean on) {
		friendly = on;
	}

	public static void log(int level, String tag, String msg) {
		if (debug) {
			print(level, tag, msg);
		}
	}

	public static void print(int level, String tag, String msg) {
		int priority = level <= 1 ? Log.ERROR : Log.DEBUG;
		if (friendly) {
			Log.println(priority, "Usertrack", tag + ": " + msg);
		} else {
			Log.println(priority, tag, msg);
		}
	}
}
