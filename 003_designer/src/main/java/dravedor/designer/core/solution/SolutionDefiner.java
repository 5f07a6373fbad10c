package dravedor.designer.core.solution;

import dravedor.erp.framework.core.solution.SolutionGOTDependency;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;

import java.io.File;
import java.util.List;

/**
 * 方案定义器：输出方案定义文件Application.xml
 */
public interface SolutionDefiner {
	/**
	 * @param solutionRootDir 方案根目录
	 * @param mngGroup 方案的管理分组
	 * @param layerDependencies 方案依赖的层
	 * @param gotDependencies 方案依赖的下层GOT实体
	 */
	void defineSolution(File solutionRootDir, String solutionId, String solutionName, String solutionLabel, String solutionVersion,
			String mngGroup, List<SolutionLayerDependency> layerDependencies, List<SolutionGOTDependency> gotDependencies);
}
