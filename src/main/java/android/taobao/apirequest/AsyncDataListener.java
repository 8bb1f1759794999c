package android.taobao.apirequest;

/**
 * Receives the progress and the result of one asynchronous request, on the request's worker
 * thread.
 */
public interface AsyncDataListener {

	/**
	 * desc is the request URL; total is -1 when the reply gives no length.
	 */
	public void onProgress(String desc, int size, int total);

	public void onDataArrive(ApiResult result);
}
