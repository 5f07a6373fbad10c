/*
 * Drives framework startup and shutdown through the shared ObjectContainer. registerObjects fails
 * fast when the g3.dir system property is blank. Otherwise it binds one implementation per
 * framework interface, grouped as environment and infrastructure, layers, solutions, solution
 * plugins, solution extensions and the solution loader. init then resolves the layer chain, builds
 * the layer class loaders, logs how many solutions, plugins and extensions were found, and lets
 * LayerManager register and initialise every layer. destroy stops tasks first, then destroys the
 * layers, and releases their class loaders last.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManagerImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionLibraryLoader;
import dravedor.erp.framework.core.extension.SolutionExtensionLibraryLoaderImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionLocatorImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionManagerImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.extension.SolutionExtensionResolverImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManagerImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginLibraryLoader;
import dravedor.erp.framework.core.plugin.SolutionPluginLibraryLoaderImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginLocatorImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginManager;
import dravedor.erp.framework.core.plugin.SolutionPluginManagerImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginResolverImpl;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManagerImpl;
import dravedor.erp.framework.core.solution.SolutionLibraryLoader;
import dravedor.erp.framework.core.solution.SolutionLibraryLoaderImpl;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionLocatorImpl;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.core.solution.SolutionManagerImpl;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.core.solution.SolutionResolverImpl;
import dravedor.erp.framework.data.DatabaseManager;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.event.ApplicationEventManagerImpl;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.task.TaskFactory;
import dravedor.erp.framework.task.TaskFactoryImpl;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * 框架的注册、初始化与销毁
 */
public class FrameworkManager {
	private static Logger log = Logger.getLogger(FrameworkManager.class);

	/**
	 * 注册框架托管对象，运行环境的根目录取自系统属性g3.dir
	 */
	public static void registerObjects() {
		// The root directory comes only from this system property. A blank or missing value aborts
		// registration with an ERPException before anything is bound.
		String dravedorDir = System.getProperty("g3.dir");
		if (StringUtils.isBlank(dravedorDir)) {
			throw new ERPException(ERPExceptionType.ERROR, "未设置工启根目录（系统属性g3.dir）");
		}
		// Wraps the g3.dir directory in a multi-data-area environment. LayerLocatorImpl and
		// FrontendDeployerImpl later read its base and root directories through the container.
		ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl(new File(dravedorDir)));
		ObjectContainer.registerInstance(ConfigurationWriter.class, new ConfigurationWriter());
		ObjectContainer.registerInstance(ApplicationEventManager.class, new ApplicationEventManagerImpl());
		ObjectContainer.registerInstance(TaskFactory.class, new TaskFactoryImpl());
		// Database-related objects are registered by DatabaseManager itself rather than listed
		// here.
		DatabaseManager.registerObjects();

		// Layer infrastructure used by init: the class loader manager, locator, resolver,
		// definition manager and layer manager.
		ObjectContainer.registerInstance(ClassLoaderManager.class, new ClassLoaderManagerImpl());
		ObjectContainer.registerInstance(LayerLocator.class, new LayerLocatorImpl());
		ObjectContainer.registerInstance(LayerResolver.class, new LayerResolverImpl());
		ObjectContainer.registerInstance(LayerDefinationManager.class, new LayerDefinationManagerImpl());
		ObjectContainer.registerInstance(LayerManager.class, new LayerManagerImpl());

		// The solution, plugin and extension groups each bind the same five roles: locator,
		// resolver, definition manager, library loader and manager.
		ObjectContainer.registerInstance(SolutionLocator.class, new SolutionLocatorImpl());
		ObjectContainer.registerInstance(SolutionResolver.class, new SolutionResolverImpl());
		ObjectContainer.registerInstance(SolutionDefinitionManager.class, new SolutionDefinitionManagerImpl());
		ObjectContainer.registerInstance(SolutionLibraryLoader.class, new SolutionLibraryLoaderImpl());
		ObjectContainer.registerInstance(SolutionManager.class, new SolutionManagerImpl());

		ObjectContainer.registerInstance(SolutionPluginLocator.class, new SolutionPluginLocatorImpl());
		ObjectContainer.registerInstance(SolutionPluginResolver.class, new SolutionPluginResolverImpl());
		ObjectContainer.registerInstance(SolutionPluginDefinitionManager.class, new SolutionPluginDefinitionManagerImpl());
		ObjectContainer.registerInstance(SolutionPluginLibraryLoader.class, new SolutionPluginLibraryLoaderImpl());
		ObjectContainer.registerInstance(SolutionPluginManager.class, new SolutionPluginManagerImpl());

		ObjectContainer.registerInstance(SolutionExtensionLocator.class, new SolutionExtensionLocatorImpl());
		ObjectContainer.registerInstance(SolutionExtensionResolver.class, new SolutionExtensionResolverImpl());
		ObjectContainer.registerInstance(SolutionExtensionDefinitionManager.class, new SolutionExtensionDefinitionManagerImpl());
		ObjectContainer.registerInstance(SolutionExtensionLibraryLoader.class, new SolutionExtensionLibraryLoaderImpl());
		ObjectContainer.registerInstance(SolutionExtensionManager.class, new SolutionExtensionManagerImpl());

		ObjectContainer.registerInstance(SolutionLoader.class, new SolutionLoaderImpl());
	}

	/**
	 * 解析层链，构建各层类加载器，解析方案、方案插件和方案扩展，然后从下至上注册并初始化各层
	 */
	public static void init() {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// Resolves explicitly, even though LayerDefinationManagerImpl would resolve lazily, so
		// every call to init re-reads the layers directory.
		layerDefinationManager.resolveLayers();
		// The chain is held top-down, so the root is the lowest layer and the current layer is the
		// topmost one.
		log.info(String.format("层链：最下层%s，当前层%s", layerDefinationManager.getRootLayer().getLayerName(),
				layerDefinationManager.getCurrentLayer().getLayerName()));
		// Class loaders are built only after the chain is known, because each layer's loader takes
		// the loader of the layer below as its parent.
		ObjectContainer.getInstance(ClassLoaderManager.class).initializeLayerClassLoaders();

		// Only logs the counts; the three definition managers are queried after the layer class
		// loaders exist.
		log.info(String.format("已解析方案%d个，方案插件%d个，方案扩展%d个",
				ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions().size(),
				ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins().size(),
				ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions().size()));

		LayerManager layerManager = ObjectContainer.getInstance(LayerManager.class);
		// Every layer registers its managed objects before any layer is initialised, so initialize
		// can look up objects registered by any layer.
		layerManager.registerObjects();
		layerManager.initLayers();
	}

	/**
	 * 停止定时任务，从上至下销毁各层并释放层类加载器
	 */
	public static void destroy() {
		// Shutdown reverses startup: scheduled tasks stop first, then layers are destroyed from
		// the top down, and the layer class loaders are released last.
		ObjectContainer.getInstance(TaskFactory.class).destroy();
		ObjectContainer.getInstance(LayerManager.class).destroyLayers();
		ObjectContainer.getInstance(ClassLoaderManager.class).destroyLayerClassLoaders();
	}
}
