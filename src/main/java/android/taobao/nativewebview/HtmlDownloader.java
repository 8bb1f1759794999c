/*
 * Downloads one page and, for an html page, holds back the listener's callback until every linked
 * resource that needs fetching has been downloaded. run fetches and decodes the page, puts the
 * status, html and charset into requestHeader, resolves relative resource urls, and queues in
 * resList those that are uncached, expired or not to be taken from the cache. Each queued url is
 * handed to ResDownloaderMgr with this object as its listener; callback removes finished urls, and
 * the page is delivered once the list empties. The lock on this guards listener, so
 * setListener(null) stops any later delivery.
 */
package android.taobao.nativewebview;

import android.app.Application;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResult;
import android.taobao.util.TaoLog;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.utils.URIUtils;

public class HtmlDownloader implements Runnable, WebListener {

	private Application context;
	private WebListener listener;
	private boolean enableCache;
	private String url;
	private byte[] data;
	private WebViewHelper helper;
	private Map<String, String> requestHeader;
	/**
	 * Passed back unchanged to the listener so that it can tell its requests apart.
	 */
	private int token;

	/**
	 * Resource urls still awaiting download; callback removes entries by the "url" value in the
	 * header it receives.
	 */
	private ArrayList<String> resList;
	private int mFilterMode = 0;

	public HtmlDownloader(Application context, String ua, WebListener listener,
			Map<String, String> header, String url, int token, boolean enableCache) {
		this.context = context;
		this.enableCache=enableCache;
		this.token = token;
		this.listener = listener;
		if (header != null) {
			this.requestHeader = new HashMap<String, String>(header);
		} else {
			this.requestHeader = new HashMap<String, String>();
		}
		this.helper = new WebViewHelper(url);
		this.url = url;
		resList = new ArrayList<String>();
	
	}
	/**
	 * Bits are only ever added: calling with 1 and then 2 leaves the mode at 3. The mode is passed
	 * to ResUtil.filtrate.
	 */
	public void addFilterMode(int mode){
		
		mFilterMode = mFilterMode|mode;
	}
	public void run() {
		ApiProperty prop = new ApiProperty();
		prop.setFollowRedirects(false);
		prop.setConnectionHeader(requestHeader);
		ApiResult result = ApiRequestMgr.getInstance().syncConnect(
				helper.getApiUrl(), prop);
		// The request status is stored under "con_res", so the listener gets it along with the
		// page.
		requestHeader.put("con_res", ((Integer) result.resultCode).toString());
		if (!result.isSuccess()) {
			// On failure the helper still runs on an empty body, so data always comes from
			// syncPaser.
			data = (byte[]) helper.syncPaser(new byte[0]);
		} else {
			data = (byte[]) helper.syncPaser(result.bytedata);
		}
		result.bytedata = null;

		synchronized (this) {
			if (listener != null) {
				requestHeader.put("url", url);
				String html=null;
				if (data != null) {
					String type = requestHeader.get("content-type");
					TaoLog.Logd("HtmlDownloader","http charset:"+type);
					type = ResUtil.parseCharset(type);
					if(type == null)
					{
						TaoLog.Logd("HtmlDownloader","default charset:"+type);
						// Used when ResUtil.parseCharset finds no charset in the "content-type"
						// value.
						type = "utf-8";
					}
					
					try {
						// An unsupported charset leaves html null, which sends the page down the
						// non-html branch below.
						html = new String(data, type);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					requestHeader.put("html_content", html);
					requestHeader.put("charset", type);
				}

				String type = requestHeader.get("content-type");
				TaoLog.Logd("HtmlDownloader","content-type:"+type);
				if (type != null
						&& (type.contains("text/html") && (html != null))) {
					String[] res = ResUtil.filtrate(html,mFilterMode);
					if (res == null) {
						listener.callback(data, requestHeader, token);
					} else {
						for (int i = 0; i < res.length; i++) {
							TaoLog.Logd("HtmlDownloader","res url:"+res[i]);
							// Relative resource urls are resolved against the page url and
							// replaced in the html text. Every occurrence that stands alone as a
							// whole path is replaced, not one inside a longer path or url.
							if (!res[i].startsWith("http")) {
								try {
									String absUrl = URIUtils
											.resolve(new URI(url), res[i])
											.toString();
									html = html.replaceAll("(?<![\\w./:-])" + Pattern.quote(res[i])
											+ "(?![\\w./-])", Matcher.quoteReplacement(absUrl));
									requestHeader.put("html_content", html);
									// The list entry now holds the absolute url, so the cache
									// lookup and the download both use it.
									res[i] = absUrl;
									TaoLog.Logd("HtmlDownloader","absolute res url:"+res[i]);
								} catch (URISyntaxException e) {
									e.printStackTrace();
								}
							}
							CacheMgr.WebResHeader resHeader = CacheMgr
									.getCacheInfo(res[i]);
							// A resource is queued when caching is off, nothing is cached, or the
							// entry has expired; for example, expireTime 1000 at time 2000 is
							// queued.
							if (!enableCache
									|| resHeader == null
									|| resHeader.expireTime < System
											.currentTimeMillis()) {
								resList.add(res[i]);
							}
						}
						int size = resList.size();
						// When nothing needs fetching, the page is delivered now and the download
						// loop below has no urls.
						if (size == 0) {
							listener.callback(data, requestHeader, token);
						}

						// The loop runs over a copy, so removals made by callback while downloads
						// finish do not disturb it.
						Object[] urls = resList.toArray();
						for (int i = 0; i < urls.length; i++) {
							TaoLog.Logd("HtmlDownloader","need download res url:"+(String)urls[i]);
							ResDownloaderMgr.downloadRes(context,(String) urls[i], this);
						}
					}
				} else {
					listener.callback(data, requestHeader, token);
					requestHeader = null;
				}
			}
		}
		
	}

	/**
	 * Synchronized on the same lock that run and callback use before calling the listener, so
	 * setting null stops any pending delivery.
	 */
	public synchronized void setListener(WebListener lis) {		
			listener = lis;		
	}

	public void cancel() {

	}

	public void clear() {
		if (requestHeader != null) {
			requestHeader.clear();
		}
	}

	/**
	 * Called once for each finished resource; the resource's own data is ignored. When the last
	 * pending url is removed, the page data and header saved by run go to the listener, and
	 * requestHeader is then released.
	 */
	public void callback(byte[] data, Map<String, String> header, int token) {
		synchronized (resList) {
			String url = header.get("url");
			resList.remove(url);
			TaoLog.Logd("HtmlDownloader","resList size:"+resList.size());
			if (resList.size() == 0) {
				synchronized (this) {
					if (listener != null) {
						listener.callback(this.data, requestHeader,
								this.token);
						requestHeader = null;
					}
				}
			}
		}
	}

}
