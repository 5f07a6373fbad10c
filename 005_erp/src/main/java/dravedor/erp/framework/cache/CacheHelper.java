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

	public static Object getGlobalCache(Object cacheSpace, Object key) {
		Map<Object, Object> cache = caches.get(cacheSpace);
		Object value = cache == null ? null : cache.get(key);
		if (!(value instanceof Future)) {
			return value;
		}
		try {
			return ((Future<?>) value).get();
		} catch (InterruptedException e) {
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
		Map<Object, Object> cache = key == null ? caches.remove(cacheSpace) : caches.get(cacheSpace);
		if (cache != null && key != null) {
			cache.remove(key);
		}
	}
}
