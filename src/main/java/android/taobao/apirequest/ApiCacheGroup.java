/*
 * Organises API cache keys into a tree of named groups so related cached responses can be dropped
 * together. Each group is itself a list of cache keys and may own child groups keyed by their
 * group key. Invalidating a key or a subtree deletes the matching entries through the ApiCache
 * singleton and removes them from the lists. Printing walks the same tree depth first and logs
 * every key under its path.
 */
package android.taobao.apirequest;

import android.taobao.util.TaoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ApiCacheGroup extends ArrayList<String> {

    private String groupKey;
    /**
     * Created only when getSubGroup or addApiCacheGroup runs, so it is null for groups that never
     * had children; invalidation and printing check for null rather than create it.
     */
    private HashMap<String, ApiCacheGroup> subGroupHashMap;

    public ApiCacheGroup(String key) {
        super();
        this.groupKey = key;
    }

    private void initIfNeeded() {
        if (subGroupHashMap == null) {
            this.subGroupHashMap = new HashMap<String, ApiCacheGroup>();
        }
    }

    public String getGroupKey() {
        return groupKey;
    }

    /**
     * Only keys recorded in this group are deleted from ApiCache; an unknown key leaves the cache
     * untouched.
     */
    public void invalidCache(String cacheKey) {
        if (this.contains(cacheKey)) {
            this.remove(cacheKey);
            TaoLog.Logd(this.getClass().getSimpleName(), "invalidatingApiCache: " + groupKey + "  cacheKey = \""
                    + cacheKey + "\"");
            ApiCache.getInstance().deleteCacheData(cacheKey, 0);
        }
    }

    /**
     * Keeps the list free of duplicates, so each key is deleted once on invalidation.
     */
    public void addApiCache(String key) {
        if (!this.contains(key)) {
            this.add(key);
        }
    }

    /**
     * Searches direct children only and returns null when none has this key.
     */
    public ApiCacheGroup getSubGroup(String groupKey) {
        initIfNeeded();
        return subGroupHashMap.get(groupKey);
    }

    /**
     * A child with an existing key replaces the earlier one; null is ignored.
     */
    public void addApiCacheGroup(ApiCacheGroup group) {
        initIfNeeded();
        if (group != null) {
            subGroupHashMap.put(group.getGroupKey(), group);
        }
    }

    /**
     * Clears the named direct child and all its descendants, leaving this group's own keys alone.
     */
    public void invalidCacheGroup(String groupKey) {
        if (subGroupHashMap != null) {
            ApiCacheGroup subGroup = subGroupHashMap.get(groupKey);
            if (subGroup != null) {
                subGroup.invalidAllCache();
            }
        }
    }

    private void invalidAllCache(String parentGroupKey) {
        // Path used in log lines: a root group "home" logs as "./home" and its child "list" as
        // "./home/list".
        String groupPathStr = (parentGroupKey == null ? "." + "/" + this.groupKey : parentGroupKey
                + "/" + this.groupKey);
        Iterator<String> cacheKeyIterator = this.iterator();
        while (cacheKeyIterator.hasNext()) {
            String cacheKey = cacheKeyIterator.next();
            TaoLog.Logd(this.getClass().getSimpleName(), "invalidatingApiCache: " + groupPathStr + "  cacheKey = \""
                    + cacheKey + "\"");
            ApiCache.getInstance().deleteCacheData(cacheKey, 0);
        }
        // Emptied once every key has been deleted from ApiCache; child groups stay attached and
        // only their keys are cleared.
        this.clear();
        if (subGroupHashMap != null) {
            Set<String> subGroupKeySet = subGroupHashMap.keySet();
            Iterator<String> subGroupKeyIterator = subGroupKeySet.iterator();
            while (subGroupKeyIterator.hasNext()) {
                String subGroupKey = subGroupKeyIterator.next();
                ApiCacheGroup subGroup = subGroupHashMap.get(subGroupKey);
                if (subGroup != null) {
                    subGroup.invalidAllCache(groupPathStr);
                }
            }
        }
    }

    /**
     * Logs a start marker, then every key from this group downward, then an end marker.
     */
    public void printMemoryStorageStructure() {
        TaoLog.Logd(this.getClass().getSimpleName(), "Start print " + "ApiCacheGroup Structure" + ":");
        printMemoryStorageStructure(null);
        TaoLog.Logd(this.getClass().getSimpleName(), "Finished print " + "ApiCacheGroup Structure");
    }

    private void printMemoryStorageStructure(String parentGroupKey) {
        String groupPathStr = (parentGroupKey == null ? "." + "/" + this.groupKey : parentGroupKey
                + "/" + this.groupKey);
        Iterator<String> cacheKeyIterator = this.iterator();
        while (cacheKeyIterator.hasNext()) {
            String cacheKey = cacheKeyIterator.next();
            TaoLog.Logd(this.getClass().getSimpleName(), groupPathStr + "  cacheKey = \"" + cacheKey + "\"");
        }
        if (subGroupHashMap != null) {
            Set<String> subGroupKeySet = subGroupHashMap.keySet();
            Iterator<String> subGroupKeyIterator = subGroupKeySet.iterator();
            while (subGroupKeyIterator.hasNext()) {
                String subGroupKey = subGroupKeyIterator.next();
                ApiCacheGroup subGroup = subGroupHashMap.get(subGroupKey);
                if (subGroup != null) {
                    subGroup.printMemoryStorageStructure(groupPathStr);
                }
            }
        }
    }

    public void invalidAllCache() {
        invalidAllCache(null);
    }
}
