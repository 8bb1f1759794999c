/*
 * Starts asynchronous API calls through ApiProxy and routes their results back to a request
 * listener, keeping per-ApiID bookkeeping. Each startRequest wraps the caller's request object,
 * context and type in an ApiContextWrapper. That wrapper travels with the call and comes back in
 * onDataArrive. The proxy and a REQUESTING status are recorded under the returned ApiID, so
 * cancelRequest and retryRequest can find the proxy later. Results either go through mHandler as
 * message 0, landing in handleMessage, or are processed directly, depending on mSynchronization.
 * processMessageWrapper then picks onSuccess or onError.
 */
package com.taobao.business;

import android.app.Application;
import android.os.Message;
import android.taobao.apirequest.ApiID;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiProxy;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.MultiTaskAsyncDataListener;
import android.taobao.util.TaoLog;

import java.util.HashMap;

/**
 * Use for Android Application <br>
 * 扩展提供网络访问<br>
 */
public class RemoteBusinessExt extends BaseRemoteBusiness implements MultiTaskAsyncDataListener{
	/** 保存API执行状态 */
	protected HashMap<ApiID, RequestStatus> mRequestStatusMap = new HashMap<ApiID, RequestStatus>();

	/** 保存执行API对象 */
	protected HashMap<ApiID, ApiProxy> mApiProxyMap = new HashMap<ApiID, ApiProxy>();

	/** 是否同步执行 */
	private boolean mSynchronization = true;

	
	
	
	/**
	 * Only REQUESTING is stored; a FINISHED status adds nothing to the map, and getRequestStatus
	 * reports FINISHED for any id without an entry.
	 */
	protected void setRequestStatus(ApiID apiId,RequestStatus status) {
		if (status == RequestStatus.REQUESTING) {
			mRequestStatusMap.put(apiId, status);
		} else if (status == RequestStatus.FINISHED) {
		}
	}

	public RemoteBusinessExt(Application application) {
		super(application);
		
	}

	/**
	 * Both maps are set to null here, so methods that read them must not run after destroy.
	 */
	@Override
	public void destroy() {
		if (mRequestStatusMap != null) {
			mRequestStatusMap.clear();
			mRequestStatusMap = null;
		}
		if (mApiProxyMap != null) {
			mApiProxyMap.clear();
			mApiProxyMap = null;
		}

		super.destroy();
	}
	
	/**
	 * Does nothing beyond the status call for an id with no registered proxy; otherwise it drops
	 * both map entries and then asks the proxy to cancel that call.
	 */
	@Override
	public void cancelRequest(ApiID apiId) {
		setRequestStatus(apiId, RequestStatus.FINISHED);

		ApiProxy proxy = mApiProxyMap.get(apiId);
		if (proxy != null) {
			mApiProxyMap.remove(apiId);
			mRequestStatusMap.remove(apiId);

			proxy.cancelApiCall(apiId);
		}
	}
	
	/**
	 * Retries only calls whose proxy is still registered, marking them REQUESTING again before the
	 * async retry.
	 */
	@Override
	public void retryRequest(ApiID apiId) {
		ApiProxy proxy = mApiProxyMap.get(apiId);
		if (proxy != null) {
			setRequestStatus(apiId, BaseRemoteBusiness.RequestStatus.REQUESTING);
			proxy.asyncRetryApiCall(apiId);
		}
	}

	public RequestStatus getRequestStatus(ApiID apiId) {
		return mRequestStatusMap.containsKey(apiId) ? mRequestStatusMap.get(apiId) : RequestStatus.FINISHED;
	}

	/**
	 * The shorter overloads default to PARALLEL mode, and to a null base URL and context where
	 * those are omitted.
	 */
	protected ApiID startRequest(String baseUrl,Object context, int requestType, Object requestDo, Class<?> className) {
		return startRequest(baseUrl,context, requestType, requestDo, className,RequestMode.PARALLEL);
	}
	
	protected ApiID startRequest(Object context, int requestType, Object requestDo, Class<?> className) {
		return startRequest(null,context, requestType, requestDo, className,RequestMode.PARALLEL);
	}
	
	protected ApiID startRequest(int requestType, Object requestDo, Class<?> className) {
		return startRequest(null,null, requestType, requestDo, className,RequestMode.PARALLEL);
	}
	

	protected ApiID startRequest(String baseUrl, Object context, int requestType, Object requestDo, Class<?> className, RequestMode requestMode) {
		ApiContextWrapper contextWrapper = new  ApiContextWrapper();
		
		final ApiProxy apiProxy = new ApiProxy(contextWrapper);
		//make the context
		contextWrapper.requestDo = requestDo;
		contextWrapper.context = context;
		contextWrapper.requestType = requestType;
		
		ApiID apiId=null;
		if(requestMode == RequestMode.SERIAL){
			apiId = apiProxy.asyncApiCall(baseUrl, requestDo, className, this);
		} else {
			apiId = apiProxy.asyncApiCall(baseUrl, requestDo, className, this);
		}
		// The id is known only after asyncApiCall returns, and it is then stored in the wrapper so
		// onDataArrive can report which call the result belongs to.
		contextWrapper.apiId = apiId;
		
		mApiProxyMap.put(apiId, apiProxy);
		setRequestStatus(apiId, RequestStatus.REQUESTING);
		return apiId;
	}
	
	/**
	 * Same flow as the other overloads, but reuses a caller-supplied proxy by giving it a fresh
	 * context wrapper.
	 */
	protected ApiID startRequest(String baseUrl, ApiProxy apiProxy ,Object context, int requestType, Object requestDo, Class<?> className, RequestMode requestMode) {
		ApiContextWrapper contextWrapper = new  ApiContextWrapper();
		apiProxy.setApicontext(contextWrapper);
		//make the context
		contextWrapper.requestDo = requestDo;
		contextWrapper.context = context;
		contextWrapper.requestType = requestType;
		
		ApiID apiId=null;
		if(requestMode == RequestMode.SERIAL){
			apiId = apiProxy.asyncApiCall(baseUrl, requestDo, className, this);
		} else {
			apiId = apiProxy.asyncApiCall(baseUrl, requestDo, className, this);
		}
		contextWrapper.apiId = apiId;
		
		mApiProxyMap.put(apiId, apiProxy);
		setRequestStatus(apiId, RequestStatus.REQUESTING);
		return apiId;
	} 
	
	/**
	 * 提供给外部直接使用ApiProperty进行网络访问的接口
	 */
	protected ApiID startRequest(String baseUrl, ApiProperty apiProperty ,Object context, int requestType, Object requestDo, Class<?> className, RequestMode requestMode) {
		ApiContextWrapper contextWrapper = new  ApiContextWrapper();
		
		final ApiProxy apiProxy = new ApiProxy(contextWrapper);
		//make the context
		contextWrapper.requestDo = requestDo;
		contextWrapper.context = context;
		contextWrapper.requestType = requestType;
		
		ApiID apiId=null;
		if(requestMode == RequestMode.SERIAL){
			apiId = apiProxy.asyncApiCall(requestDo, className, this,apiProperty);
		} else {
			apiId = apiProxy.asyncApiCall(requestDo, className, this,apiProperty);
		}
		contextWrapper.apiId = apiId;
		
		mApiProxyMap.put(apiId, apiProxy);
		setRequestStatus(apiId, RequestStatus.REQUESTING);
		return apiId;
	}

	
	@Override
	public void onProgress(Object apicontext, String desc, int size, int total) {
		
	}

	public void setSynchronization(boolean syn) {
		this.mSynchronization = syn;
	}

	@Override
	public void onDataArrive(Object apicontext, ApiResult apiResult) {
		// Results that arrive after the handler is gone are dropped. A null context wrapper leaves
		// requestDo, apiId and context null and requestType at -1.
		if (mHandler != null) {
			ApiContextWrapper contextWrapper = (ApiContextWrapper) apicontext;
			Object requestDo = null;
			ApiID apiId = null;
			Object context = null;
			int requestType = -1;
			if(contextWrapper!= null){
				requestDo = contextWrapper.requestDo;
				apiId = contextWrapper.apiId;
				requestType = contextWrapper.requestType;
				context = contextWrapper.context;
			}
			
			if (apiResult == null) {
				TaoLog.Loge(getClass().getName(),"onDataArrive apiResult == null.");
				return;
			}
			MessageWrapper wrapper = new MessageWrapper(requestDo, apiId, requestType, context, apiResult);
			// When synchronization is on, the wrapper is posted as message 0 so processing happens
			// on mHandler's thread; otherwise it runs on the thread that delivered the result.
			if (mSynchronization) {
				Message message = Message.obtain();
				message.what = 0;
				message.obj = wrapper;
				mHandler.sendMessage(message);
			} else {
				this.processMessageWrapper(wrapper);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (mHandler != null) {
			if(msg.obj!= null && msg.obj instanceof MessageWrapper){
				MessageWrapper message = (MessageWrapper) msg.obj;
				// Without a listener, the result is only marked finished and nothing is
				// dispatched.
				if (mRequestListener == null) {
					setRequestStatus(message.apiId, RequestStatus.FINISHED);
				} else if (msg.what == 0) {
					processMessageWrapper(message);
				}
			}
		}
		
		// Returns true for every message, including ones that are not MessageWrapper.
		return true;
	}

	private void processMessageWrapper(MessageWrapper wrapper) {
		// A result counts as success only when both the transport check (isSuccess) and the API
		// check (isApiSuccess) pass; any other combination goes to onError.
		if (true == wrapper.apiResult.isSuccess()) {
			if (wrapper.apiResult.isApiSuccess())
				onSuccess(wrapper);
			else
				onError(wrapper);
		} else {
			onError(wrapper);
		}
	}

	protected void onError(MessageWrapper message) {
		setRequestStatus(message.apiId, RequestStatus.FINISHED);
		if (mRequestListener != null) {
			TaoLog.Logi(getClass().getName(),"onError errorCode = " + message.apiResult.errCode + " errorDesc = " + message.apiResult.errDescription+" httpResultCode = "+message.apiResult.resultCode);
			// The listener gets the whole ApiResult on error, but only apiResult.data on success.
			mRequestListener.onError(this,message.context, message.requestType, message.apiId, message.apiResult);
		}
	}

	protected void onSuccess(MessageWrapper message) {
		setRequestStatus(message.apiId, RequestStatus.FINISHED);
		if (mRequestListener != null) {
			TaoLog.Logi(getClass().getName(),"onSuccess requestType = " + message.requestType);
			mRequestListener.onSuccess(this,message.context, message.requestType, message.apiResult.data);
		}
	}
}
