/*
 * Runs the lifecycle of every known extension in the ext layer, in the order the definition
 * manager lists them. registerObjects prepares each extension's libraries and front end before
 * registering it, while initialize and destroy just pass each name to SolutionExtensionManager.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.FrontendDeployer;
import dravedor.erp.framework.core.Layer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.ClassUtils;

/**
 * 方案扩展层（ext）：依次加载、初始化、销毁层中的各方案扩展
 */
public class SolutionExtensionLayer extends Layer {

	/**
	 * 加载各扩展尚未加载的类库，部署打包扩展的前端，然后注册扩展的托管对象
	 */
	public void registerObjects() {
		for (SolutionExtensionDefinition solutionExtension : ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions()) {
			String solutionName = solutionExtension.getSolutionName();
			// Libraries are loaded only when no class loader exists yet for the solution; an
			// existing loader is reused.
			if (ClassUtils.getSolutionExtensionClassLoader(solutionName) == null) {
				ObjectContainer.getInstance(SolutionExtensionLibraryLoader.class).loadSolutionExtensionJARs(solutionName);
			}
			// Only packaged extensions have their front end deployed here.
			if (solutionExtension.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
				ObjectContainer.getInstance(FrontendDeployer.class).deployerSolutionExtension(solutionName);
			}
			// Registration comes after library loading, so the extension's classes are in place
			// before its instance is created.
			ObjectContainer.getInstance(SolutionExtensionManager.class).registerObjects(solutionName);
		}
	}

	public void initialize() {
		ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions().forEach(solutionExtension -> ObjectContainer
				.getInstance(SolutionExtensionManager.class).initialize(solutionExtension.getSolutionName()));
	}

	public void destroy() {
		// Destroy visits extensions in the same order as initialize, not in reverse.
		ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions().forEach(solutionExtension -> ObjectContainer
				.getInstance(SolutionExtensionManager.class).destroy(solutionExtension.getSolutionName()));
	}
}
