/*
 * A Handler subclass that adds nothing of its own: each constructor passes its arguments unchanged
 * to the matching Handler constructor.
 */
package android.taobao.util;

import android.os.Handler;
import android.os.Looper;

public class SafeHandler extends Handler {
	public SafeHandler() {
		super();
	}

	public SafeHandler(Handler.Callback callback) {
		super(callback);
	}

	public SafeHandler(Looper looper, Handler.Callback callback) {
		super(looper, callback);
	}
}
