// Stand-in for the library's device id manager interface.
package android.taobao.common.i;

import android.content.Context;

import java.util.concurrent.Future;

public interface IDeviceIDManager {
	Future<String> getDeviceID(Context context, String appKey);

	void clear(Context context, String appKey);
}
