package android.taobao.nativewebview;

import java.util.Map;

/**
 * Receives a downloaded page or resource with its headers (lower-case names, plus "url") and the
 * caller's token.
 */
public interface WebListener {

	/**
	 * The token lets one listener tell several requests apart.
	 */
	public void callback(byte[] data, Map<String, String> header, int token);
}
