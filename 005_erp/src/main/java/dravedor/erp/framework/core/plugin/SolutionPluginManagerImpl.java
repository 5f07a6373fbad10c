package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 方案插件实现类实例的生命周期管理，调用实例时以插件的类加载器为线程上下文类加载器
 */
public class SolutionPluginManagerImpl implements SolutionPluginManager {
	private static Logger log = Logger.getLogger(SolutionPluginManagerImpl.class);

	private final Map<String, SolutionPlugin> solutionPlugins = new ConcurrentHashMap<>();

	public void registerObjects(String solutionPluginName) {
		SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
		LayerAppClassLoader classLoader = getClassLoader(solutionPluginName);
		SolutionPlugin solutionPlugin;
		try {
			solutionPlugin = (SolutionPlugin) classLoader.loadClass(solutionPluginDefinition.getSolutionPluginClass())
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("构建方案插件%s的实现类%s实例错误", solutionPluginName,
					solutionPluginDefinition.getSolutionPluginClass()), e);
		}
		solutionPlugins.put(solutionPluginName, solutionPlugin);
		log.info(String.format("注册方案插件%s中的托管对象", solutionPluginName));
		run(classLoader, solutionPlugin::registerObjects);
	}

	public void initialize(String solutionPluginName) {
		SolutionPlugin solutionPlugin = solutionPlugins.get(solutionPluginName);
		if (solutionPlugin == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("方案插件%s尚未注册，无法初始化", solutionPluginName));
		}
		log.info(String.format("初始化方案插件%s", solutionPluginName));
		run(getClassLoader(solutionPluginName), solutionPlugin::initialize);
	}

	public void destroy(String solutionPluginName) {
		SolutionPlugin solutionPlugin = solutionPlugins.remove(solutionPluginName);
		if (solutionPlugin != null) {
			log.info(String.format("销毁方案插件%s", solutionPluginName));
			run(solutionPlugin.getClass().getClassLoader(), solutionPlugin::destroy);
		}
	}

	private LayerAppClassLoader getClassLoader(String solutionPluginName) {
		LayerAppClassLoader classLoader = ClassUtils.getSolutionPluginClassLoader(solutionPluginName);
		if (classLoader == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("方案插件%s的类库尚未加载", solutionPluginName));
		}
		return classLoader;
	}

	private void run(ClassLoader classLoader, Runnable runnable) {
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(classLoader);
		try {
			runnable.run();
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}
}
