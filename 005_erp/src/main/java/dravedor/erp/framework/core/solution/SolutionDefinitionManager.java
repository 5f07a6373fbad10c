/*
 * Defines lookup and registration of solution definitions keyed by solution name.
 */
package dravedor.erp.framework.core.solution;

import java.io.File;
import java.util.List;

/**
 * 方案定义的管理
 */
public interface SolutionDefinitionManager {
	/**
	 * @return 方案定义，不存在时返回null
	 */
	SolutionDefinition getSolution(String solutionName);

	/**
	 * Returns every registered solution definition.
	 */
	List<SolutionDefinition> getSolutions();

	boolean solutionExists(String solutionName);

	/**
	 * 解析方案目录或方案包并登记（替换同名方案）
	 */
	SolutionDefinition resolveSolution(File solutionFile);

	/**
	 * Drops the named solution's registration only.
	 */
	void removeSolution(String solutionName);
}
