package android.taobao.util;

/**
 * Thrown when a main-thread-only method is called from another thread.
 */
public class CalledFromWrongThreadException extends RuntimeException {
	/**
	 * A fixed id keeps serialized instances readable after recompiling.
	 */
	private static final long serialVersionUID = 1L;
}
