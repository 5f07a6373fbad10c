/*
 * Loads one app's classes from its URLs with the layer's loader as parent, and offers an
 * undelegated lookup that the layer loader calls back into.
 */
package dravedor.erp.framework.core;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * 层级下一个应用（方案、方案插件、方案扩展）的类加载器，父加载器为所在层的{@link LayerClassLoader}
 */
public class LayerAppClassLoader extends URLClassLoader {
	static {
		// Parallel-capable loaders lock per class name instead of on the loader itself.
		registerAsParallelCapable();
	}

	private final String appName;

	LayerAppClassLoader(String appName, URL[] urls, LayerClassLoader parent) {
		super(urls, parent);
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}

	/**
	 * 只在本应用的类路径中查找类，不委托父加载器；供所在层的类加载器查找应用中的类。
	 * 调用方已持有所在层对该类名的加载锁，这里不再取本加载器的锁：本加载器加载类时先取自己的锁再委托所在层，
	 * 反向取锁会与之死锁
	 */
	Class<?> findAppClass(String name) throws ClassNotFoundException {
		Class<?> loadedClass = findLoadedClass(name);
		return loadedClass != null ? loadedClass : findClass(name);
	}
}
