package android.taobao.apirequest;

/**
 * Names the URL of one request and turns the body of its reply into the caller's object.
 */
public interface ConnectorHelper {

	public String getApiUrl();

	/**
	 * ApiRequestMgr.syncConnect calls this only for replies with a 2xx status.
	 */
	public Object syncPaser(byte[] bytes);
}
