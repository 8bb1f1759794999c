package android.taobao.apirequest;

/**
 * Supplies the logged-in user's ecode for requests whose input object sets NEED_ECODE.
 */
public interface IEcodeProvider {

	/**
	 * SecurityManager signs an "ecode" parameter first; a missing one counts as empty.
	 */
	public String getEcode();
}
