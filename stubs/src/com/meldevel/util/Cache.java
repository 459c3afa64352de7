// Stand-in for the meldevel framework (not available here), written from its callers in this project.
package com.meldevel.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache {
	public static long CACHE_DURATION = 3600000;
	public static long CHECK_INTERVAL = 60000;
	private static Map<Object, CachedObject> mmpCache = new ConcurrentHashMap<>();
	private static long mlLastCheck = System.currentTimeMillis();

	public static CachedObject getCache(Object objKey) {
		CachedObject cache = mmpCache.get(objKey);
		if (cache != null && cache.mlExpireTime < System.currentTimeMillis()) {
			mmpCache.remove(objKey);
			return null;
		}
		return cache;
	}

	public static void putCache(Object objKey, CachedObject cache) {
		mmpCache.put(objKey, cache);
	}

	public static void clearCache() {
		mmpCache.clear();
	}

	public static synchronized boolean shouldCheckCacheNow() {
		if (System.currentTimeMillis() - mlLastCheck < CHECK_INTERVAL)
			return false;
		mlLastCheck = System.currentTimeMillis();
		return true;
	}
}
