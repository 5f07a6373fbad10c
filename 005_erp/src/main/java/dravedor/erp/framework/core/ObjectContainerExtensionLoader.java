/*
 * Discovers Extension implementations through the standard ServiceLoader mechanism, using this
 * class's own class loader. Each one is logged and then asked to register its objects, in the
 * order they are found.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.logging.Logger;

import java.util.ServiceLoader;

/**
 * 加载对象容器扩展：类路径中META-INF/services/dravedor.erp.framework.core.ObjectContainerExtensionLoader$Extension
 * 列出的实现类，依次注册其托管对象
 */
public class ObjectContainerExtensionLoader {
	private static Logger log = Logger.getLogger(ObjectContainerExtensionLoader.class);

	/**
	 * 对象容器扩展
	 */
	public interface Extension {
		void registerObjects();
	}

	public static void loadERPContainerExtensions() {
		// An exception thrown by one extension ends the loop, so extensions found after it are not
		// registered.
		for (Extension extension : ServiceLoader.load(Extension.class, ObjectContainerExtensionLoader.class.getClassLoader())) {
			log.info(String.format("注册对象容器扩展%s", extension.getClass().getName()));
			extension.registerObjects();
		}
	}
}
