/*
 * Creates a source-deployed extension for a packaged solution. After the authorization check, it
 * writes the definition file and creates the model, binary, source and client source folders at
 * paths given by SolutionExtensionLocator for the same solution name. It then registers the new
 * extension and resolves the layer chain again only when the extension layer is not yet part of
 * it.
 */
package dravedor.designer.core.extension;

import dravedor.designer.core.LayerProjectHelper;
import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtension;
import dravedor.erp.framework.core.extension.SolutionExtensionConstants;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;

/**
 * 方案扩展工厂：扩展目录为&lt;方案扩展根目录&gt;/&lt;方案名&gt;，源码在&lt;工启根目录&gt;/Project/Server/LayerProject/ext_&lt;方案名&gt;，
 * 实现类为&lt;方案名&gt;.layers.ext.core.Extension
 */
public class SolutionExtensionFactoryImpl implements SolutionExtensionFactory {
	private static Logger log = Logger.getLogger(SolutionExtensionFactoryImpl.class);

	@Override
	public void createSolutionExtension(String solutionName) {
		log.info(String.format("开始创建方案扩展：%s", solutionName));
		// Refuses with a WARN exception before any file or folder is created, so a refused call
		// writes nothing.
		if (!ObjectContainer.getInstance(SolutionExtensionAuthorizationManager.class).canCreate(solutionName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("无法为%s方案创建扩展：方案须以打包形式部署且尚无扩展", solutionName));
		}
		SolutionExtensionLocator locator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
		File extensionDir = locator.getSolutionExtensionRoot(solutionName);
		// Every new extension starts with the default extension version constant.
		ObjectContainer.getInstance(SolutionExtensionDefiner.class).defineSolutionExtension(extensionDir, solutionName,
				SolutionExtensionConstants.SOLUTION_EXTENSION_DEFAULT_VERSION);
		LayerProjectHelper.createModelDirs(locator.getSolutionExtensionModelDir(solutionName), LayerConstants.SOLUTION_EXTENSION_LAYER,
				LayerConstants.SOLUTION_EXTENSION_LAYER_LEVEL);
		LayerProjectHelper.createBinaryDirs(locator.getSolutionExtensionBinaryDir(solutionName));
		// Generated source uses the package <solution>.layers.<extension layer name>, with a class
		// named Extension based on SolutionExtension.
		LayerProjectHelper.createSourceDirs(locator.getSolutionExtensionSourceDir(solutionName),
				solutionName + ".layers." + LayerConstants.SOLUTION_EXTENSION_LAYER, "Extension", SolutionExtension.class.getName(), false);
		// Dots in the solution name become slashes in the client path, so solution a.b gives
		// /a/b/layers/ followed by the extension layer name.
		LayerProjectHelper.createClientSourceDirs(locator.getSolutionExtensionClientSourceRootDir(solutionName),
				locator.getSolutionExtensionClientSourceDir(solutionName), "ext/" + solutionName,
				String.format("/%s/layers/%s", solutionName.replace('.', '/'), LayerConstants.SOLUTION_EXTENSION_LAYER));

		ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).resolveSolutionExtension(extensionDir);
		LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// The layer chain is resolved again only when the extension layer is missing from it.
		if (!definationManager.layerExists(LayerConstants.SOLUTION_EXTENSION_LAYER)) {
			definationManager.resolveLayers();
		}
		log.info(String.format("成功创建方案扩展：%s", solutionName));
	}
}
