/*
 * Performs one HTTP exchange per connectOnce call, and syncConnect repeats it in a retry loop.
 * Failures come back as an ApiResult with a negative code rather than as an exception. The
 * property's header map works both ways: request headers are read from it and reply headers are
 * written back into it. cancel may run on another thread: it sets the volatile flag and
 * disconnects the connection held in mConn, so a blocked read fails and both the retry loop and
 * the read loop stop.
 */
package android.taobao.apirequest;

import android.taobao.util.TaoLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * Sends one request over HttpURLConnection (http or https) with the property's headers, body,
 * redirect rule and retries, and reads the whole reply.
 */
class ApiConnector {
	private static final String TAG = "ApiConnector";

	private final String mUrl;
	private final ApiProperty mProperty;
	private final AsyncDataListener mListener;
	private final int mConnectTimeout;
	private final int mReadTimeout;

	private volatile boolean mCancelled;
	private volatile HttpURLConnection mConn;

	ApiConnector(String url, ApiProperty property, AsyncDataListener listener, int connectTimeout,
			int readTimeout) {
		mUrl = url;
		// A null property means defaults: GET, redirects followed, no retries.
		mProperty = property != null ? property : new ApiProperty();
		mListener = listener;
		mConnectTimeout = connectTimeout;
		mReadTimeout = readTimeout;
	}

	/**
	 * A request that got no reply is sent again, up to the property's retry count; a reply with any
	 * status, a TLS failure or a cancel ends it.
	 */
	ApiResult syncConnect() {
		ApiResult result = connectOnce();
		// Example: retryTimes 2 allows at most three attempts in total.
		for (int i = 0; i < mProperty.retryTimes && result.resultCode == ApiResult.NETWORK_ERROR
				&& !mCancelled; i++) {
			TaoLog.Logd(TAG, "retry " + (i + 1) + ": " + mUrl);
			result = connectOnce();
		}
		return result;
	}

	boolean isCancelled() {
		return mCancelled;
	}

	void cancel() {
		mCancelled = true;
		HttpURLConnection conn = mConn;
		if (conn != null) {
			conn.disconnect();
		}
	}

	private ApiResult connectOnce() {
		HttpURLConnection conn = null;
		boolean connected = false;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			// Published so that cancel on another thread can disconnect this attempt; the finally
			// block clears it.
			mConn = conn;
			conn.setConnectTimeout(mConnectTimeout);
			conn.setReadTimeout(mReadTimeout);
			conn.setInstanceFollowRedirects(mProperty.followRedirects);
			conn.setUseCaches(false);
			Map<String, String> header = mProperty.connectionHeader;
			if (header != null) {
				for (Map.Entry<String, String> e : header.entrySet()) {
					if (e.getKey() != null && e.getValue() != null) {
						conn.setRequestProperty(e.getKey(), e.getValue());
					}
				}
			}
			byte[] body = null;
			// A body alone makes the request a POST; setPost(true) with no body sends a POST whose
			// body has length 0.
			if (mProperty.post || mProperty.postData != null) {
				body = mProperty.postData != null ? mProperty.postData : new byte[0];
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				// A fixed length streams the body without buffering it and sets Content-Length.
				conn.setFixedLengthStreamingMode(body.length);
			}
			conn.connect();
			// Marks that the connect phase passed, so a later timeout is reported as the read
			// timeout, not the connect timeout.
			connected = true;
			if (body != null) {
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			if (header != null) {
				for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
					if (e.getKey() != null) {
						// Several values of one header are joined with commas, so two Set-Cookie
						// values a and b become "a,b"; the status line's null key is skipped.
						header.put(e.getKey().toLowerCase(Locale.US), join(e.getValue()));
					}
				}
				header.put("response-code", String.valueOf(code));
			}
			// Statuses of 400 and up are read from the error stream, which may be null; read then
			// returns an empty body.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ApiResult result = new ApiResult(code);
			// getContentLength gives -1 when the length is unknown, and read passes that to the
			// listener as total.
			result.bytedata = read(in, conn.getContentLength());
			return result;
		} catch (SocketTimeoutException e) {
			ApiConnectorUtil.recordExceptionConn(conn);
			ApiResult result = failure(ApiResult.NETWORK_ERROR, e);
			result.timeoutTime = connected ? mReadTimeout : mConnectTimeout;
			return result;
		} catch (SSLHandshakeException e) {
			return failure(ApiResult.SSL_HANDSHAKE_ERROR, e);
		} catch (SSLException e) {
			return failure(ApiResult.SSL_ERROR, e);
		} catch (Exception e) {
			return failure(ApiResult.NETWORK_ERROR, e);
		} finally {
			// Disconnects on every path, success included, because by then the whole body is
			// already in memory.
			if (conn != null) {
				conn.disconnect();
			}
			mConn = null;
		}
	}

	private ApiResult failure(int code, Exception e) {
		TaoLog.Logw(TAG, mUrl + " : " + e);
		ApiResult result = new ApiResult(code);
		result.description = e.toString();
		return result;
	}

	/**
	 * Reports progress to the listener after each chunk; total is -1 when the length is unknown.
	 */
	private byte[] read(InputStream in, int total) throws IOException {
		// The content length presizes the buffer; an unknown or zero length starts at 1024 bytes.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(total > 0 ? total : 1024);
		if (in == null) {
			return bos.toByteArray();
		}
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				// Checked after each chunk, so a cancel stops a stream that keeps delivering;
				// connectOnce turns this IOException into NETWORK_ERROR.
				if (mCancelled) {
					throw new IOException("cancelled");
				}
				bos.write(buf, 0, n);
				if (mListener != null) {
					mListener.onProgress(mUrl, bos.size(), total);
				}
			}
		} finally {
			in.close();
		}
		return bos.toByteArray();
	}

	private static String join(List<String> values) {
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(v);
		}
		return sb.toString();
	}
}
