/*
 * Serves objects of dataClass for a Parameter, using the parameter's toString() as the cache key.
 * getData first reads the temporary or persisted Cache chosen by cacheType and, on a miss, runs a
 * synchronous ApiRequestMgr request through helper. getData does not store what it fetches;
 * callers store it with putCacheData, which also records the key so clearCache can delete
 * temporary entries. For PERSISTED_CACHE, clearCache only forgets the recorded keys.
 */
package android.taobao.datalogic;

import android.app.Application;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.cache.Cache;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 这是DataSource的实现类。
 */
public class DataSourceImpl implements DataSource {
    /** 临时缓存 */
    public static final int TMP_CACHE = 0;

    /** 持久化缓存 */
    public static final int PERSISTED_CACHE = 1;

    /**
     * Shared by every remote fetch: getRemoteData sets the parameter on it right before
     * connecting, and setConnectHelper can replace it.
     */
    protected DLConnectorHelper helper;
    private int cacheType;
    private int cachePolicyFlag;
    /**
     * Keys written through putCacheData on this instance, each held once; clearCache uses them to
     * know which temporary entries to delete.
     */
    private CopyOnWriteArrayList<String> cachedData;
    // 缓存对象的类型
    private Class<?> dataClass;

    @Override
    public void setCachePolicyFlag(int _flag) {
        cachePolicyFlag = _flag;
    }

    @Override
    public int getCachePolicyFlag() {
        return cachePolicyFlag;
    }

    /**
     * 构造函数
     * 
     * @param aConnectHelper
     * @param aCacheType
     * @param aContext
     * @param aObjType
     */
    public DataSourceImpl(DLConnectorHelper aConnectHelper, int aCacheType,
            Application aContext, Class<?> aObjType) {
        helper = aConnectHelper;
        cacheType = aCacheType;
        dataClass = aObjType;
        // Cache is used only through static calls; it is initialized here, before any get or put
        // made by this instance.
        Cache.init(aContext);
        cachedData = new CopyOnWriteArrayList<String>();
    }

    /**
     * 让缓存失效
     */
    @Override
    public void clearCache() {
        int i;
        int size = cachedData.size();

        if (cacheType == TMP_CACHE) {
            for (i = 0; i < size; i++) {
                Cache.deleteTmpCache(cachedData.get(i));
            }
        }

        cachedData.clear();
    }

    @Override
    public Object getData(Parameter aParam) {
        Object result = getCacheData(aParam);
        // A null from getCacheData means a miss, a null aParam or a cache exception, and each of
        // these leads to a remote fetch.
        if (result == null)
            result = getRemoteData(aParam);

        return result;
    }

    @Override
    public Object getCacheData(Parameter aParam) {
        Object result = null;
        if (aParam != null) {
            // Parameters with equal toString() output share one cache entry.
            String cacheKey = aParam.toString();

            try {
                if (cacheType == TMP_CACHE)
                    result = Cache.getTmpObj(cacheKey, dataClass);
                else
                    result = Cache.getPersistedObj(cacheKey, dataClass);
            } catch (Exception e) {
                // The exception is swallowed and result stays null, so getData treats the failure
                // as a miss.
                e.printStackTrace();
            }
        }

        return result;
    }

    protected Object getRemoteData(Parameter aParam) {
        helper.setParam(aParam);
        Object result = ApiRequestMgr.getInstance().syncConnect(helper, null);
        return result;
    }

    @Override
    public boolean putCacheData(Parameter aParam, Object aData) {
        boolean ret;
        // Unlike getCacheData, aParam is not checked, so a null aParam throws NullPointerException
        // here.
        String cacheKey = aParam.toString();
        // The key is recorded before the put, so it stays in the list even if the put returns
        // false.
        if (!cachedData.contains(cacheKey))
            cachedData.add(cacheKey);

        if (cacheType == TMP_CACHE)
            ret = Cache.putTmpCache(cacheKey, aData, dataClass);
        else
            ret = Cache.putPersistedCache(cacheKey, aData, dataClass);

        return ret;
    }

    public void setConnectHelper(DLConnectorHelper aCH) {
        helper = aCH;
    }

    @Override
    public int getCacheType() {
        return cacheType;
    }
}
