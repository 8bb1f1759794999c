/*
 * Connector helper that supplies a fixed URL to the request layer and passes the response body
 * through unparsed, returning null for an empty body.
 */
package android.taobao.nativewebview;

import android.taobao.apirequest.ConnectorHelper;

public class WebViewHelper implements ConnectorHelper {
    
    private String url;
    
    public WebViewHelper(String url)
    {
        this.url = url;
    }
    @Override
    public String getApiUrl() {
        return url;
    }

	@Override
	public Object syncPaser(byte[] bodyContent) {
		if (bodyContent.length <= 0)
			return null;
        return bodyContent;
	}
}
