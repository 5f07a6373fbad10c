/*
 * Works out the current thread's data area from ThreadLocalManager. It also keeps a store of
 * key-value pairs for each data area, shared across threads in a static concurrent map keyed by
 * data area name. put requires a current data area, while get returns null without one, and clear
 * drops an area's whole store.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 当前数据区的辅助方法。当前线程的数据区优先取当前Dravedor会话固定的数据区
 * （ThreadLocalManager中以Dravedor会话标识为键的值，如登录时设置），其次取线程切换到的数据区
 */
public final class DataAreaHelper {
	/**
	 * Key of the ThreadLocalManager property that holds the data area the thread has switched to.
	 * It is visible within this package.
	 */
	static final String THREAD_DATA_AREA = "Dravedor_ERP_Thread_Data_Area";

	private static final Map<String, Map<String, Object>> dataAreaValues = new ConcurrentHashMap<>();

	/**
	 * @return 当前线程使用的数据区，没有时为null
	 */
	public static String getCurrentDataArea() {
		String dravedorSessionId = ThreadLocalManager.getDravedorSessionId();
		// The value pinned to the session is checked first. The thread value is used only when
		// there is no session or no pinned value. Either stored value must be a String or the cast
		// throws.
		Object dataArea = dravedorSessionId == null ? null : ThreadLocalManager.getProperty(dravedorSessionId);
		return (String) (dataArea != null ? dataArea : ThreadLocalManager.getProperty(THREAD_DATA_AREA));
	}

	/**
	 * @return 对象在当前数据区的实例，没有当前数据区时为null
	 */
	public static <T> T getInstance(Class<T> type) {
		return DataAreaObjectContainer.getCurrentDataAreaInstance(type);
	}

	/**
	 * 保存当前数据区范围内的值
	 */
	public static void put(String key, Object value) {
		String dataArea = getCurrentDataArea();
		if (dataArea == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("当前线程未使用数据区，无法保存【%s】", key));
		}
		// computeIfAbsent creates each area's inner map once, even under concurrent puts.
		Map<String, Object> values = dataAreaValues.computeIfAbsent(dataArea, name -> new ConcurrentHashMap<>());
		// A null value removes the key, because ConcurrentHashMap rejects null values. A later get
		// then returns null.
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	/**
	 * @return 当前数据区范围内的值，没有时为null
	 */
	public static Object get(String key) {
		String dataArea = getCurrentDataArea();
		// No current area, or an area with nothing stored, yields null instead of an exception.
		Map<String, Object> values = dataArea == null ? null : dataAreaValues.get(dataArea);
		return values == null ? null : values.get(key);
	}

	/**
	 * 清除数据区范围内的值（数据区销毁时）
	 */
	static void clear(String dataArea) {
		dataAreaValues.remove(dataArea);
	}
}
