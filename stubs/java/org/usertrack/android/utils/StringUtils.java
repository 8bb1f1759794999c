// Stand-in for the statistics SDK's string helpers (org.usertrack.android), written from their callers.
package org.usertrack.android.utils;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
