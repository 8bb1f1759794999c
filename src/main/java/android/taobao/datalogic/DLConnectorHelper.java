/*
 * Extends ConnectorHelper with setParam, which DataSourceImpl calls with each request's Parameter
 * before connecting.
 */
package android.taobao.datalogic;

import android.taobao.apirequest.ConnectorHelper;

/**
 * 这是一个数据业务相关的ConnectorHelper
 */
public interface DLConnectorHelper extends ConnectorHelper {

    public void setParam(Parameter aParam);
}
