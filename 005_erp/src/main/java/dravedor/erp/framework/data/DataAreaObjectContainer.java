/*
 * Registers types that get a separate instance for each data area, and fetches the instance for
 * the current thread's area, looked up in ObjectContainer by the area's name.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * 多数据区对象：每个数据区各有一个实例
 */
public final class DataAreaObjectContainer {

	/**
	 * 登记多数据区对象，各数据区的实例在首次获取时创建
	 */
	public static <T> void registerMultiDataAreaObjects(Class<T> type, Class<? extends T> implClass) {
		ObjectContainer.registerMultiKeyClass(type, implClass);
	}

	/**
	 * @return 对象在当前数据区的实例，没有当前数据区时为null
	 */
	public static <T> T getCurrentDataAreaInstance(Class<T> type) {
		String dataArea = DataAreaHelper.getCurrentDataArea();
		return dataArea == null ? null : ObjectContainer.getInstance(type, dataArea);
	}
}
