package android.taobao.apirequest;

/**
 * Turns a parsed list reply into the page object that MTOPListConnectorHelper returns.
 */
public interface IDataRestructor {

	/**
	 * Receives the parsed reply and returns what the caller gets in its place.
	 */
	public Object restruct(Object outDO);
}
