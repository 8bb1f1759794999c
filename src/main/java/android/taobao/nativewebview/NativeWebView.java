/*
 * Pre-downloads a page's bytes through HtmlDownloader, rewrites them and hands the result to the
 * platform WebView with loadDataWithBaseURL, with pagestart=true added to the base URL. Each load,
 * stop or history move increments token, so callbacks from an older download are dropped in
 * callback and again in handleMessage. callback may run off the main thread, so it only sorts the
 * response and posts a message to a main-looper handler; handleMessage then renders the page or
 * reports an error. InnerWebViewClient is the client the platform actually holds, and it forwards
 * events to the caller's client. After destroy, isAlive is false and the load and navigation
 * methods do nothing.
 */
package android.taobao.nativewebview;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taobao.common.SDKConstants;
import android.taobao.threadpool2.SingleTask;
import android.taobao.util.Base64;
import android.taobao.util.SafeHandler;
import android.taobao.util.TaoLog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taobao.statistic.TBS;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 先自行下载HTML并本地化资源，再交给系统WebView加载的WebView。
 */
public class NativeWebView extends WebView implements WebListener, Handler.Callback {

	/**
	 * Keys of the header map passed to callback and handleMessage; callback writes BASE64DATA for
	 * image responses, and handleMessage reads it back together with "url" and "html_content".
	 */
	static final public String URL = "url";
	static final public String CHARSET = "charset";
	static final public String MIMETYPE = "mimetype";
	static final public String BASE64DATA = "base64_data";
	static final public String HTML_CONTENT = "html_content";
	static final public String CONNECT_RESULT = "con_res";

	/**
	 * Used as Message.what values; UNSUPPORTED_MIMETYPE is also the errorCode passed to
	 * client.onReceivedError.
	 */
	static final public int HTTPS_CERT_EXPIRED = -602;
	static final public int HTTPS_CERT_INVILD = -601;
	static final public int UNSUPPORTED_CHARSET = -401;
	static final public int UNSUPPORTED_MIMETYPE = -400;
	static final public int DOWNLOAD_RES_FAILED = -500;

	static final public int LOAD_BEGIN = 1011;
	static final public int LOAD_FINSH = 1012;
	static final public int LOAD_ERROR = 1013;
	static final public int URL_HITTED = 1014;
	static final public int PAGE_FINSH = 1015;
	/**
	 * Message.what posted by htmlFinsh when the page's DOMContentLoaded hook fires.
	 */
	static final public int DOMREADY = 1016;

	static final public int RES2LOCAL = 0x00;

	/**
	 * Message.what for a response that passed the MIME check; 200 does not collide with the
	 * negative error codes or the 101x constants.
	 */
	final private int HTML_FINSH = 200;

	/**
	 * Used as both the SharedPreferences file name and the key inside it that holds a
	 * semicolon-separated MIME list.
	 */
	static final public String WEBVIEW_MIMETYPE = "webview_mimetype";

	/**
	 * The caller's client; the platform never sees it, and only innerWebClient forwards to it.
	 * destroy sets it to null.
	 */
	private WebViewClient client;
	/**
	 * Application context that destroy writes back into mContext after loads have replaced it with
	 * the root view's context.
	 */
	private Application context;
	/**
	 * Bound to the main looper, so handleMessage runs on the UI thread even when callback is
	 * called from another thread.
	 */
	private Handler handler;

	/**
	 * Copy of the headers of the current pre-download plus any Cookie; reload(boolean) reuses it
	 * when a load is still in progress.
	 */
	private Map<String, String> requestHeaders = null;
	private ResNativer resNativer;

	/**
	 * Generation counter: a download carries the value current when it started, and its results
	 * are ignored once the value has moved on.
	 */
	private int token;
	private boolean isAlive;

	private HtmlDownloader htmlDownloader;

	/**
	 * Address of the current load without the pagestart marker; getCurrentUrl returns it while
	 * isLoading is true.
	 */
	private String url;
	/**
	 * True when loadUrl was called with the same address as the previous load;
	 * doUpdateVisitedHistory passes it in place of the platform's flag.
	 */
	private boolean isReload;
	/**
	 * isLoading runs from loadUrl until an HTML_FINSH or UNSUPPORTED_MIMETYPE message.
	 * isContextInit makes the reflective context swap run at most once. refreshSelf is set by
	 * onPageStarted and read by onPageFinished.
	 */
	private boolean isLoading, isContextInit=false, refreshSelf=false;
	/**
	 * When true, HTML with no CSS or JS resources gets the DOMContentLoaded hook injected before
	 * loading.
	 */
	private boolean needDomReady;

	private InnerWebViewClient innerWebClient;

	private NativeWebviewSSLErrorListener sslErrorListener;

	/**
	 * Static and shared by every instance; when true, handleMessage also stores the response's
	 * set-cookie for the page URL.
	 */
	private static boolean enableCookie = false;

	/**
	 * Checked in order against the lower-cased content-type by substring, and the first match
	 * wins; init may replace the list with one read from SharedPreferences.
	 */
	private static String[] SUPPORTED_MIMETYPE = { "text/plain", "text/html",
			"application/xhtml+xml", "application/xml", "image/gif",
			"image/jpeg", "image/png" };
	/**
	 * Null until a non-empty list has been read; because init resets it to null on an empty value,
	 * each new instance reads the preferences again until one exists.
	 */
	private static String[] SUPPORTED_MIMETYPE_CONFIG = null;

	public void setSslErrorListener(
			NativeWebviewSSLErrorListener sslErrorListener) {
		this.sslErrorListener = sslErrorListener;
	}

	public NativeWebView(Context context) {
		super(context);
		// Keeps the application context; the first load swaps the root view's context into
		// mContext, and destroy puts this one back.
		this.context = (Application) context.getApplicationContext();
		init();
	}

	public NativeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = (Application) context.getApplicationContext();
		init();
	}

	public NativeWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = (Application) context.getApplicationContext();
		init();
	}

	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // Takes focus before dispatching, so a touch also gives the view input focus; an exception
        // from super is printed and the method returns false.
        boolean ret = false;
        try {
            if (!isFocused()) {
                requestFocus();
            }
            ret = super.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

	// 反射修改掉Context
	public void loadData(String data, String mimeType, String encoding) {		
		// Does nothing after destroy. On the first load of any kind, mContext of View and, on API
		// 16+, of the object held in WebView.mProvider is set to the root view's context;
		// isContextInit is set before the try, so a failure is not retried.
		if (isAlive) {
		    if (!isContextInit) {
		        isContextInit = true;
		        try {
	                Field field =  View.class.getDeclaredField("mContext");
	                field.set(this, this.getRootView().getContext());
	                TaoLog.Logd("NativeWebView", "set Context");
	                
	                if (Build.VERSION.SDK_INT >= 16) {
	                    field =  WebView.class.getDeclaredField("mProvider");
	                    field.setAccessible(true);
	                    Object webViewClassic = field.get(this);
	                    field = webViewClassic.getClass().getDeclaredField("mContext");
	                    field.setAccessible(true);
	                    field.set(webViewClassic, this.getRootView().getContext());
	                }
	                
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
		    }
		    super.loadData(data, mimeType, encoding);
		}
	}

	/**
	 * Uses the same one-time context swap as loadData before passing the arguments unchanged to
	 * the platform.
	 */
	public void loadDataWithBaseURL(String baseUrl, String data,
									String mimeType, String encoding, String failUrl) {
		if (isAlive) {
		    if (!isContextInit) {
		        isContextInit = true;
		        try {
		            Field field =  View.class.getDeclaredField("mContext");
		            field.set(this, this.getRootView().getContext());
		            TaoLog.Logd("NativeWebView", "set Context");
		            
		            if (Build.VERSION.SDK_INT >= 16) {
		                field =  WebView.class.getDeclaredField("mProvider");
		                field.setAccessible(true);
		                Object webViewClassic = field.get(this);
		                field = webViewClassic.getClass().getDeclaredField("mContext");
		                field.setAccessible(true);
		                field.set(webViewClassic, this.getRootView().getContext());
		            }
		            
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		    }
		    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
		}
	}

	public static void setCookieEnable(Context context, boolean enable) {
		// createInstance comes first because CookieSyncManager.getInstance throws unless an
		// instance has been created.
		CookieSyncManager.createInstance(context.getApplicationContext());
		CookieManager cookieManager = CookieManager.getInstance();
		if (cookieManager != null) {
			if (enable) {
				cookieManager.setAcceptCookie(true);
			} else {
				cookieManager.setAcceptCookie(false);
			}

			// The static flag changes only when a CookieManager exists, and it applies to every
			// NativeWebView.
			enableCookie = enable;
		}
	}
	
	public static void clearCookie(Context context) {
	    CookieSyncManager.createInstance(context.getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {
            cookieManager.removeAllCookie();
        }
        // sync flushes the removal to storage; createInstance above makes this getInstance call
        // valid.
        CookieSyncManager.getInstance().sync();
	}
	
	public boolean isAlive() {
		return isAlive;
	}

	public String getCurrentUrl() {
		String url = super.getUrl();
		if (!this.isLoading && url != null) {
			int pos = url.indexOf("&pagestart=true");
			if (pos == -1) {
				return super.getUrl();
			} else {
				return url.substring(0, pos);
			}
		} else {
			return this.url;
		}
	}

	@Override
	public String getUrl() {
		return getCurrentUrl();
	}

	private void init() {
		token = 0;
		isAlive = true;
		needDomReady = true;

		// SafeHandler routes messages to this view's handleMessage on the main looper.
		handler = new SafeHandler(Looper.getMainLooper(), this);

		resNativer = new ResNativer();

		// Below 17 a page could reach every public method, so the bridge is only added where just
		// the annotated ones are.
		if (Build.VERSION.SDK_INT >= 17) {
			this.addJavascriptInterface(this, "GoBackAction");
		}

		innerWebClient = new InnerWebViewClient();
		// Calls super because this class's setWebViewClient only stores the caller's client;
		// innerWebClient stays installed for the view's whole life.
		super.setWebViewClient(innerWebClient);

		setVerticalScrollBarEnabled(false);

		requestFocus();

		// 初始化下载支持的mimetype
		if (SUPPORTED_MIMETYPE_CONFIG == null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(
					WEBVIEW_MIMETYPE, Context.MODE_PRIVATE);
			String minetype = sharedPreferences.getString(WEBVIEW_MIMETYPE, "");

			TaoLog.Logd("NativeWebView", "support minitype:" + minetype);

			SUPPORTED_MIMETYPE_CONFIG = minetype.split(";");
			if (SUPPORTED_MIMETYPE_CONFIG != null
					&& SUPPORTED_MIMETYPE_CONFIG.length > 0
					&& SUPPORTED_MIMETYPE_CONFIG[0].length() > 0) {
				SUPPORTED_MIMETYPE = SUPPORTED_MIMETYPE_CONFIG;
			} else {
				SUPPORTED_MIMETYPE_CONFIG = null;
			}
		}

		WebSettings setting = getSettings();
		setting.setAllowFileAccess(true);

		setting.setJavaScriptEnabled(true);
		setting.setSavePassword(false);

		// Each setting is applied by reflection; if the method is missing or fails, the trace is
		// printed and init goes on.
		try {
			Method m = WebSettings.class.getDeclaredMethod(
					"setDatabaseEnabled", boolean.class);
			m.invoke(setting, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			Method m = WebSettings.class.getDeclaredMethod(
					"setDomStorageEnabled", boolean.class);
			m.invoke(setting, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			Method m = WebSettings.class.getDeclaredMethod(
					"setGeolocationEnabled", boolean.class);
			m.invoke(setting, true);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return false, canGoBack()=false;
	 * */
	public boolean back() {
		// Returns true only when the view is alive and history has an earlier entry; goBack below
		// then does the navigation.
		boolean result = false;
		if (isAlive && canGoBack()) {
			goBack();
			result = true;
		}
		return result;
	}

	public void loadUrl(String url) {
		// Adds an Accept-Language header on API 8+ and always allows the cache; the private
		// loadUrl does the rest.
		if (isAlive) {
			if (Build.VERSION.SDK_INT >= 8) {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept-Language", "zh-cn, en-US");
				this.loadUrl(url, headers, true);
			} else {
				this.loadUrl(url, null, true);
			}
		}
	}

	public void reload(boolean enableCache) {
	    if (isAlive) {
            String tempUrl = super.getUrl();
            if (this.isLoading || tempUrl == null) {
                this.loadUrl(url, requestHeaders, enableCache);

                TaoLog.Logd("NativeWebView", "reload & loading: " + url);
            } else {
                int pos = tempUrl.indexOf("&pagestart=true");
                if (pos == -1) {

                    super.reload();

                    TaoLog.Logd("NativeWebView", "reload & post： "
                            + tempUrl);

                } else {
                    TaoLog.Logd("NativeWebView", "reload & get: "
                            + tempUrl.substring(0, pos));

                    this.loadUrl(tempUrl.substring(0, pos), null, enableCache);
                }
            }
        }
	}
	
	@Override
	public void reload() {
		// The platform's plain reload goes through the pre-download path with the cache disabled.
		reload(false);
	}

	public void goBack() {
		if (isAlive) {
			// Increments token and detaches the downloader first, so a download that is still
			// running cannot render over the navigation.
			token++;
			if (htmlDownloader != null) {
				htmlDownloader.cancel();
				htmlDownloader.clear();
				htmlDownloader.setListener(null);
			}
			// During a pre-download the history has no entry for it yet, so this call does not
			// navigate. It ends the pending load through onPageFinished and takes this.url from
			// the last platform URL.
			if (isLoading) {
				innerWebClient.onPageFinished(NativeWebView.this, getUrl());
				String tempUrl = super.getUrl();
				if (tempUrl != null) {
					int pos = tempUrl.indexOf("&pagestart=true");
					if (pos != -1) {
						this.url = tempUrl.substring(0, pos);
					}

					TaoLog.Logd("NativeWebView", "goBack isloading: "
							+ tempUrl);
				}
			} else {
				if (canGoBack()) {
					// Takes the previous history entry and strips its marker into this.url, so
					// getCurrentUrl and onPageFinished's comparison match that page; super.goBack
					// runs only when the entry has a URL.
					WebBackForwardList bfl = copyBackForwardList();
					WebHistoryItem item = bfl
							.getItemAtIndex(bfl.getCurrentIndex() - 1);
					String tempUrl = item.getUrl();
					if (tempUrl != null) {
						int pos = tempUrl.indexOf("&pagestart=true");
						if (pos != -1) {
							this.url = tempUrl.substring(0, pos);
						}

						TaoLog.Logd("NativeWebView", "goBack: "
								+ tempUrl);

						super.goBack();
					}
				}
			}
		}
	}

	public void goBackOrForward(int steps) {
		if (isAlive) {
			// Steps of 0 leave token unchanged, but any running download is still cancelled.
			if (steps != 0) {
				token++;
			}
			if (htmlDownloader != null) {
				htmlDownloader.cancel();
				htmlDownloader.clear();
				htmlDownloader.setListener(null);
			}

			// The pending download counts as one step back. For example, steps -2 while loading
			// becomes -1. Steps of 0 or more return after cancelling, and -1 ends the load through
			// onPageFinished before moving back one entry.
			if (isLoading) {
				if (steps < -1) {
					steps++;
				} else if (steps >= 0) {
					return;
				} else {
					innerWebClient.onPageFinished(NativeWebView.this, super.getUrl());
				}
			}
			if (canGoBackOrForward(steps)) {
				WebBackForwardList bfl = copyBackForwardList();
				WebHistoryItem item = bfl.getItemAtIndex(bfl.getCurrentIndex()
						+ steps);

				String tempUrl = item.getUrl();
				if (tempUrl != null) {
					int pos = tempUrl.indexOf("&pagestart=true");
					if (pos != -1) {
						this.url = tempUrl.substring(0, pos);
					}

					TaoLog.Logd("NativeWebView", "goBackOrForward: "
							+ tempUrl);
				}

				super.goBackOrForward(steps);
			}
		}
	}

	public void stopLoading() {
		if (isAlive) {
			// Invalidates pending download results through token before stopping the platform
			// load.
			token++;
			if (htmlDownloader != null) {
				htmlDownloader.cancel();
				htmlDownloader.clear();
				htmlDownloader.setListener(null);
			}
			super.stopLoading();
		}
	}

	/**
	 * data: 和 javascript: 地址直接交给系统WebView，其余地址先预下载
	 * */
	private void loadUrl(String url, Map<String, String> header, boolean enableCache) {
		if (isAlive) {
		    if (!isContextInit) {
		        isContextInit = true;
		        try {
		            Field field =  View.class.getDeclaredField("mContext");
		            field.set(this, this.getRootView().getContext());
		            TaoLog.Logd("NativeWebView", "set Context");
		            
		            if (Build.VERSION.SDK_INT >= 16) {
		                field =  WebView.class.getDeclaredField("mProvider");
	                    field.setAccessible(true);
	                    Object webViewClassic = field.get(this);
	                    field = webViewClassic.getClass().getDeclaredField("mContext");
	                    field.setAccessible(true);
	                    field.set(webViewClassic, this.getRootView().getContext());
		            }
		            
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		    }
			
			// Compared before this.url is overwritten below.
			isReload = (url != null && url.equals(this.url));
			// Addresses starting with "data" or "javascript" in any case go straight to the
			// platform and leave token, this.url and isLoading unchanged.
			if (url != null && (url.toLowerCase().startsWith("data") || url.toLowerCase().startsWith("javascript"))) {
				super.loadUrl(url);
			} else {
				if (htmlDownloader != null) {
					htmlDownloader.cancel();
					htmlDownloader.clear();
					htmlDownloader.setListener(null);
				}

				// Incremented before the downloader is built, so the new download carries the new
				// value and any older one is ignored.
				token++;
				this.url = url;
				isLoading = true;

				requestHeaders = null;
				if (header != null) {
					requestHeaders = new HashMap<String, String>(header);
				} else {
					requestHeaders = new HashMap<String, String>();
				}
				//Cookie 需要自己添加
				String cookie = CookieManager.getInstance().getCookie(url);
				// With no cookie, the load still goes ahead without a Cookie header, and a
				// statistics event records the URL.
				if(!TextUtils.isEmpty(cookie)) {
					TaoLog.Logd("NativeWebView", "get cookie:" + cookie);
					requestHeaders.put("Cookie", cookie);
				} else {
					String msg = "can not get the cookie from url:" + url;
					TaoLog.Loge("NativeWebView", msg);
					TBS.Ext.commitEvent("NativeWebView", SDKConstants.ID_PAGE_NATIVE_WEBVIEW, msg);
				}

				// The downloader receives the settings' user agent, this view as listener, the
				// header copy and the current token, and runs as a SingleTask.
				htmlDownloader = new HtmlDownloader(context, this.getSettings()
						.getUserAgentString(), NativeWebView.this,
						requestHeaders, url, token, enableCache);
				new SingleTask(htmlDownloader, 1).start();

				// The client learns of the start here with the raw URL; the platform's later
				// onPageStarted for the marked URL is not forwarded.
				if(client != null) {
					if(isAlive) {
						client.onPageStarted(NativeWebView.this, url, null);
					}
				}
				// Start time for the DOM-ready and download-time log lines.
				beginTime = System.currentTimeMillis();
			}
		}
	}

	private long beginTime = 0;

	/**
	 * Read when the next HTML_FINSH message is handled.
	 */
	public void enableDomReady(boolean enable) {
		needDomReady = enable;
	}

	/**
	 * Only stores the client; the platform keeps innerWebClient, which forwards to this one while
	 * isAlive is true.
	 */
	public void setWebViewClient(WebViewClient client) {
		this.client = client;
	}

	public void destroy() {
		if (isAlive) {
			
			// Puts the application context back into the fields that the first load changed.
			try {
                Field field =  View.class.getDeclaredField("mContext");
                field.set(this, context);

                if (Build.VERSION.SDK_INT >= 16) {
                    field =  WebView.class.getDeclaredField("mProvider");
                    field.setAccessible(true);
                    Object webViewClassic = field.get(this);
                    field = webViewClassic.getClass().getDeclaredField("mContext");
                    field.setAccessible(true);
                    field.set(webViewClassic, context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
			
			// The listener is removed before clear, so the downloader can no longer reach this
			// view.
			if (htmlDownloader != null) {
				htmlDownloader.setListener(null);
				htmlDownloader.clear();
				htmlDownloader = null;
			}

			client = null;
			setWebChromeClient(null);
			setWebViewClient(null);
			// Set before super.destroy; messages still queued are then dropped by the isAlive
			// checks in handleMessage.
			isAlive = false;

			// 反射调用freeMemory释放内存
			try {
				// getMethod finds only a public freeMemory; if the lookup or the call fails, the
				// trace is printed and destruction goes on.
				Method freeMemoryM = this.getClass().getMethod("freeMemory");
				freeMemoryM.invoke(this);

				TaoLog.Logd("NativeWebView", "freeMemory");

			} catch (Exception e) {
				e.printStackTrace();
			}

			super.destroy();
		}
	}

	private String addDomReady(String content) {
		// Injects nothing if the hook is already present. Otherwise the script goes just before
		// the first "</body>"; "<p>x</p></body>" becomes "<p>x</p><script …></script></body>".
		// Content without "</body>" is returned unchanged.
		int pos = content.indexOf("window.GoBackAction.htmlFinsh();\n");
		if (pos == -1) {
			pos = content.indexOf("</body>");
			if (pos != -1) {
				StringBuffer str = new StringBuffer();
				str.append(content.substring(0, pos));
				str.append("<script type=\"text/javascript\">document.addEventListener( \"DOMContentLoaded\", function() { window.GoBackAction.htmlFinsh(); }, false ); </script>");
				str.append(content.substring(pos));
				content = str.toString();
			}
		}
		return content;
	}

	/**
	 * 页面DOMContentLoaded时由JS回调
	 */
	@JavascriptInterface
	public void htmlFinsh() {
		// Called from the page's JavaScript; the message moves the work onto the main thread.
		handler.sendEmptyMessage(DOMREADY);

		TaoLog.Logi("NativeWebView", "dom ready time:"
				+ (System.currentTimeMillis() - beginTime));
	}

	public void callback(byte[] data, Map<String, String> header, int token) {
		// 多线程有可能走到这里
		if (token != this.token) {
			return;
		}

		Message msg = Message.obtain();
		msg.arg1 = token;
		// A connection result of -2006 is posted as HTTPS_CERT_INVILD and -2007 as
		// HTTPS_CERT_EXPIRED; neither goes on to the MIME check.
		if (header.containsKey(CONNECT_RESULT)) {
			int result = Integer.parseInt(header.get(CONNECT_RESULT));
			if (result == -2006) {
				msg.what = HTTPS_CERT_INVILD;
				msg.obj = header;
				handler.sendMessage(msg);
				return;
			} else if (result == -2007) {
				msg.what = HTTPS_CERT_EXPIRED;
				msg.obj = header;
				handler.sendMessage(msg);
				return;
			}
		}

		String mimetype = header.get("content-type");
		boolean support = false;
		// Example: "text/html; charset=UTF-8" contains "text/html", so "mimetype" is set to
		// "text/html".
		if (mimetype != null && mimetype.length() > 0) {
			int len = SUPPORTED_MIMETYPE.length;
			for (int i = 0; i < len; i++) {
				if (mimetype.toLowerCase().contains(SUPPORTED_MIMETYPE[i])) {
					header.put("mimetype", SUPPORTED_MIMETYPE[i]);
					support = true;
					break;
				}
			}
		}

		// A response with no content-type is not rejected; it goes on as HTML_FINSH without a
		// "mimetype" entry.
		if (mimetype != null && !support) {
			TaoLog.Logd("NativeWebView", "unsupport minitype:"
					+ mimetype);

			msg.what = UNSUPPORTED_MIMETYPE;
			msg.obj = header.get("url");
			handler.sendMessage(msg);

		} else {
			// Base64 is added only when the whole content-type equals an image type, ignoring
			// case; "image/png" qualifies, but "image/png; q=1" does not.
			if (mimetype != null
					&& (mimetype.equalsIgnoreCase("image/gif")
							|| mimetype.equalsIgnoreCase("image/jpeg") || mimetype
								.equalsIgnoreCase("image/png"))) {
				header.put(BASE64DATA, new String(Base64.encodeBase64(data)));
			}

			// The cookie is stored under this.url, the address of the load, and only if the
			// CookieManager accepts cookies.
			String cookie = header.get("set-cookie");
			//Cookie 需要自己处理
			if (cookie != null) {
				CookieManager cookieManager = CookieManager.getInstance();
				if (cookieManager.acceptCookie()) {
					cookieManager.setCookie(url, cookie);
					CookieSyncManager.getInstance().sync();
				}
			}

			msg.what = HTML_FINSH;
			msg.obj = header;
			handler.sendMessage(msg);
		}
	}


    @Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case HTML_FINSH:
			// isLoading is cleared even when the message belongs to an older token.
			isLoading = false;
			if (token == msg.arg1 && isAlive) {
				@SuppressWarnings("unchecked")
				Map<String, String> header = (Map<String, String>) msg.obj;
				String url = header.get("url");

				// A missing response-code leaves -1, which later takes the failure branch.
				int code = -1;
				if (header.containsKey("response-code")) {
					code = Integer.parseInt(header.get("response-code"));
				}
				
				TaoLog.Logi("NativeWebView", "html_code:" + code);

				// A 3xx response with a location header is treated like a link: the client may
				// claim it, otherwise loadUrl starts a new pre-download.
				if (code >= 300 && code < 400 && header.containsKey("location")) {
                    TaoLog.Logi("NativeWebView", "redirect:" + code);
                    innerWebClient.shouldOverrideUrlLoading(this,
                            header.get("location"));
                    return true;
                } else {
                    String html = header.get("html_content");
                    if (html != null && code != -1) {
                        String mimetype = header.get("mimetype");
                        if (mimetype != null) {
                            mimetype = mimetype.toLowerCase();
                        }

                        if (enableCookie) {
                            String cookie = header.get("set-cookie");
                            if (cookie != null) {
                                CookieManager.getInstance().setCookie(url,
                                        cookie);
                            }
                        }

                        Uri uri = Uri.parse(url);
                        Uri.Builder builder = uri.buildUpon();
                        String path = uri.getPath();
                        if (path == null || path.length() == 0) {
                            builder.appendPath("");
                        }
                        // 拼接pagestart=true，标记由预下载内容加载的页面
                        builder.appendQueryParameter("pagestart", "true");
                        url = builder.toString();

                        if (mimetype != null
                                && mimetype.equalsIgnoreCase("text/html")) {
                            // resNativer rewrites the HTML first; ResUtil.filtrate then lists its
                            // remaining CSS and JS URLs.
                            if (resNativer != null) {
                                html = resNativer.localize(html, 0, context);
                            }

                            String[] resUrls = ResUtil.filtrate(html,
                                    ResUtil.FILTER_CSS | ResUtil.FILTER_JSS);
                            // Only a page with no CSS or JS resources gets the hook, and only then
                            // is client.onPageFinished called right after loading; otherwise the
                            // client hears of the finish only through
                            // InnerWebViewClient.onPageFinished.
                            if (needDomReady
                                    && (resUrls == null || resUrls.length == 0)) {
                                // dom ready
                                html = addDomReady(html);
                            }

                            // The marked URL is both the base and the history URL, and the JVM's
                            // file.encoding property is used as the encoding.
                            super.loadDataWithBaseURL(url, html,
                                    header.get("mimetype"),
                                    System.getProperty("file.encoding"), url);

                            if ((resUrls == null || resUrls.length == 0)
                                    && client != null) {
                                if (isAlive) {
                                    client.onPageFinished(this, url);
                                }
                            }

                        } else if (mimetype != null
                                && (mimetype.equalsIgnoreCase("image/gif")
                                        || mimetype.equalsIgnoreCase("image/jpeg") || mimetype
                                            .equalsIgnoreCase("image/png"))) {
                            // BASE64DATA exists only when callback matched the exact image type;
                            // without it the client gets error 400.
                            String base64_data = header.get(BASE64DATA);
                            if (base64_data == null) {
                                if (client != null) {
                                    if (isAlive) {
                                        client.onReceivedError(this, 400,
                                                "HTML下载失败", url);
                                    }
                                }
                            } else {
                                // The image is shown through an img tag whose src is a data URI
                                // built from the lower-cased type and the Base64 text.
                                StringBuffer str = new StringBuffer();
                                str.append("<img src=\"data:");
                                str.append(mimetype);
                                str.append(";base64,");
                                str.append(new String(base64_data));
                                str.append("\"/>");

                                super.loadDataWithBaseURL(url, str.toString(),
                                        "text/html",
                                        System.getProperty("file.encoding"),
                                        url);
                            }
                        } else {
                            super.loadDataWithBaseURL(url, html,
                                    header.get("mimetype"),
                                    System.getProperty("file.encoding"), url);
                        }

                        TaoLog.Logi("NativeWebView", "dom downloaded time:" + (System.currentTimeMillis() - beginTime));
                    } else {
                        // Missing HTML or a missing response code is reported to the client as
                        // error 400.
                        if (client != null) {
                            if (isAlive) {
                                client.onReceivedError(this, 400, "HTML下载失败", url);
                            }
                        }
                    }
                }
			}
			
			// The downloader's buffers are cleared after every HTML_FINSH, whether or not the
			// token matched.
			if (htmlDownloader != null) {
				htmlDownloader.clear();
			}
			break;
		case UNSUPPORTED_MIMETYPE:
			isLoading = false;
			// Reports the URL taken from the header, but only for the current token and while the
			// view is alive.
			if (token == msg.arg1 && client != null) {
				if (isAlive) {
					client.onReceivedError(this, UNSUPPORTED_MIMETYPE,
							"unsupported mini type", (String) msg.obj);
				}
			}
			if (htmlDownloader != null) {
				htmlDownloader.clear();
			}
			break;
		// Certificate results go only to sslErrorListener, with no token check; these cases return
		// true and leave isLoading and the downloader unchanged.
		case HTTPS_CERT_INVILD:
			if (sslErrorListener != null) {
				sslErrorListener.onError(HTTPS_CERT_INVILD);
			}
			return true;
		case HTTPS_CERT_EXPIRED:
			if (sslErrorListener != null) {
				sslErrorListener.onError(HTTPS_CERT_INVILD);
			}
			return true;
		case DOMREADY:
			// "htmlfinsh:" is sent in place of a page URL, so a client can tell DOM-ready from a
			// real page finish.
			if (client != null) {
				if (isAlive) {
					client.onPageFinished(this, "htmlfinsh:");
				}
			}
			break;
		}

		return false;
	}

	public void pause() {
		TaoLog.Logd("NativeWebView",
				"Activity call pause " + this.toString());
		// pauseTimers and disablePlatformNotifications affect the whole process, not just this
		// view.
		WebView.disablePlatformNotifications();
		pauseTimers();
	}

	public void resume() {
		TaoLog.Logd("NativeWebView",
				"Activity call resume " + this.toString());
		// Undoes pause; the same process-wide scope applies.
		WebView.enablePlatformNotifications();
		resumeTimers();
	}

	/**
	 * Forwards each event to the caller's client while it is set and isAlive is true, and falls
	 * back to WebViewClient's default otherwise.
	 */
	class InnerWebViewClient extends WebViewClient {
		@Override
		public void onTooManyRedirects(WebView view, Message cancelMsg,
				Message continueMsg) {
			if (client != null && isAlive) {
				client.onTooManyRedirects(view, cancelMsg, continueMsg);
			} else {
				super.onTooManyRedirects(view, cancelMsg, continueMsg);
			}
		}

		// resend post data
		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			if (client != null && isAlive) {
				client.onFormResubmission(view, dontResend, resend);
			} else {
				super.onFormResubmission(view, dontResend, resend);
			}
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			if (client != null && isAlive) {
				// Passes the flag computed in loadUrl rather than the platform's isReload
				// argument.
				client.doUpdateVisitedHistory(view, url, NativeWebView.this.isReload);
			} else {
				super.doUpdateVisitedHistory(view, url, NativeWebView.this.isReload);
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Records a statistics event with the URL, then forwards to the client without
			// checking isAlive.
			TBS.Ext.commitEvent("onReceivedSslError_nativewebview", SDKConstants.ID_PAGE_NW_SSLERROR, "error:" + error.toString() + " url:" + view.getUrl());
			if (client != null) {
				client.onReceivedSslError(view, handler, error);
			} else {
				super.onReceivedSslError(view, handler, error);
			}
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			if (client != null && isAlive) {
				client.onReceivedHttpAuthRequest(view, handler, host, realm);
			} else {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			if (client != null && isAlive) {
				return client.shouldOverrideKeyEvent(view, event);
			} else {
				return super.shouldOverrideKeyEvent(view, event);
			}
		}

		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			if (client != null && isAlive) {
				client.onUnhandledKeyEvent(view, event);
			} else {
				super.onUnhandledKeyEvent(view, event);
			}
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			if (client != null && isAlive) {
				client.onScaleChanged(view, oldScale, newScale);
			} else {
				super.onScaleChanged(view, oldScale, newScale);
			}
		}

		/**
		 * 先交给client判断是否处理url，client不处理时再由内部处理
		*/
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				if (client != null && isAlive) {
					if (!client.shouldOverrideUrlLoading(view, url)) {
						if (url.startsWith("mailto:")
								|| url.startsWith("tel:")) {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							view.getContext().startActivity(intent);
						} else if (url.startsWith("wtai://wp/mc")) {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url.replace("wtai://wp/mc;",
											"tel:")));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							view.getContext().startActivity(intent);
						} else {
							loadUrl(url);
						}
					}
				} else {
					if (url.startsWith("mailto:")
							|| url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						view.getContext().startActivity(intent);
					} else {
						loadUrl(url);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// return true, 表示自己处理url,不会调用客户端的处理策略！！！
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marked URLs are skipped because loadUrl has already reported the start. refreshSelf
            // records whether the platform is loading the very address in this.url, so that the
            // matching onPageFinished is forwarded.
            if ((client != null) && !url.contains("pagestart") && isAlive) {
                refreshSelf = url.equals(NativeWebView.this.url);
                client.onPageStarted(view, url, favicon);
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

		@Override
		public void onPageFinished(WebView view, String url) {
			// A finish whose URL equals this.url is forwarded only after a matching onPageStarted.
			// For example, goBack during a load passes getUrl(), which is this.url while isLoading
			// is true, so it is not forwarded unless refreshSelf is set; refreshSelf is reset once
			// a finish is forwarded.
			if (client != null && isAlive && (refreshSelf || !url.equals(NativeWebView.this.url))) {
			    refreshSelf = false;
			    client.onPageFinished(view, url);
			} else {
				super.onPageFinished(view, url);
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			if (client != null && isAlive) {
				client.onLoadResource(view, url);
			} else {
				super.onLoadResource(view, url);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Errors raised by the platform itself reach the client here; errors from the
			// pre-download are sent from handleMessage.
			if (client != null && isAlive) {
				client.onReceivedError(view, errorCode, description,
						failingUrl);
			} else {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}
	}
}
