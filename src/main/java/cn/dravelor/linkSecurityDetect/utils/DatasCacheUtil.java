/*
 * Holds whitelist lists in a process-wide static map keyed by string, each with an absolute expiry
 * time; a write replaces the key's entry, and a read returns null once the entry is absent or
 * expired.
 */
package cn.dravelor.linkSecurityDetect.utils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;

public class DatasCacheUtil {
    private static ConcurrentHashMap<String, CacheEntry<List<String>>> whiteListCache = new ConcurrentHashMap<>();

    public static void setWhiteListCache(String key, List<String> whiteList, long duration, TimeUnit unit) {
        // Expiry is the current time plus the duration in milliseconds; 6 HOURS adds 21,600,000.
        CacheEntry<List<String>> entry = new CacheEntry<>(whiteList, System.currentTimeMillis() + unit.toMillis(duration));
        whiteListCache.put(key, entry);
    }

    public static List<String> getWhiteListFromCache(String key) {
        CacheEntry<List<String>> cacheDatas = whiteListCache.get(key);
        if (cacheDatas != null && !cacheDatas.isExpired()) {
            return cacheDatas.getCacheDatas();
        }

        // Expired entries stay in the map until the next set for that key overwrites them.
        return null;
    }

    @Data
    @AllArgsConstructor
    static class CacheEntry<T> {
        private T cacheDatas;
        private long expiryTime;

        public boolean isExpired() {
            return System.currentTimeMillis() > expiryTime;
        }
    }
}
