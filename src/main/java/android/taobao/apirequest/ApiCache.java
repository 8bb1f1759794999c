package android.taobao.apirequest;

import java.util.HashMap;

/**
 * In-memory store of parsed API results by cache key; ApiProxy fills it, ApiRequestMgr answers
 * from it, and ApiCacheGroup invalidates it.
 */
public class ApiCache {

	/**
	 * Created on first use by getInstance and kept for the life of the process.
	 */
	private static ApiCache sInstance;

	private final HashMap<String, Entry> mEntries = new HashMap<String, Entry>();

	private static class Entry {
		Object data;
		long deadline;
	}

	public static synchronized ApiCache getInstance() {
		if (sInstance == null) {
			sInstance = new ApiCache();
		}
		return sInstance;
	}

	/**
	 * Keeps data for expireTime seconds, or until deleted when expireTime is 0 or less; the
	 * policies are kept by the caller's property and do not change where the data is held.
	 */
	public synchronized void setCacheData(String key, Object data, int cachePolicy, int storagePolicy,
			int expireTime) {
		Entry entry = new Entry();
		entry.data = data;
		// An expireTime of 60 set at 1,000,000 ms gives a deadline of 1,060,000. Multiplying by
		// 1000L works in long, so large second counts do not overflow int.
		entry.deadline = expireTime > 0 ? System.currentTimeMillis() + expireTime * 1000L : Long.MAX_VALUE;
		mEntries.put(key, entry);
	}

	/**
	 * The data for key, or null when none is held or it has expired.
	 */
	public synchronized Object getCacheData(String key) {
		Entry entry = mEntries.get(key);
		if (entry == null) {
			return null;
		}
		// An expired entry stays in the map until it is next read, and is removed then.
		if (entry.deadline < System.currentTimeMillis()) {
			mEntries.remove(key);
			return null;
		}
		return entry.data;
	}

	public synchronized void deleteCacheData(String key, int storagePolicy) {
		mEntries.remove(key);
	}
}
