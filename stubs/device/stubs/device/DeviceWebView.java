// The phone's web engine for the device stand-in: a page loads from where its host points (the stand-in server) and the web view's client hears that it finished or failed.
package stubs.device;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Robolectric's web view, plus loading: the page is fetched on a thread of its own; then, on the main
 * looper, the client gets onPageStarted and onPageFinished, or onReceivedError when the page cannot be
 * had. Nothing is rendered and no script runs: the device's "js" step calls the app's bridges as the
 * page's script would.
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {

	@RealObject
	private WebView real;
	private final Handler main = new Handler(Looper.getMainLooper());

	@Implementation
	@Override
	protected void loadUrl(final String url, Map<String, String> headers) {
		super.loadUrl(url, headers);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
					c.setConnectTimeout(5000);
					c.setReadTimeout(10000);
					if (c.getResponseCode() >= 400) {
						error = "HTTP " + c.getResponseCode();
					}
					c.disconnect();
				} catch (Exception e) {
					error = String.valueOf(e);
				}
				final String failure = error;
				main.post(new Runnable() {
					@Override
					public void run() {
						WebViewClient client = getWebViewClient();
						if (client == null) {
							return;
						}
						if (failure == null) {
							client.onPageStarted(real, url, null);
							client.onPageFinished(real, url);
						} else {
							client.onReceivedError(real, WebViewClient.ERROR_CONNECT, failure, url);
						}
					}
				});
			}
		}, "device-web").start();
	}
}
