// Stand-in for the image pool library's load listener (com.taobao.tao.imagepool).
package com.taobao.tao.imagepool;

/**
 * Called by the pool's worker threads, not the main thread, for each image a group scheduled.
 */
public interface ImageListener {
	/**
	 * @param res
	 *            0 when the image is in the pool's memory cache; -1 when the transfer failed and
	 *            may succeed later; -2 when the url gives no image (bad url, an HTTP error status,
	 *            or data that does not decode), so a retry would not help
	 */
	void feedImage(int res, String URI, int index);

	/** Bytes read so far; only sent when the server gives the length, so totalBytes is > 0. */
	void onProgress(String desc, int bytesRead, int totalBytes, String URI, int index);
}
