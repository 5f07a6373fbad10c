/*
 * Class loader for one solution, plugin or extension, parented to its layer's loader and
 * registered as parallel capable.
 */
package dravedor.erp.framework.core;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * 层级下一个应用（方案、方案插件、方案扩展）的类加载器，父加载器为所在层的{@link LayerClassLoader}
 */
public class LayerAppClassLoader extends URLClassLoader {
	static {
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
	 * 只在本应用的类路径中查找类，不委托父加载器；供所在层的类加载器查找应用中的类
	 */
	Class<?> findAppClass(String name) throws ClassNotFoundException {
		// Holds the per-name loading lock, so a normal load and a lookup from the layer loader
		// cannot define the same class twice; a class already loaded is reused.
		synchronized (getClassLoadingLock(name)) {
			Class<?> loadedClass = findLoadedClass(name);
			return loadedClass != null ? loadedClass : findClass(name);
		}
	}
}
