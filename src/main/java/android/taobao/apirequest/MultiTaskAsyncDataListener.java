package android.taobao.apirequest;

/**
 * An AsyncDataListener that also receives the context object given to ApiProxy.
 */
public interface MultiTaskAsyncDataListener {

	/**
	 * Same meanings as AsyncDataListener; total is -1 when the length is unknown.
	 */
	public void onProgress(Object apicontext, String desc, int size, int total);

	public void onDataArrive(Object apicontext, ApiResult result);
}
