package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 对象容器：按接口注册和获取服务实例
 */
public final class ObjectContainer {
	private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

	public static <T> void registerInstance(Class<T> type, T instance) {
		instances.put(type, instance);
	}

	public static <T> T getInstance(Class<T> type) {
		Object instance = instances.get(type);
		if (instance == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("对象容器中未注册【%s】", type.getName()));
		}
		return type.cast(instance);
	}
}
