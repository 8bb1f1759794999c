/*
 * Tracks HTTP connections by the identity hash of the inner connection object that an
 * HttpURLConnection wraps, so callers can tell whether a request reused an earlier connection and
 * whether that connection had a socket timeout. The inner object is reached by reflection, with
 * one path below SDK 14 and another from 14 upward. Two SparseArrays map that hash to the last
 * System.nanoTime seen, and each is locked on itself; isConnReUsed takes the timeout array's lock
 * while holding the connection array's lock. Once an array grows past 100 entries, entries older
 * than two minutes are pruned.
 */
package android.taobao.apirequest;

import android.os.Build;
import android.taobao.util.TaoLog;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/*
 * 说明：ApiConnector的一些用到的监控工具
 * 特别的，我们这里通过connection的hashcode值记录socket timeout的时间。
 *
 */
public class ApiConnectorUtil {
    @Deprecated
    // 已不使用该容器
    final static int conn_list_maxsize = 100;

    /**
     * Size above which an array is pruned; pruning drops only stale entries, so an array can stay
     * above this size.
     */
    final static int sparseArray_maxsize = 100;

    /**
     * Two minutes in milliseconds (120000), compared with ages converted from nanoseconds.
     */
    static final long max_rearrange_exptime = 2*60*1000;
    
    /* 已不使用 */
    @Deprecated
    static List<Integer> conn_list = new ArrayList<Integer>();
    // 在socket超时时，会将该链接对应的hashcode值放到该集合中
    static SparseArray<Long> timeout_sparsearray = new SparseArray<Long>();
    // 记录connection hashcode,作为监控connection是否存在的标志
    static SparseArray<Long> connection_sparsearray = new SparseArray<Long>();

    private static final String LOG_TAG = "ApiConnectorUtil";
    private static final String HTTP_MONITOR_UTIL = "httpMonitorUtil";

    public static void recordExceptionConn(HttpURLConnection conn) {

        synchronized (timeout_sparsearray) {
            int hash = getConnHashCode(conn);
            // Later checks look only at whether the key is present; the stored time is used only
            // for pruning.
            timeout_sparsearray.put(hash, System.nanoTime());
            if (timeout_sparsearray.size() > sparseArray_maxsize) {
                rearrangeSparseArray(timeout_sparsearray);
            }
        }

    }

    public static void updateConnUsedTime(HttpURLConnection conn) {
        synchronized (connection_sparsearray) {
            int hash = getConnHashCode(conn);
            connection_sparsearray.put(hash, System.nanoTime());
        }
    }

    /**
     * Returns 0 when the inner object cannot be found or its identity hash is not positive, so all
     * such connections share key 0.
     */
    protected static int getConnHashCode(HttpURLConnection conn) {
        Object connObj = getConnObj(conn);
        int hash = 0;
        if (connObj != null) {
            hash = System.identityHashCode(connObj);
            if (hash <= 0) {
                hash = 0;
            }
        }
        return hash;
    }

    protected static Object getConnObj(HttpURLConnection conn) {
        Object connObj = null;
        // Below API 14 the object is read from a field; from 14 up it is reached through the
        // engine returned by getHttpEngine.
        if (Build.VERSION.SDK_INT < 14) {
            connObj = getConnDownIceCream(conn);
        } else {
            connObj = getConnUpIceCream(conn);
        }
        return connObj;
    }

    /**
     * Returns null the first time a hash is seen and records it; on later calls returns the hash
     * and the milliseconds since it was last seen, then refreshes its time. For example, a
     * connection recorded at 10.0 s and checked at 11.5 s gives exptime 1500.
     */
    public static ConnReUsedResult isConnReUsed(HttpURLConnection conn) {
        ConnReUsedResult result = null;

        int hash = getConnHashCode(conn);
        synchronized (connection_sparsearray) {
            Long oldTime = connection_sparsearray.get(hash);

            if (oldTime != null) {
                TaoLog.Logd(LOG_TAG, "reused connetion:" + hash);

                long time = System.nanoTime();
                // Nanoseconds to milliseconds: 1,500,000,000 / 1,000,000 = 1500.
                long exptime = (time - oldTime) / (1000 * 1000);

                connection_sparsearray.put(hash, time);
                result = new ConnReUsedResult(hash, exptime);

                synchronized (timeout_sparsearray) {
                    // Set to 1 when recordExceptionConn had earlier recorded this hash.
                    if (timeout_sparsearray.get(hash) != null) {
                        result.m_isSocketTimeoutReused = 1;
                    }
                }
            } else {
                // Pruning runs only before a new hash is inserted, and only when the array already
                // holds more than 100 entries.
                if (connection_sparsearray.size() > sparseArray_maxsize) {
                    rearrangeSparseArray(connection_sparsearray);
                }
                connection_sparsearray.put(hash, System.nanoTime());
                TaoLog.Logd(LOG_TAG, "new connection:" + hash);
            }
        }
        return result;
    }

    private static void rearrangeSparseArray(SparseArray<Long> sparsearray) {
        for (int i = 0; i < sparsearray.size(); i++) {
            // Age in milliseconds: an entry stamped 150 s ago gives 150000, which is above 120000,
            // so it is removed.
            long time = (System.nanoTime() - sparsearray.valueAt(i)) / (1000 * 1000);

            if (time > max_rearrange_exptime) {
                // remove by key at this index, then revisit the shifted entry
                sparsearray.remove(sparsearray.keyAt(i));
                // Removal shifts later entries down one index, so i is stepped back to check the
                // entry that now sits at i.
                i--;
            }
        }
    }

    /**
     * Invokes the inner object's non-public closeSocketAndStreams by reflection; a missing method
     * or a failing call is only logged.
     */
    public static void forceCloseConnection(HttpURLConnection conn) {
        if (conn == null) {
            return;
        }
        Object connObj = getConnObj(conn);

        if (connObj != null) {
            try {
                Method closeSocketMethos = connObj.getClass().getDeclaredMethod("closeSocketAndStreams");
                closeSocketMethos.setAccessible(true);
                closeSocketMethos.invoke(connObj);
                connObj = null;
                TaoLog.Logw(HTTP_MONITOR_UTIL, "forceclose success:" + System.identityHashCode(connObj));
            } catch (Exception e) {
                e.printStackTrace();
                TaoLog.Logw(HTTP_MONITOR_UTIL, "forceclose Exception:" + System.identityHashCode(connObj) + " ,"
                        + e.getMessage());
            }
        }
    }

    // do nothing.
    public static void resetRequestConnectionProperty(HttpURLConnection conn, String ua) {
    }

    /**
     * Reads the "connection" field; if the class has no such field, the connection is looked up
     * through httpsEngine instead. Other reflection failures leave the result null.
     */
    private static Object getConnDownIceCream(HttpURLConnection conn) {
        Object connObj = null;
        try {
            Field connection = null;
            connection = conn.getClass().getDeclaredField("connection");

            if (connection != null) {
                connection.setAccessible(true);
                connObj = connection.get(conn);
            }
        } catch (NoSuchFieldException e) {
            TaoLog.Logi(HTTP_MONITOR_UTIL, "https connection");
            connObj = getHttpsConnDownIceCream(conn);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return connObj;
    }

    /**
     * Reads the httpsEngine field, then that engine's connection field; returns null if the engine
     * is null or any step fails.
     */
    private static Object getHttpsConnDownIceCream(HttpURLConnection conn) {
        Object connObj = null;
        Class c = conn.getClass();
        try {
            Field engine;
            engine = c.getDeclaredField("httpsEngine");
            engine.setAccessible(true);

            Object engObj = engine.get(conn);

            if (engObj != null) {
                Field connection = engObj.getClass().getDeclaredField("connection");
                if (connection != null) {
                    connection.setAccessible(true);
                    connObj = connection.get(engObj);
                }
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return connObj;
    }

    /**
     * Invokes getHttpEngine and reads the engine's connection field; any reflection failure yields
     * null, which getConnHashCode turns into hash 0.
     */
    private static Object getConnUpIceCream(HttpURLConnection conn) {
        Object connObj = null;

        try {
            Class<?> cls = conn.getClass();

            Method getEngineMethod = cls.getDeclaredMethod("getHttpEngine");
            getEngineMethod.setAccessible(true);
            Object engObj = getEngineMethod.invoke(conn);
            if (engObj != null) {

                Field connection = engObj.getClass().getDeclaredField("connection");
                if (connection != null) {
                    connection.setAccessible(true);
                    connObj = connection.get(engObj);
                }
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();

            TaoLog.Logi(HTTP_MONITOR_UTIL, "can't not get field uperIceCream!");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return connObj;
    }

    /**
     * Result of isConnReUsed: the connection hash, the milliseconds since last use, and
     * m_isSocketTimeoutReused set to 1 if the connection had timed out before, otherwise 0.
     */
    static class ConnReUsedResult {
        public ConnReUsedResult(int hashCode, long exptime) {
            this(hashCode, exptime, 0);
        }

        public ConnReUsedResult() {
            this(0, 0, 0);
        }

        public ConnReUsedResult(int hashCode, long exptime, int isSocketTimeoutReused) {
            m_hashCode = hashCode;
            m_exptime = exptime;
            m_isSocketTimeoutReused = isSocketTimeoutReused;
        }

        public int m_hashCode;
        public long m_exptime;
        public int m_isSocketTimeoutReused;
    }

    /**
     * Throws with probability 1/max, so max 10 throws on about one call in ten; max must be
     * positive, because Random.nextInt rejects values of zero or less.
     */
    public static void randomThrowSocketTimeoutException(int max) throws SocketTimeoutException {
        Random ra = new Random();
        ra.setSeed(System.nanoTime());
        if (ra.nextInt(max) == 0) {
            TaoLog.Logi("sockettimeout", "random Exception!");
            throw new SocketTimeoutException("random Exception!");
        }
    }

}
