/*
 * A layer loader has no URLs of its own. addAppClassLoader fills it with one child loader per
 * application, keyed by name. Normal delegation goes to the lower layer first; only when that
 * fails does findClass ask each child loader to search its own path, and resources are looked up
 * the same way. Because each child's parent is this loader, classes in one application can see the
 * lower layers and, through findClass, the other applications in the same layer.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 层级类加载器，父加载器为下层的类加载器；
 * app、plg、ext层下的每个方案、插件、扩展各有一个{@link LayerAppClassLoader}，
 * 父加载器中找不到的类和资源再到本层各应用的类加载器中查找，因此上层可以看到下层应用中的类
 */
public class LayerClassLoader extends URLClassLoader {
	static {
		registerAsParallelCapable();
	}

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
		// A second loader with the same name replaces the first in the map; classes already loaded
		// through the old loader stay bound to it.
		appClassLoaders.put(appName, appClassLoader);
		return appClassLoader;
	}

	/**
	 * 以应用二进制目录下的classes目录和lib目录中的jar包创建并登记应用类加载器
	 *
	 * @param binaryDir 应用的二进制目录（binary）
	 */
	public LayerAppClassLoader addAppClassLoader(String appName, File binaryDir) {
		List<URL> urls = new ArrayList<>();
		try {
			File classesDir = new File(binaryDir, "classes");
			if (classesDir.isDirectory()) {
				urls.add(classesDir.toURI().toURL());
			}
			// Only .jar files directly inside lib are picked up. A missing lib or classes
			// directory contributes no URLs, so an empty binary directory gives a loader with an
			// empty path.
			File[] jars = new File(binaryDir, "lib").listFiles((dir, fileName) -> fileName.endsWith(".jar"));
			if (jars != null) {
				for (File jar : jars) {
					urls.add(jar.toURI().toURL());
				}
			}
		} catch (MalformedURLException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("【%s】类路径错误：%s", appName, binaryDir.getAbsolutePath()), e);
		}
		return addAppClassLoader(appName, urls.toArray(new URL[0]));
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

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		// ConcurrentHashMap iteration order is unspecified, so when two applications define the
		// same class name, either one may win.
		for (LayerAppClassLoader appClassLoader : appClassLoaders.values()) {
			try {
				return appClassLoader.findAppClass(name);
			} catch (ClassNotFoundException e) {
				// 继续在下一个应用中查找
			}
		}
		// The layer's own URL list is empty from the constructor, so this normally ends in
		// ClassNotFoundException.
		return super.findClass(name);
	}

	@Override
	public URL findResource(String name) {
		for (LayerAppClassLoader appClassLoader : appClassLoaders.values()) {
			URL url = appClassLoader.findResource(name);
			if (url != null) {
				return url;
			}
		}
		return super.findResource(name);
	}

	@Override
	public Enumeration<URL> findResources(String name) throws IOException {
		List<URL> urls = new ArrayList<>();
		for (LayerAppClassLoader appClassLoader : appClassLoaders.values()) {
			// Collects matches from every application and then from the layer's own path. Lower
			// layers are added by the inherited getResources, not here.
			urls.addAll(Collections.list(appClassLoader.findResources(name)));
		}
		urls.addAll(Collections.list(super.findResources(name)));
		return Collections.enumeration(urls);
	}
}
