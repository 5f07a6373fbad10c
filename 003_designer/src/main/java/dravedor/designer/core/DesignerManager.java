/*
 * Wires the designer's objects into ObjectContainer at startup by registering one instance per
 * interface, after the framework's own registrations. Between the layer and service groups and the
 * solution groups, it reads the development data area name from WEB-INF/config/DataArea.xml under
 * the container directory and loads the matching dataArea file. From that file it takes the
 * Hibernate connection URL, user name and password, and registers a Database built from them.
 * Every instance is created eagerly inside registerObjects, and the LayerService registered here
 * also moves the layer chain's edit node whenever the edit scope switches.
 */
package dravedor.designer.core;

import dravedor.designer.core.extension.SolutionExtensionAuthorizationManager;
import dravedor.designer.core.extension.SolutionExtensionDefiner;
import dravedor.designer.core.extension.SolutionExtensionDefinerV1Impl;
import dravedor.designer.core.extension.SolutionExtensionFactory;
import dravedor.designer.core.extension.SolutionExtensionFactoryImpl;
import dravedor.designer.core.extension.SolutionExtensionGOTIdGenerator;
import dravedor.designer.core.extension.SolutionExtensionGOTIdGeneratorImpl;
import dravedor.designer.core.extension.SolutionExtensionSerializer;
import dravedor.designer.core.extension.SolutionExtensionSerializerImpl;
import dravedor.designer.core.extension.SolutionExtensionSourcePacker;
import dravedor.designer.core.extension.SolutionExtensionSourcePackerImpl;
import dravedor.designer.core.extension.SourceBasedSolutionExtensionAuthorizationManagerImpl;
import dravedor.designer.core.plugin.SolutionPluginAuthorizationManager;
import dravedor.designer.core.plugin.SolutionPluginDefiner;
import dravedor.designer.core.plugin.SolutionPluginDefinerImpl;
import dravedor.designer.core.plugin.SolutionPluginFactory;
import dravedor.designer.core.plugin.SolutionPluginFactoryImpl;
import dravedor.designer.core.plugin.SolutionPluginGOTIdGenerator;
import dravedor.designer.core.plugin.SolutionPluginGOTIdGeneratorImpl;
import dravedor.designer.core.plugin.SourceBasedSolutionPluginAuthorizationManagerImpl;
import dravedor.designer.core.solution.SolutionAuthorizationManager;
import dravedor.designer.core.solution.SolutionDefiner;
import dravedor.designer.core.solution.SolutionDefinerV1Impl;
import dravedor.designer.core.solution.SolutionFactory;
import dravedor.designer.core.solution.SolutionFactoryImpl;
import dravedor.designer.core.solution.SolutionGOTIdGenerator;
import dravedor.designer.core.solution.SolutionGOTIdGeneratorImpl;
import dravedor.designer.core.solution.SolutionSerializer;
import dravedor.designer.core.solution.SolutionSerializerImpl;
import dravedor.designer.core.solution.SolutionSourcePacker;
import dravedor.designer.core.solution.SolutionSourcePackerImpl;
import dravedor.designer.core.solution.SourceBasedSolutionAuthorizationManagerImpl;
import dravedor.designer.got.EntityManager;
import dravedor.designer.got.EntityManagerImpl;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.GOTManagerImpl;
import dravedor.designer.services.CodeService;
import dravedor.designer.services.ComponentDataTypeService;
import dravedor.designer.services.DatabaseService;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.KettleService;
import dravedor.designer.services.LayerService;
import dravedor.designer.services.ModuleService;
import dravedor.designer.services.ResolverService;
import dravedor.designer.services.SVNService;
import dravedor.designer.services.SolutionService;
import dravedor.designer.services.impl.CodeServiceImpl;
import dravedor.designer.services.impl.ComponentDataTypeServiceImpl;
import dravedor.designer.services.impl.DatabaseServiceImpl;
import dravedor.designer.services.impl.GOTServiceImpl;
import dravedor.designer.services.impl.KettleServiceImpl;
import dravedor.designer.services.impl.LayerServiceImpl;
import dravedor.designer.services.impl.ModuleServiceImpl;
import dravedor.designer.services.impl.ResolverServiceImpl;
import dravedor.designer.services.impl.SVNServiceImpl;
import dravedor.designer.services.impl.SolutionServiceImpl;
import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManagerForSolutionsImpl;
import dravedor.erp.gotmodel.core.LayeredGOTLocatorImpl;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.Datadictionary;

import java.io.File;

import org.dom4j.Element;

class DesignerManager
{

	/**
	 * FrameworkManager registers its objects first; DravedorEnvironment is read from
	 * ObjectContainer further down, so it must be present by then.
	 */
	public static void registerObjects() {
		FrameworkManager.registerObjects();
		
		// The GOT and entity managers come first, followed by id generation, entity location,
		// management and authorization, then the layered locator and the layer objects.
		ObjectContainer.registerInstance(GOTManager.class,
				new GOTManagerImpl());
		ObjectContainer.registerInstance(EntityManager.class,
				new EntityManagerImpl());

		ObjectContainer
				.registerInstance(GOTIdGenerator.class,
						new GOTLayeredIdGeneratorImpl());
		ObjectContainer.registerInstance(GOTEntityLocator.class,
				new GOTEntityLocatorImpl());
		ObjectContainer.registerInstance(GOTEntityManager.class,
				new GOTEntityManagerForSolutionsImpl());
		ObjectContainer
				.registerInstance(GOTEntityAuthorizationManager.class,
						new GOTEntityAuthorizationManagerForSolutionsImpl());
		ObjectContainer
				.registerInstance(GOTLocator.class,
						new LayeredGOTLocatorImpl());
		ObjectContainer.registerInstance(LayerLevelManager.class,
				new LayerLevelManagerImpl());
		ObjectContainer.registerInstance(LayeredEntityManager.class,
				new LayeredEntityManagerImpl());
		ObjectContainer.registerInstance(LayeredGOTEntityManager.class,
				new LayeredGOTEntityManagerForSolutionsImpl());
		ObjectContainer.registerInstance(LayerAuthorizationManager.class,
				new SourceBasedLayerAuthorizationManagerImpl());
		ObjectContainer.registerInstance(LayerFactory.class,
				new LayerFactoryImpl());
		// In this anonymous subclass the base scope switch runs first and completes before
		// LayerChainContext is moved to the same layer, solution, plugin and user, which keeps the
		// chain's edit node in step with the edit scope.
		ObjectContainer.registerInstance(LayerService.class,
				new LayerServiceImpl() {
					@Override
					public void switchEditScope(String layerName,
							String solutionName, String solutionPluginName,
							String userId) {
						super.switchEditScope(layerName, solutionName,
								solutionPluginName, userId);
						LayerChainContext.switchLayerChainEditNode(layerName,
								solutionName, solutionPluginName, userId);
					}
				});
		ObjectContainer.registerInstance(LayerSerializer.class,
				new LayerSerializerImpl());
		ObjectContainer.registerInstance(LayerSourcePacker.class,
				new LayerSourcePackerImpl());

		// These designer services are each registered as a single instance created here.
		ObjectContainer.registerInstance(ComponentDataTypeService.class,
				new ComponentDataTypeServiceImpl());
		ObjectContainer.registerInstance(CodeService.class,
				new CodeServiceImpl());
		ObjectContainer.registerInstance(DatabaseService.class,
				new DatabaseServiceImpl());
		ObjectContainer.registerInstance(ResolverService.class,
				new ResolverServiceImpl());
		ObjectContainer.registerInstance(SVNService.class,
				new SVNServiceImpl());
		ObjectContainer.registerInstance(GOTService.class,
				new GOTServiceImpl());
		ObjectContainer.registerInstance(ModuleService.class,
				new ModuleServiceImpl());
		ObjectContainer.registerInstance(KettleService.class,
				new KettleServiceImpl());

		// The container directory anchors both configuration files read below; the File(File,
		// String) constructor resolves the slash-prefixed paths as children of it.
		File containerDir = ((DravedorEnvironment) ObjectContainer
				.getInstance(DravedorEnvironment.class)).getContainerDir();
		// 获取开发环境的数据区标识
		File dataAreaFile = new File(containerDir,
				"/WEB-INF/config/DataArea.xml");
		// The XPath picks the property named dravedor.framework.data.dev_data_area under
		// general-configuration. If it is absent, selectSingleNode returns null and getText throws
		// a NullPointerException, which stops registration with the earlier objects already in
		// place.
		String devDataArea = FileUtils.readFileToDocument(dataAreaFile)
				.getRootElement()
				.selectSingleNode(
						"./general-configuration/property[@name='dravedor.framework.data.dev_data_area']")
				.getText();
		// Example: a data area text of dev resolves to WEB-INF/config/dataArea/dataArea.dev.xml,
		// and the text is used exactly as read, without trimming.
		File file = new File(containerDir, String.format(
				"/WEB-INF/config/dataArea/dataArea.%s.xml", devDataArea));
		Element dataAreaConfigurationElement = FileUtils
				.readFileToDocument(file).getRootElement();

		// The session-factory element under hibernate-configuration supplies all three connection
		// values, each found through its name attribute; a missing one fails the same way as
		// above.
		Element sessionFactoryElement = (Element) dataAreaConfigurationElement
				.selectSingleNode("./hibernate-configuration/session-factory");
		String jdbcUrl = sessionFactoryElement.selectSingleNode(
				String.format("./property[@name='%s']",
						"hibernate.connection.url")).getText();
		String jdbcUsername = sessionFactoryElement.selectSingleNode(
				String.format("./property[@name='%s']",
						"hibernate.connection.username")).getText();
		String jdbcPassword = sessionFactoryElement.selectSingleNode(
				String.format("./property[@name='%s']",
						"hibernate.connection.password")).getText();
		// DesignerServer.db_ignoreRegexs is passed along with the connection values, and the
		// resulting Database is shared through the container.
		Database database = DatabaseFactory.createDatabase(jdbcUrl,
				jdbcUsername, jdbcPassword, DesignerServer.db_ignoreRegexs);
		ObjectContainer.registerInstance(Database.class, database);
		// The data dictionary is bound to the designer's own implementation right after the
		// Database.
		ObjectContainer.registerInstance(Datadictionary.class,
				new DesignerDatadictionaryImpl());

		// The solution group registers its id generator, definer, serializer, source packer,
		// factory, authorization manager and service, all after the Database.
		ObjectContainer.registerInstance(SolutionGOTIdGenerator.class,
				new SolutionGOTIdGeneratorImpl());
		ObjectContainer.registerInstance(SolutionDefiner.class,
				new SolutionDefinerV1Impl());
		ObjectContainer.registerInstance(SolutionSerializer.class,
				new SolutionSerializerImpl());
		ObjectContainer.registerInstance(SolutionSourcePacker.class,
				new SolutionSourcePackerImpl());
		ObjectContainer.registerInstance(SolutionFactory.class,
				new SolutionFactoryImpl());
		ObjectContainer.registerInstance(SolutionAuthorizationManager.class,
				new SourceBasedSolutionAuthorizationManagerImpl());
		ObjectContainer.registerInstance(SolutionService.class,
				new SolutionServiceImpl());

		// The plugin group registers an id generator, definer, factory and authorization manager.
		ObjectContainer.registerInstance(
				SolutionPluginGOTIdGenerator.class,
				new SolutionPluginGOTIdGeneratorImpl());
		ObjectContainer.registerInstance(
				SolutionPluginDefiner.class,
				new SolutionPluginDefinerImpl());
		ObjectContainer.registerInstance(
				SolutionPluginFactory.class,
				new SolutionPluginFactoryImpl());
		ObjectContainer.registerInstance(
				SolutionPluginAuthorizationManager.class,
				new SourceBasedSolutionPluginAuthorizationManagerImpl());

		// The extension group registers an id generator, definer, serializer, source packer,
		// factory and authorization manager.
		ObjectContainer.registerInstance(
				SolutionExtensionGOTIdGenerator.class,
				new SolutionExtensionGOTIdGeneratorImpl());
		ObjectContainer.registerInstance(
				SolutionExtensionDefiner.class,
				new SolutionExtensionDefinerV1Impl());
		ObjectContainer.registerInstance(
				SolutionExtensionSerializer.class,
				new SolutionExtensionSerializerImpl());
		ObjectContainer.registerInstance(
				SolutionExtensionSourcePacker.class,
				new SolutionExtensionSourcePackerImpl());
		ObjectContainer.registerInstance(
				SolutionExtensionFactory.class,
				new SolutionExtensionFactoryImpl());
		ObjectContainer.registerInstance(
				SolutionExtensionAuthorizationManager.class,
				new SourceBasedSolutionExtensionAuthorizationManagerImpl());
	}

	public static void init() {
		
	}

}
