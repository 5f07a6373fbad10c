/*
 * Allows an extension to be created only when the current layer is source-deployed, the solution
 * exists and is packaged, and the locator finds no extension file for it.
 */
package dravedor.designer.core.extension;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;

/**
 * 基于部署模式的方案扩展权限：当前层为源码形式部署、方案以打包形式部署且尚无扩展（目录或扩展包）时可创建
 */
public class SourceBasedSolutionExtensionAuthorizationManagerImpl implements SolutionExtensionAuthorizationManager {

	@Override
	public boolean canCreate(String solutionName) {
		SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
		// The conditions are checked left to right with short-circuiting, so the solution's mode
		// is read only after the null check, and the extension lookup runs last.
		return ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getDeploymentMode() == LayerDeploymentMode.Source
				&& solution != null && solution.getDeploymentMode() == SolutionDeploymentMode.Package
				&& ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionFile(solutionName) == null;
	}
}
