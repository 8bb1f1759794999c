package android.taobao.apirequest;

/**
 * Base of the reply objects parsed from the MTOP envelope: the "ret" array and the reply's data.
 */
public abstract class BaseOutDo {

	private String[] ret;

	public String[] getRet() {
		return ret;
	}

	public abstract Object getData();
}
