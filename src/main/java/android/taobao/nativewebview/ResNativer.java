package android.taobao.nativewebview;

import android.app.Application;
import android.taobao.util.TaoLog;

/**
 * HTML转换器
 *
 */
public class ResNativer {

	public String localize(String html, int fileFilterMode, Application app) {

		String[] resUrls = ResUtil.filtrate(html, fileFilterMode);
		CacheMgr.init(app);
		if (resUrls != null) {
			for (int i = 0; i < resUrls.length; i++) {
				String localUrl = CacheMgr.getLocRes(resUrls[i]);
				if (localUrl != null) {
					TaoLog.Logi("ResNativer", "localUrl:" + localUrl);
					// String.replace already replaces every occurrence, so this loop runs at most
					// once per URL.
					while (html.contains(resUrls[i])) {
						html = html.replace(resUrls[i], "file://" + localUrl);
					}
				}

			}

		}
		return html;

	}

}
