package android.taobao.apirequest;

import java.util.Map;

/**
 * Options of one request: headers, POST body, retries, redirects, priority and caching.
 */
public class ApiProperty {

	/** Sends the request through the open-platform connector (see ApiProxy). */
	public boolean m_bTop;
	/** Queued requests with a higher priority start first. */
	public int m_priority;
	/** Seconds a cached result stays valid; 0 sets no limit. */
	public int expireTime;

	/**
	 * Null sends no extra headers and keeps no reply headers.
	 */
	Map<String, String> connectionHeader;
	/**
	 * Redirects are followed unless turned off.
	 */
	boolean followRedirects = true;
	boolean post;
	byte[] postData;
	/**
	 * 0 by default, so a request is sent once.
	 */
	int retryTimes;

	private String cacheKey;
	private int cachePolicy;
	private int cacheStoragePolicy;

	/**
	 * The entries are sent as request headers; once the reply arrives its headers are put into the
	 * same map under lower-case names, with the status under "response-code".
	 */
	public void setConnectionHeader(Map<String, String> header) {
		connectionHeader = header;
	}

	public void setFollowRedirects(boolean follow) {
		followRedirects = follow;
	}

	public void setPost(boolean isPost) {
		post = isPost;
	}

	/**
	 * A body makes the request a POST.
	 */
	public void setPostData(byte[] data) {
		postData = data;
	}

	public void setPriority(int priority) {
		m_priority = priority;
	}

	/**
	 * How many times a request that got no reply is sent again.
	 */
	public void setRetryTimes(int times) {
		retryTimes = times;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String key) {
		// asyncConnect looks in ApiCache under this key before sending. A null key skips the
		// lookup.
		cacheKey = key;
	}

	public int getCachePolicy() {
		return cachePolicy;
	}

	public void setCachePolicy(int policy) {
		cachePolicy = policy;
	}

	public int getCacheStoragePolicy() {
		return cacheStoragePolicy;
	}
}
