// Stand-in for the library's statistics event ids.
package android.taobao.common;

public class SDKConstants {
	public static final int ID_PAGE_NATIVE_WEBVIEW = 20101;
	public static final int ID_PAGE_NW_SSLERROR = 20102;
	public static final int ID_PAGE_SIGN_STAT = 20103;
}
