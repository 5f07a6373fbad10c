package dravedor.designer.core.solution;

/**
 * 方案工厂：创建与销毁（回收）源码形式部署的方案
 */
public interface SolutionFactory {
	/**
	 * @param solutionName 方案名（命名空间形式，如dravedor.demo）
	 * @param solutionLabel 方案标题
	 * @param bindOBJ 是否捆绑OBJ层
	 * @param bindINY 是否捆绑行业层
	 */
	void createSolution(String solutionName, String solutionLabel, boolean bindOBJ, boolean bindINY);

	void recycleSolution(String solutionName);
}
