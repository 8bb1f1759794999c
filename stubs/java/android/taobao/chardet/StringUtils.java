// Stand-in for the library's string helpers.
package android.taobao.chardet;

public class StringUtils {
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
