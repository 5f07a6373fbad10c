/*
 * Keeps a process-wide two-level map from cache space to key to value, with a ConcurrentHashMap at
 * both levels. Expiring entries are wrapped in ExpiringValue and removed lazily when a read finds
 * them past their time; nothing sweeps them in the background. A stored Future is unwrapped on
 * read by blocking until it completes, so several readers can share one pending computation.
 */
package dravedor.erp.framework.cache;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * 全局缓存，按缓存空间和键存放；值为Future时取值会等待其结果
 */
public final class CacheHelper {
	private static final Map<Object, Map<Object, Object>> caches = new ConcurrentHashMap<>();

	public static void putGlobalCache(Object cacheSpace, Object key, Object value) {
		caches.computeIfAbsent(cacheSpace, space -> new ConcurrentHashMap<>()).put(key, value);
	}

	/**
	 * 放入有有效期的缓存
	 *
	 * @param expireSeconds 有效期（秒），小于0时永不过期
	 */
	public static void putGlobalCache(Object cacheSpace, Object key, Object value, int expireSeconds) {
		// The seconds are widened to long before multiplying, so large values cannot overflow int.
		// For example, 60 gives now + 60000 ms, and 0 expires as soon as the clock moves past the
		// put time.
		putGlobalCache(cacheSpace, key, expireSeconds < 0 ? value
				: new ExpiringValue(value, System.currentTimeMillis() + expireSeconds * 1000L));
	}

	public static Object getGlobalCache(Object cacheSpace, Object key) {
		Map<Object, Object> cache = caches.get(cacheSpace);
		Object value = cache == null ? null : cache.get(key);
		if (value instanceof ExpiringValue) {
			ExpiringValue expiringValue = (ExpiringValue) value;
			if (expiringValue.expireTime < System.currentTimeMillis()) {
				// The two-argument remove drops only this exact wrapper, so a value put
				// concurrently under the same key is kept.
				cache.remove(key, value);
				return null;
			}
			value = expiringValue.value;
		}
		if (!(value instanceof Future)) {
			return value;
		}
		try {
			// Every reader waits on the same Future. A failed computation is rethrown as an
			// ERPException that carries the original cause.
			return ((Future<?>) value).get();
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping the exception, so callers further up can
			// still see the interrupt.
			Thread.currentThread().interrupt();
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取缓存%s错误", key), e);
		} catch (ExecutionException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取缓存%s错误", key), e.getCause());
		}
	}

	/**
	 * 移除缓存，键为null时移除整个缓存空间
	 */
	public static void removeGlobalCache(Object cacheSpace, Object key) {
		// A null key removes the whole space map. Otherwise only the single entry is removed, and
		// a space map left empty stays in place.
		Map<Object, Object> cache = key == null ? caches.remove(cacheSpace) : caches.get(cacheSpace);
		if (cache != null && key != null) {
			cache.remove(key);
		}
	}

	private static final class ExpiringValue {
		private final Object value;
		private final long expireTime;

		private ExpiringValue(Object value, long expireTime) {
			this.value = value;
			this.expireTime = expireTime;
		}
	}
}
