/*
 * Sends API requests through ApiRequestMgr without blocking and passes the results back to one
 * caller-supplied listener, tagged with this proxy's context object. Each call builds a connector
 * helper from the input object and result class. If the property's m_bTop flag is set it builds a
 * TOP helper, otherwise an MTOP helper. The call then starts the connection with a ProxyListener
 * bound to that helper and property. The returned ApiID keeps the helper and property so a retry
 * or cancel can reuse them. ProxyListener parses raw response bytes and caches successful results
 * when a cache key exists. It logs and reports API errors, then forwards the outcome.
 */
package android.taobao.apirequest;

import android.taobao.apirequest.top.TopConnectorHelper;
import android.taobao.datalogic.Parameter;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

import com.taobao.statistic.TBS;

public class ApiProxy {
	private final static String TAG = "ApiProxy";
	/**
	 * Starts empty and is filled from the result class name on the first call only, then used as
	 * the label of error statistics events.
	 */
	String apiName = "";

	/**
	 * 设置自定义HandlerProvider
	 */
	public static void setHandlerProvider(IHandlerProvider provider) {
		handlerProvider = provider;
	}

	/**
	 * Static, so one provider is shared by every ApiProxy instance.
	 */
	static IHandlerProvider handlerProvider = null;

	public ApiProxy(Object _context) {
		apicontext = _context;
	}

	public ApiProxy(Object _context, String apiName) {
		apicontext = _context;
		this.apiName = apiName;
	}

	public void setApicontext(Object apicontext) {
		this.apicontext = apicontext;
	}

	Object apicontext;
	MTOPConnectorHelper ch;

	public ApiID asyncApiCall(String loader, Object obj, Class<?> className,
			MultiTaskAsyncDataListener listener) {
		return asyncApiCall(loader, obj, className, listener,
				new ApiProperty(), null);
	}

	public ApiID asyncApiCall(String loader, Object obj, Class<?> className,
			MultiTaskAsyncDataListener listener, ApiProperty property,
			DataStrConvertor convertor) {
		return asyncApiCall(loader, obj, className, listener, property,
				convertor, null);
	}

	public ApiID asyncApiCall(String loader, Object obj, Class<?> className,
			MultiTaskAsyncDataListener listener, ApiProperty property,
			DataStrConvertor convertor, String sid) {
		ApiID taskid = null;
		if (property == null) {
			property = new ApiProperty();
		}
		// Overwrites the listener for the whole proxy; pending ProxyListeners read this field at
		// callback time, so earlier in-flight calls also report to the newest listener.
		this.listener = listener;
		if (apiName.equalsIgnoreCase("")) {
			apiName = className.getSimpleName();
		}

		if (property.m_bTop) {
		    topConnectorHelp = new TopConnectorHelper(className, loader);
            topConnectorHelp.setInputObj(obj);
            // Priority is forced to 1 whatever the caller set.
            property.m_priority = 1;
            if (convertor != null) {
                topConnectorHelp.setConvertor(convertor);
            }
            taskid = ApiRequestMgr.getInstance().asyncConnect(topConnectorHelp.getApiUrl(),
                    new ProxyListener(topConnectorHelp, property), property);
            taskid.m_mtopConnectorHelper = topConnectorHelp;
		} else {
	        // A helper injected through setMtopConnectHelper is reused on every call, with its
	        // input object replaced each time.
	        if (mych != null) {
	            ch = mych;
	        } else {
	            ch = new MTOPConnectorHelper(className, loader);
	        }
	        ch.setInputObj(obj);
	        // The sid only reaches the MTOP helper; the TOP branch ignores it.
	        if (!TextUtils.isEmpty(sid)) {
	            ch.updateSid(sid);
	        }
	        property.m_priority = 1;
	        if (convertor != null) {
	            ch.setConvertor(convertor);
	        }
	        taskid = ApiRequestMgr.getInstance().asyncConnect(ch.getApiUrl(),
	                new ProxyListener(ch, property), property);
	        taskid.m_mtopConnectorHelper = ch;
		}
        // Storing the property on the ApiID lets asyncRetryApiCall rebuild the same request.
        taskid.m_apiProperty = property;

        return taskid;
	}

	private MultiTaskAsyncDataListener listener;
	MTOPConnectorHelper mych;
	TopConnectorHelper topConnectorHelp;

	public void setMtopConnectHelper(MTOPConnectorHelper myHelper) {
		mych = myHelper;
	}

	/**
	 * Reconnects with the helper and property saved in the ApiID, so the same URL and cache
	 * settings are used; a null id returns null.
	 */
	public ApiID asyncRetryApiCall(ApiID apiID) {
		if (apiID != null) {
			return ApiRequestMgr.getInstance().asyncConnect(
					apiID.m_mtopConnectorHelper.getApiUrl(),
					new ProxyListener(apiID.m_mtopConnectorHelper,
							apiID.m_apiProperty), apiID.m_apiProperty);
		} else
			return null;
	}

	public ApiID asyncApiCall(Object obj, Class<?> className,
			MultiTaskAsyncDataListener listener, ApiProperty property) {
		// A null property becomes a default ApiProperty in the main overload, and the loader stays
		// null.
		return asyncApiCall(null, obj, className, listener, property, null);
	}

	public ApiID asyncApiCall(Object obj, Class<?> className,
			MultiTaskAsyncDataListener listener) {
		return asyncApiCall(null, obj, className, listener);
	}

	class ProxyListener implements AsyncDataListener {
		MTOPConnectorHelper m_ch;
		ApiProperty m_property;

		ProxyListener(MTOPConnectorHelper ch, ApiProperty property) {
			m_ch = ch;
			m_property = property;
		}

        @Override
		public void onProgress(String desc, int size, int total) {
			if (listener != null) {
				listener.onProgress(apicontext, desc, size, total);
			}
		}

		@Override
		public void onDataArrive(ApiResult res) {
			// A missing result is replaced by an ApiResult built with -1000, so the listener never
			// receives null.
			if (res == null) {
				res = new ApiResult(-1000);
			}
			if (listener != null) {
				if (res != null && res instanceof ApiResult && res.isSuccess()) {

					// Null data means only raw bytes arrived; the helper parses them and bytedata
					// is cleared to drop the buffer.
					if (res.data == null) {
						ApiResult parsed = (ApiResult) m_ch.syncPaser(res.bytedata);
						res.bytedata = null;
						if (m_property != null && parsed.isApiSuccess()) {
							if (m_property.getCacheKey() != null) {
								// The shorter lifetime wins, e.g. server 300 and property 60
								// caches for 60.
								int expireTime = res.expireTime < m_property.expireTime ? res.expireTime
										: m_property.expireTime;
								ApiCache
										.getInstance()
										.setCacheData(
												m_property.getCacheKey(),
												parsed,
												m_property.getCachePolicy(),
												m_property
														.getCacheStoragePolicy(),
												expireTime);
							}
						} else {
							// Error text combines code, description and, when a helper exists, its
							// URL, and is sent as a statistics event named by apiName.
							String errMsg = "Error Code," + parsed.errCode
									+ ",DESC," + parsed.errDescription;
							if (m_ch != null)
								errMsg += ",URL," + m_ch.getApiUrl();
							TaoLog.Loge("TaoSdk.ApiRequest",
									"api error caught:" + errMsg);
							TBS.Ext.commitEvent(
									"Api_PersistStat", 17778,
									apiName, errMsg);
						}
						listener.onDataArrive(apicontext, parsed);
					} else {
						// Already parsed results pass through without caching.
						listener.onDataArrive(apicontext, res);
					}
				} else {
					listener.onDataArrive(apicontext, res);
					TaoLog.Logd(TAG,
							"Response obj is null or not instance of ApiResult");
				}
			}
		}
	}

	public boolean cancelApiCall(ApiID id) {
		return ApiRequestMgr.getInstance().cancelConnect(id);
	}

	/**
	 * A convertor is set on the helper before the request starts.
	 */
	public interface DataStrConvertor {
		public String convert(String abc);
	}

	/**
	 * Affects only the helper from the latest MTOP call; before any call this does nothing.
	 */
	public void setExcludeDataParam(Parameter mParam) {
		if (ch != null) {
			ch.setExcludeDataParam(mParam);
		}
	}
}
