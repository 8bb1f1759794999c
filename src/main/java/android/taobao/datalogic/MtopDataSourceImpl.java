/*
 * Implements DataSource by sending every request, including getCacheData, synchronously through
 * ApiRequestMgr with the shared helper. Each page gets its own API cache key built from the
 * parameter's string form. Results count as success only when the returned object's class is
 * exactly PageDataObject. Successful keys are recorded in the caller's ApiCacheGroup when both it
 * and an ApiProperty are supplied; otherwise they go into a private group that clearCache
 * invalidates.
 */
package android.taobao.datalogic;

import android.app.Application;
import android.taobao.apirequest.ApiCacheGroup;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.MTOPListConnectorHelper;
import android.taobao.cache.Cache;

/**
 * 使用MtopLib访问数据源
 */
public class MtopDataSourceImpl implements DataSource {
	protected MTOPListConnectorHelper helper;
	private ApiCacheGroup apiCacheGroup;
	private ApiProperty apiProxy;
	//mApiCacheGroup仅供内部使用
	private ApiCacheGroup mApiCacheGroup;
	
	private int mTempKeyIndex;
	
	/**
	 * @param apiCacheGroup 如果传入此值，则每次添加缓存之后都会加入apiCacheGroup中
	 */
	public MtopDataSourceImpl(MTOPListConnectorHelper helper, Application context, ApiCacheGroup apiCacheGroup, ApiProperty apiProxy) {
		this.helper = helper;
		Cache.init(context);
		this.apiCacheGroup = apiCacheGroup;
		this.apiProxy = apiProxy;
		mApiCacheGroup = new ApiCacheGroup("");
		// The static counter gives each instance its own temp-key prefix, e.g. instance 0 with
		// parameter string "p=2" uses "listTempKey:index=0 page:p=2".
		mTempKeyIndex = tempKeyIndex++;
	}	
	
	protected Object getRemoteData(Parameter pm) {
		helper.setParam((pm));
		Object rst = null;
		ApiProperty property = new ApiProperty();
		String key;
		if (apiCacheGroup == null || apiProxy == null)
		{
			key = "listTempKey:index=" + mTempKeyIndex + " page:" + pm.toString();
			property.setCacheKey(key);
			property.setCachePolicy(8);
		} else {
			key = apiProxy.getCacheKey()+" page:" + pm.toString();
			property.setCacheKey(key);
			property.setCachePolicy(apiProxy.getCachePolicy());
		}
		rst = ApiRequestMgr.getInstance().syncConnect(helper, property);
		boolean success = rst!=null && rst.getClass()==PageDataObject.class;
		if (success){
			//如果传入了ApiCacheGroup，则需要加入此cache打入apiCacheGroup
			//否则在mApiCacheGroup中添加缓存，以便后面清理使用
			if (apiCacheGroup != null && apiProxy != null)
			{
				apiCacheGroup.addApiCache(key);
			} else {
				mApiCacheGroup.addApiCache(key);
			}
		}
		return rst;
	}

	/* (non-Javadoc)
	 * @see android.taobao.datalogic.DataSource#clearCache()
	 */
	public void clearCache() {
		//在本类中，temp缓存是在这里清除的，这样就不会使得apiProxy.apiCacheGroup混乱
		mApiCacheGroup.invalidAllCache();
	}

	/* (non-Javadoc)
	 * @see android.taobao.datalogic.DataSource#getData(android.taobao.datalogic.Parameter)
	 */
	public Object getData(Parameter pm) {
		return getRemoteData(pm);
	}

	/* (non-Javadoc)
	 * @see android.taobao.datalogic.DataSource#getCacheData(android.taobao.datalogic.Parameter)
	 */
	public Object getCacheData(Parameter pm) {
		// Unlike getData, a null parameter returns null here instead of being passed to the
		// helper.
		return pm == null  ? null : getRemoteData(pm);
	}

	/* (non-Javadoc)
	 * @see android.taobao.datalogic.DataSource#putCacheData(android.taobao.datalogic.Parameter, java.lang.Object)
	 */
	public boolean putCacheData(Parameter pm, Object pageData) {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.taobao.datalogic.DataSource#getCacheType()
	 */
	public int getCacheType() {
		return -1;
	}
	
	public void setCachePolicyFlag(int flag){
		
	}

	
	/**
	 * Always 0, so ListDataLogic never takes its persisted first-page path with this source; the
	 * setter above ignores its argument.
	 */
	public int getCachePolicyFlag(){
		return 0;
	}

	static int tempKeyIndex = 0;

}
