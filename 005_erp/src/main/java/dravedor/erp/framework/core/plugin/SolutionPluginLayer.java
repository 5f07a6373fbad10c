/*
 * Runs every registered plugin through the layer lifecycle by delegating to SolutionPluginManager
 * by plugin name. It follows the order of the definition manager's list. registerObjects first
 * ensures each plugin's class loader exists, then registers objects that are loaded through it.
 * initialize and destroy each fetch the current plugin list again.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.FrontendDeployer;
import dravedor.erp.framework.core.Layer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.ClassUtils;

/**
 * 方案插件层（plg）：依次加载、初始化、销毁层中的各方案插件
 */
public class SolutionPluginLayer extends Layer {

	/**
	 * 加载各插件尚未加载的类库，部署打包插件的前端，然后注册插件的托管对象
	 */
	public void registerObjects() {
		for (SolutionPluginDefinition solutionPlugin : ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugins()) {
			String solutionPluginName = solutionPlugin.getName();
			// A null class loader means the plugin's JARs are not loaded yet. The check avoids
			// adding a second loader for a plugin that is already loaded.
			if (ClassUtils.getSolutionPluginClassLoader(solutionPluginName) == null) {
				ObjectContainer.getInstance(SolutionPluginLibraryLoader.class).loadSolutionPluginJARs(solutionPluginName);
			}
			// Only Package-mode plugins get their frontend deployed. Source-mode plugins skip this
			// step.
			if (solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Package) {
				ObjectContainer.getInstance(FrontendDeployer.class).deployerSolutionPlugin(solutionPlugin.getSolutionName(),
						solutionPluginName);
			}
			ObjectContainer.getInstance(SolutionPluginManager.class).registerObjects(solutionPluginName);
		}
	}

	public void initialize() {
		// Each phase takes a fresh copy of the list, so a plugin registered after registerObjects
		// is also passed to initialize here.
		ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins().forEach(solutionPlugin -> ObjectContainer
				.getInstance(SolutionPluginManager.class).initialize(solutionPlugin.getName()));
	}

	public void destroy() {
		ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins().forEach(solutionPlugin -> ObjectContainer
				.getInstance(SolutionPluginManager.class).destroy(solutionPlugin.getName()));
	}
}
