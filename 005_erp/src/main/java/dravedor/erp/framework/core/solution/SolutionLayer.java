/*
 * Runs every registered solution through the app layer lifecycle by delegating to SolutionManager
 * by solution name, in the definition manager's order. registerObjects ensures each solution's
 * class loader exists before registering its objects. initialize and destroy each take a fresh
 * list.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.FrontendDeployer;
import dravedor.erp.framework.core.Layer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.ClassUtils;

/**
 * 方案层（app）：依次加载、初始化、销毁层中的各方案
 */
public class SolutionLayer extends Layer {

	/**
	 * 加载各方案尚未加载的类库，部署打包方案的前端，然后注册方案的托管对象
	 */
	public void registerObjects() {
		for (SolutionDefinition solution : ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions()) {
			String solutionName = solution.getSolutionName();
			// A null class loader means the solution's JARs are not loaded yet. The check avoids
			// adding a second loader.
			if (ClassUtils.getSolutionClassLoader(solutionName) == null) {
				ObjectContainer.getInstance(SolutionLibraryLoader.class).loadSolutionJARs(solutionName);
			}
			// Only Package-mode solutions have their frontend deployed.
			if (solution.getDeploymentMode() == SolutionDeploymentMode.Package) {
				ObjectContainer.getInstance(FrontendDeployer.class).deployerSolution(solutionName);
			}
			ObjectContainer.getInstance(SolutionManager.class).registerObjects(solutionName);
		}
	}

	public void initialize() {
		ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions().forEach(
				solution -> ObjectContainer.getInstance(SolutionManager.class).initialize(solution.getSolutionName()));
	}

	public void destroy() {
		ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions().forEach(
				solution -> ObjectContainer.getInstance(SolutionManager.class).destroy(solution.getSolutionName()));
	}
}
