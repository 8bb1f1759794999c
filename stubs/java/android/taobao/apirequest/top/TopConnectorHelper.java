// Stand-in for the open-platform (TOP) connector helper that ApiProxy uses for properties with m_bTop; it builds and parses requests as MTOPConnectorHelper does.
package android.taobao.apirequest.top;

import android.taobao.apirequest.MTOPConnectorHelper;

public class TopConnectorHelper extends MTOPConnectorHelper {

	public TopConnectorHelper(Class<?> outputDOClass, String url) {
		super(outputDOClass, url);
	}
}
