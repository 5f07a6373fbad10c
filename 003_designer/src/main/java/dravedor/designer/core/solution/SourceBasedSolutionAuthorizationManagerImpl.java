/*
 * Grants solution creation and recycling based on deployment modes, fetching each service from
 * ObjectContainer on every call.
 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionLocator;

import org.apache.commons.lang.StringUtils;

/**
 * 基于部署模式的方案权限：当前层为源码形式部署且系统中没有同名方案（目录或方案包）时可创建，源码形式部署的方案可回收
 */
public class SourceBasedSolutionAuthorizationManagerImpl implements SolutionAuthorizationManager {

	@Override
	public boolean canCreate(String solutionName) {
		// A blank name returns false before any lookup. Otherwise the current layer must be Source
		// and SolutionLocator must find no solution file for the name.
		return StringUtils.isNotBlank(solutionName)
				&& ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getDeploymentMode() == LayerDeploymentMode.Source
				&& ObjectContainer.getInstance(SolutionLocator.class).getSolutionFile(solutionName) == null;
	}

	@Override
	public boolean canRecycle(String solutionName) {
		// An unknown solution yields null and therefore false; only Source-deployed solutions may
		// be recycled.
		SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
		return solution != null && solution.getDeploymentMode() == SolutionDeploymentMode.Source;
	}
}
