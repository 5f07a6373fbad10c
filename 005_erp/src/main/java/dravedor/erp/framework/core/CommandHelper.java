/*
 * Resolves the argument type names of remote commands. An alias registered through addClassType
 * wins; otherwise the name is loaded, without initialising the class, through the current layer's
 * class loader.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.util.ClassUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 远程调用命令的参数类型解析：先查登记的别名，再由当前层的类加载器按类名加载
 */
public final class CommandHelper {
	private static final Map<String, Class<?>> classTypes = new ConcurrentHashMap<>();

	public static void addClassType(String name, Class<?> cls) {
		classTypes.put(name, cls);
	}

	public static Class<?> getClass(String name) throws ClassNotFoundException {
		Class<?> cls = classTypes.get(name);
		if (cls != null) {
			return cls;
		}
		return Class.forName(name, false, ClassUtils.getCurrentLayerClassLoader());
	}
}
