// The phone's web engine for the device stand-in: it notes each web view that is asked for a page, shown or not, so that the device loads the page (Device.webPages).
package stubs.device;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Robolectric's web view, plus the list of web views asked to load a page (a dialog's before it shows). */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
	static final Set<WebView> ASKED = Collections.newSetFromMap(new WeakHashMap<WebView, Boolean>());

	@RealObject
	private WebView real;

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> headers) {
		super.loadUrl(url, headers);
		ASKED.add(real);
	}
}
