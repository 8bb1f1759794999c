package android.taobao.apirequest;

import android.taobao.util.StringHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds a request's query parameters, sorted by key, and turns them into a URL.
 */
public class ApiRequest {

	/**
	 * A TreeMap keeps keys sorted, so the sign and the URL list parameters in the same order,
	 * whatever order they were added in.
	 */
	protected TreeMap<String, String> params = new TreeMap<String, String>();

	/**
	 * A null key or value is dropped.
	 */
	public void addParams(String key, String value) {
		if (key != null && value != null) {
			params.put(key, value);
		}
	}

	/**
	 * MD5 (hex, over GBK bytes) of the base URL followed by every parameter's key and value in key
	 * order.
	 */
	public String getSign(String baseUrl) {
		// A base "u" with b=2 and a=1 signs the text "ua1b2", with no separators.
		StringBuilder sb = new StringBuilder(baseUrl == null ? "" : baseUrl);
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(e.getKey()).append(e.getValue());
		}
		return StringHelper.signgbk(sb.toString());
	}

	/**
	 * The base URL with the URL-encoded parameters as its query; a base that already has a '?'
	 * keeps it.
	 */
	public String generalRequestUrl(String baseUrl) {
		StringBuilder sb = new StringBuilder(baseUrl);
		// "u" becomes "u?k=v", and "u?x=1" becomes "u?x=1&k=v". "u?" and "u?x=1&" get no extra
		// separator.
		if (baseUrl.indexOf('?') < 0) {
			sb.append('?');
		} else if (!baseUrl.endsWith("?") && !baseUrl.endsWith("&")) {
			sb.append('&');
		}
		boolean first = true;
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (!first) {
					sb.append('&');
				}
				first = false;
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java runtime supports UTF-8, so this is not reached.
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
}
