/*
 * Lifecycle entry points for the GOT model. registerObjects binds each service interface to its
 * implementation in ObjectContainer, and init and destroyModel fetch from that container.
 * registerObjects must therefore run before the other two.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.gotnode.Dom4jEntityParser;
import dravedor.erp.gotmodel.gotnode.GOTEntityParser;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslator;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslatorImpl;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOTManagerImpl;
import dravedor.erp.gotmodel.gotnode.dynamic.FormItemRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.FormItemRegistryImpl;
import dravedor.erp.gotmodel.services.JobService;
import dravedor.erp.gotmodel.services.JobServiceImpl;

/**
 * GOT模型的注册、初始化与销毁
 */
public class GOTModelManager {

	public static void registerObjects() {
		ObjectContainer.registerInstance(GOTLocator.class, new LayeredGOTLocatorImpl());
		ObjectContainer.registerInstance(LayeredGOTEntityManager.class, new LayeredGOTEntityManagerForSolutionsImpl());
		ObjectContainer.registerInstance(GOTEntityParser.class, new Dom4jEntityParser());
		ObjectContainer.registerInstance(GOTJSONTranslator.class, new GOTJSONTranslatorImpl());
		ObjectContainer.registerInstance(GOTManager.class, new GOTManagerImpl());
		ObjectContainer.registerInstance(FormItemRegistry.class, new FormItemRegistryImpl());
		ObjectContainer.registerInstance(JobService.class, new JobServiceImpl());
	}

	/**
	 * 加载各层、方案、方案插件和方案扩展中的GOT实体
	 */
	public static void init() {
		// All loading is delegated to the registered GOTManager.
		ObjectContainer.getInstance(GOTManager.class).initialize();
	}

	/**
	 * 清除GOT模型的缓存（窗体、GOT的JSON和一对多关系）
	 */
	public static void destroyModel() {
		// Forms are cleared here, so the next getFormById builds and initialises new instances.
		ObjectContainer.getInstance(LayeredGOTEntityManager.class).clearFormsCache();
		CacheHelper.removeGlobalCache(GOTManager.class, null);
	}
}
