/*
 * Populates ObjectContainer for the designer side. registerObjects points the g3.dir system
 * property at the project base path and calls FrameworkManager.registerObjects. It then registers
 * implementations for the environment, GOT lookup, layers, solutions, solution plugins, solution
 * extensions and the Eclipse project manager. Later code fetches these through
 * ObjectContainer.getInstance, as EclipseProjectManagerImpl does, so registerObjects has to run
 * before any of them are looked up.
 */
package dravedor.gdt.core;

import dravedor.designer.core.LayerAuthorizationManager;
import dravedor.designer.core.LayerFactory;
import dravedor.designer.core.LayerDefinerImpl;
import dravedor.designer.core.LayerFactoryImpl;
import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.core.LayerLevelManagerImpl;
import dravedor.designer.core.LayerSerializer;
import dravedor.designer.core.LayerSerializerImpl;
import dravedor.designer.core.LayerSourcePacker;
import dravedor.designer.core.LayerSourcePackerImpl;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.core.LayeredEntityManagerImpl;
import dravedor.designer.core.SourceBasedLayerAuthorizationManagerImpl;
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
import dravedor.designer.core.plugin.SolutionPluginSerializer;
import dravedor.designer.core.plugin.SolutionPluginSerializerImpl;
import dravedor.designer.core.plugin.SolutionPluginSignature;
import dravedor.designer.core.plugin.SolutionPluginSignatureImpl;
import dravedor.designer.core.plugin.SolutionPluginSourcePacker;
import dravedor.designer.core.plugin.SolutionPluginSourcePackerImpl;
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
import dravedor.designer.core.solution.SolutionSignature;
import dravedor.designer.core.solution.SolutionSignatureImpl;
import dravedor.designer.core.solution.SolutionSourcePacker;
import dravedor.designer.core.solution.SolutionSourcePackerImpl;
import dravedor.designer.core.solution.SourceBasedSolutionAuthorizationManagerImpl;
import dravedor.designer.services.LayerService;
import dravedor.designer.services.SolutionService;
import dravedor.designer.services.impl.LayerServiceImpl;
import dravedor.designer.services.impl.SolutionServiceImpl;
import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManagerForSolutionsImpl;
import dravedor.erp.gotmodel.core.LayeredGOTLocatorImpl;
import dravedor.gdt.ProjectConstants;

public final class GDTManager {

	/**
	 * The property is set before FrameworkManager.registerObjects runs and before any
	 * implementation below is constructed, so code run during those steps can already read it.
	 */
	public static void registerObjects() {
		System.setProperty("g3.dir", ProjectConstants.getBasePath()
				.getAbsolutePath());
		FrameworkManager.registerObjects();

		// The environment is built from the same base path that g3.dir is set to, so both refer to
		// one root directory.
		ObjectContainer.registerInstance(DravedorEnvironment.class,
				new MultiDataAreaDravedorServerEnvironmentImpl(ProjectConstants
						.getBasePath()));

		ObjectContainer.registerInstance(GOTLocator.class,
				new LayeredGOTLocatorImpl());
		ObjectContainer.registerInstance(LayeredGOTEntityManager.class,
				new LayeredGOTEntityManagerForSolutionsImpl());

		// Layer support registers level and entity managers, then the authorization manager,
		// factory, definer, serializer, source packer and service for layers.
		ObjectContainer.registerInstance(LayerLevelManager.class,
				new LayerLevelManagerImpl());
		ObjectContainer.registerInstance(LayeredEntityManager.class,
				new LayeredEntityManagerImpl());

		ObjectContainer.registerInstance(LayeredGOTEntityManager.class,
				new LayeredGOTEntityManagerForSolutionsImpl());
		// Each authorization manager registered in this method, for layers, solutions, plugins and
		// extensions, is the source-based implementation of its kind.
		ObjectContainer.registerInstance(LayerAuthorizationManager.class,
				new SourceBasedLayerAuthorizationManagerImpl());
		ObjectContainer.registerInstance(LayerFactory.class,
				new LayerFactoryImpl());
		ObjectContainer.registerInstance(LayerDefiner.class,
				new LayerDefinerImpl());
		ObjectContainer.registerInstance(LayerSerializer.class,
				new LayerSerializerImpl());
		ObjectContainer.registerInstance(LayerSourcePacker.class,
				new LayerSourcePackerImpl());
		ObjectContainer.registerInstance(LayerService.class,
				new LayerServiceImpl());

		// Solution相关
		ObjectContainer.registerInstance(SolutionGOTIdGenerator.class,
				new SolutionGOTIdGeneratorImpl());
		// Solutions get the same roles as layers plus an id generator and a signature, with the V1
		// definer registered.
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
		ObjectContainer.registerInstance(SolutionSignature.class,
				new SolutionSignatureImpl());

		// SolutionPlugin相关
		ObjectContainer.registerInstance(SolutionPluginGOTIdGenerator.class,
				new SolutionPluginGOTIdGeneratorImpl());
		// Plugins register the same roles as solutions except for a service, with their own
		// signature implementation.
		ObjectContainer.registerInstance(SolutionPluginDefiner.class,
				new SolutionPluginDefinerImpl());
		ObjectContainer.registerInstance(SolutionPluginSerializer.class,
				new SolutionPluginSerializerImpl());
		ObjectContainer.registerInstance(SolutionPluginSourcePacker.class,
				new SolutionPluginSourcePackerImpl());
		ObjectContainer.registerInstance(SolutionPluginFactory.class,
				new SolutionPluginFactoryImpl());
		ObjectContainer.registerInstance(SolutionPluginAuthorizationManager.class,
				new SourceBasedSolutionPluginAuthorizationManagerImpl());
		ObjectContainer.registerInstance(SolutionPluginSignature.class,
				new SolutionPluginSignatureImpl());

		// SolutionExtension相关
		ObjectContainer.registerInstance(SolutionExtensionGOTIdGenerator.class,
				new SolutionExtensionGOTIdGeneratorImpl());
		// Extensions register an id generator, the V1 definer, a serializer, a source packer, a
		// factory and an authorization manager, with neither a service nor a signature.
		ObjectContainer.registerInstance(SolutionExtensionDefiner.class,
				new SolutionExtensionDefinerV1Impl());
		ObjectContainer.registerInstance(SolutionExtensionSerializer.class,
				new SolutionExtensionSerializerImpl());
		ObjectContainer.registerInstance(SolutionExtensionSourcePacker.class,
				new SolutionExtensionSourcePackerImpl());
		ObjectContainer.registerInstance(SolutionExtensionFactory.class,
				new SolutionExtensionFactoryImpl());
		ObjectContainer.registerInstance(SolutionExtensionAuthorizationManager.class,
				new SourceBasedSolutionExtensionAuthorizationManagerImpl());

		// Its methods fetch LayerDefinationManager, LayerLocator and the solution, plugin and
		// extension locators from the container, and none of these is registered in this method.
		ObjectContainer.registerInstance(IDEProjectManager.class,
				new EclipseProjectManagerImpl());
	}
}
