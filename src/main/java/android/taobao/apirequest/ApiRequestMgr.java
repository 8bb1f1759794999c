package android.taobao.apirequest;

import android.content.Context;
import android.taobao.common.SDKConfig;
import android.taobao.util.NetWork;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs HTTP requests, either on the caller's thread or queued on a shared pool by priority; the
 * listener of a queued request is called on the pool thread.
 */
public class ApiRequestMgr {

	private static final int DEFAULT_TIMEOUT = 20000;
	private static final int POOL_SIZE = 4;

	private static ApiRequestMgr sInstance;

	private ThreadPoolExecutor mExecutor;
	private final AtomicLong mSequence = new AtomicLong();
	/**
	 * The timeouts are read when each connector is built, so setTimeout affects only requests
	 * started after it.
	 */
	private volatile int mConnectTimeout = DEFAULT_TIMEOUT;
	private volatile int mReadTimeout = DEFAULT_TIMEOUT;
	/**
	 * Starts true, so the first requests go out without a check.
	 */
	private volatile boolean mNetworkAvailable = true;

	public static synchronized ApiRequestMgr getInstance() {
		if (sInstance == null) {
			sInstance = new ApiRequestMgr();
		}
		return sInstance;
	}

	public ApiResult syncConnect(String url) {
		return syncConnect(url, null);
	}

	public ApiResult syncConnect(String url, ApiProperty property) {
		return connect(new ApiConnector(url, property, null, mConnectTimeout, mReadTimeout));
	}

	/**
	 * The helper's parse of the body when a 2xx reply arrived, else null.
	 */
	public Object syncConnect(ConnectorHelper helper, ApiProperty property) {
		ApiResult result = syncConnect(helper.getApiUrl(), property);
		if (!result.isSuccess()) {
			return null;
		}
		return helper.syncPaser(result.bytedata);
	}

	public ApiID asyncConnect(String url, AsyncDataListener listener) {
		return asyncConnect(url, listener, null);
	}

	/**
	 * Queues the request; a result cached under the property's cache key is handed over, parsed,
	 * without a request. A cancelled request calls no listener.
	 */
	public ApiID asyncConnect(String url, final AsyncDataListener listener, ApiProperty property) {
		if (property == null) {
			property = new ApiProperty();
		}
		final ApiConnector conn = new ApiConnector(url, property, listener, mConnectTimeout, mReadTimeout);
		final String cacheKey = property.getCacheKey();
		PriorityTask task = new PriorityTask(new Callable<ApiResult>() {
			public ApiResult call() {
				Object cached = cacheKey != null ? ApiCache.getInstance().getCacheData(cacheKey) : null;
				// A cached value that is not an ApiResult is ignored, and the request is sent.
				ApiResult result = cached instanceof ApiResult ? (ApiResult) cached : connect(conn);
				// Checked after the request, so a cancel during it suppresses the callback even
				// when a reply arrived.
				if (listener != null && !conn.isCancelled()) {
					listener.onDataArrive(result);
				}
				return result;
			}
		}, property.m_priority, mSequence.getAndIncrement());
		executor().execute(task);
		return new ApiID(task, conn);
	}

	public boolean cancelConnect(ApiID id) {
		if (id == null) {
			return false;
		}
		// The connector is cancelled first so a running read stops. Cancelling the future only
		// interrupts the thread, and an interrupt does not end a blocking socket read.
		id.m_conn.cancel();
		// False when the task has already finished.
		return id.m_future.cancel(true);
	}

	/**
	 * Timeouts in milliseconds; a zero connect or read timeout takes the third value, and a zero
	 * third value the default of 20 seconds.
	 */
	public void setTimeout(int connectTimeout, int readTimeout, int timeout) {
		// setTimeout(0, 5000, 0) gives a 20000 ms connect timeout and a 5000 ms read timeout.
		int fallback = timeout > 0 ? timeout : DEFAULT_TIMEOUT;
		mConnectTimeout = connectTimeout > 0 ? connectTimeout : fallback;
		mReadTimeout = readTimeout > 0 ? readTimeout : fallback;
	}

	/**
	 * Reads whether a network is connected; while none is, requests fail at once with
	 * ApiResult.NETWORK_ERROR, and each such request reads the state again.
	 */
	public void UpdateNetworkStatus() {
		Context context = SDKConfig.getInstance().getGlobalContext();
		if (context != null) {
			mNetworkAvailable = NetWork.isNetworkAvailable(context);
		}
	}

	/**
	 * Stops the pool and what it runs; a later asyncConnect starts a new one.
	 */
	public synchronized void destroy() {
		if (mExecutor != null) {
			mExecutor.shutdownNow();
			mExecutor = null;
		}
	}

	private ApiResult connect(ApiConnector conn) {
		// A recorded available state is trusted without a check. Only a recorded loss is checked
		// again before the request fails.
		if (!mNetworkAvailable) {
			UpdateNetworkStatus();
			if (!mNetworkAvailable) {
				ApiResult result = new ApiResult(ApiResult.NETWORK_ERROR);
				result.description = "no network";
				return result;
			}
		}
		return conn.syncConnect();
	}

	private synchronized ThreadPoolExecutor executor() {
		if (mExecutor == null) {
			// With an unbounded queue the pool never grows past the core size, so core and maximum
			// are equal. The priority queue orders tasks through PriorityTask.compareTo, so only
			// Comparable tasks can be queued.
			mExecutor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS,
					new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
						public Thread newThread(Runnable r) {
							Thread t = new Thread(r, "ApiRequestMgr");
							// Daemon threads do not keep the process alive.
							t.setDaemon(true);
							return t;
						}
					});
			mExecutor.allowCoreThreadTimeOut(true);
		}
		return mExecutor;
	}

	/**
	 * Higher priority first, then in the order queued.
	 */
	private static class PriorityTask extends FutureTask<ApiResult> implements Comparable<PriorityTask> {
		private final int mPriority;
		private final long mSeq;

		PriorityTask(Callable<ApiResult> callable, int priority, long seq) {
			super(callable);
			mPriority = priority;
			mSeq = seq;
		}

		public int compareTo(PriorityTask other) {
			if (mPriority != other.mPriority) {
				// Priority 5 runs before 1. With equal priorities the lower sequence, queued
				// earlier, runs first.
				return mPriority > other.mPriority ? -1 : 1;
			}
			return mSeq < other.mSeq ? -1 : (mSeq == other.mSeq ? 0 : 1);
		}
	}
}
