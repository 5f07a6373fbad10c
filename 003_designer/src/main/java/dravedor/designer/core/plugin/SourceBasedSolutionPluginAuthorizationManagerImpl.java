/*
 * Decides whether a solution plugin may be created; every service is fetched afresh from
 * ObjectContainer on each call and the checks short-circuit in order.
 */
package dravedor.designer.core.plugin;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;

/**
 * 基于部署模式的方案插件权限：当前层为源码形式部署、方案存在且系统中没有同名插件（目录或插件包）时可创建
 */
public class SourceBasedSolutionPluginAuthorizationManagerImpl implements SolutionPluginAuthorizationManager {

	@Override
	public boolean canCreate(String solutionName, String solutionPluginName) {
		// The current layer must be Source, the solution must exist and no plugin definition may
		// have the name. Only then are the solution's plugin files listed: for plugin name p, a
		// file named p or p.plugin blocks creation.
		return ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getDeploymentMode() == LayerDeploymentMode.Source
				&& ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(solutionName)
				&& !ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).solutionPluginExists(solutionPluginName)
				&& ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginFiles(solutionName).stream()
						.noneMatch(file -> file.getName().equals(solutionPluginName) || file.getName().equals(solutionPluginName + ".plugin"));
	}
}
