/*
 * Handle for a submitted API call: the Future that yields its ApiResult and the ApiConnector doing
 * the work, plus public helper and property fields.
 */
package android.taobao.apirequest;

import java.util.concurrent.Future;

/**
 * hold the api results
 *
 */
public class ApiID {
    /**
     * the helper object
     */
    public MTOPConnectorHelper m_mtopConnectorHelper;
    public ApiProperty m_apiProperty;

    Future<ApiResult> m_future;
    ApiConnector m_conn;

    ApiID(Future<ApiResult> id, ApiConnector conn) {
        m_future = id;
        m_conn = conn;
    }
}
