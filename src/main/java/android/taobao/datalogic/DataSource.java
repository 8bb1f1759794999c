package android.taobao.datalogic;

/**
 * 这是一个Data Source 抽象。 到了getData()
 * 这一层，参数是Parameter 类， 返回对象是 Object 类。
 */
public interface DataSource {
    /**
     * Bit value for the cache policy flag; the implementation here only stores and returns the
     * flag.
     */
    public static final int CACHE_POLICY_CacheFirstData = 0x0040;

    void setCachePolicyFlag(int flag);

    int getCachePolicyFlag();

    /**
     * One of DataSourceImpl.TMP_CACHE or PERSISTED_CACHE in the shown implementation.
     */
    int getCacheType();

    /**
     * 
     * 返回数据优先Cache中的原则， 直接根据传入参数构造Key 去查Cache, 如果没有命中Cache, 则去远端获取。
     * 
     * @param aParam
     *            - 数据请求参数
     * @return
     */
    public Object getData(Parameter aParam);

    /**
     * 取得Cache 缓存数据
     * 
     * @param aParam
     *            - Parameter 参数
     * @return - Object类型
     */
    public Object getCacheData(Parameter aParam);

    /**
     * 设置Cache 数据
     * 
     * @param aParam
     *            - Parameter 参数， 拿他辨字段。
     * @param aData
     *            - Object 数据类型。
     * @return
     */
    public boolean putCacheData(Parameter aParam, Object aData);

    /**
     * 清除缓存
     */
    public void clearCache();

}
