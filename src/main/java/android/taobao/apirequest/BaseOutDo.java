package android.taobao.apirequest;

/**
 * Base of the reply objects parsed from the MTOP envelope: the "ret" array and the reply's data,
 * filled through their setters.
 */
public abstract class BaseOutDo {

	private String[] ret;

	public String[] getRet() {
		return ret;
	}

	public void setRet(String[] ret) {
		this.ret = ret;
	}

	/**
	 * The reply's payload; each subclass returns its own data object.
	 */
	public abstract Object getData();
}
