package android.taobao.apirequest;

/**
 * The result of one request: the HTTP status (or a negative code when no reply arrived), the raw
 * body, and once parsed, the data object with the API's error code and text.
 */
public class ApiResult {

	/** No reply: a network or I/O failure; timeoutTime is set when the request timed out. */
	public static final int NETWORK_ERROR = -4;
	/** The TLS handshake failed (certificate not trusted). */
	public static final int SSL_HANDSHAKE_ERROR = -2006;
	/** Any other TLS failure. */
	public static final int SSL_ERROR = -2007;

	/**
	 * The HTTP status when a reply arrived, else one of the negative codes above.
	 */
	public int resultCode;
	public byte[] bytedata;
	public Object data;
	public String errCode;
	public String errDescription;
	/** What went wrong on the way, for results without a reply. */
	public String description;
	/** The timeout in milliseconds that ran out, else 0. */
	public int timeoutTime;
	/** Seconds the server lets the data be cached; 0 sets no limit. */
	public int expireTime;

	/**
	 * The error code starts as the result code in text, so it is never null.
	 */
	public ApiResult(int resultCode) {
		this.resultCode = resultCode;
		// For a 404, errCode starts as "404", so isApiSuccess is false until the API's code is
		// set.
		this.errCode = String.valueOf(resultCode);
	}

	/**
	 * True when an HTTP reply with a 2xx status arrived.
	 */
	public boolean isSuccess() {
		// Only 200 through 299. A 3xx reply, such as a redirect that was not followed, counts as a
		// failure.
		return resultCode >= 200 && resultCode < 300;
	}

	/**
	 * True when the API's ret code is SUCCESS.
	 */
	public boolean isApiSuccess() {
		return ApiResponse.SUCCESS.equals(errCode);
	}

	@Override
	public String toString() {
		return "ApiResult[" + resultCode + "," + errCode + "," + errDescription + "," + description + "]";
	}
}
