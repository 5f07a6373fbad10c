package dravedor.erp.framework.core;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 层级类加载器，父加载器为下层的类加载器；
 * app、plg、ext层下的每个方案、插件、扩展各有一个{@link LayerAppClassLoader}
 */
public class LayerClassLoader extends URLClassLoader {
	private final String layerName;

	private final Map<String, LayerAppClassLoader> appClassLoaders = new ConcurrentHashMap<>();

	public LayerClassLoader(String layerName, ClassLoader parent) {
		super(new URL[0], parent);
		this.layerName = layerName;
	}

	public String getLayerName() {
		return layerName;
	}

	/**
	 * 以本层类加载器为父加载器创建并登记应用类加载器，替换同名的旧加载器
	 */
	public LayerAppClassLoader addAppClassLoader(String appName, URL[] urls) {
		LayerAppClassLoader appClassLoader = new LayerAppClassLoader(appName, urls, this);
		appClassLoaders.put(appName, appClassLoader);
		return appClassLoader;
	}

	/**
	 * @return 应用对应的类加载器，不存在时返回null
	 */
	public LayerAppClassLoader getAppClassLoader(String appName) {
		return appClassLoaders.get(appName);
	}

	/**
	 * @return 被移除的应用类加载器，不存在时返回null
	 */
	public LayerAppClassLoader removeAppClassLoader(String appName) {
		return appClassLoaders.remove(appName);
	}
}
