/*
 * Turns solution directories and packages into definitions. The predicates classify single entries
 * under the solutions root.
 */
package dravedor.erp.framework.core.solution;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 方案解析器：方案以目录（源码部署）或.app方案包（打包部署）放在方案根目录下
 */
public interface SolutionResolver {
	/**
	 * 解析方案根目录下的全部方案
	 */
	List<SolutionDefinition> resolveSolutions(String solutionsPath) throws IOException;

	/**
	 * 解析一个方案目录或方案包
	 */
	SolutionDefinition resolveSolution(File solutionPath) throws IOException;

	/**
	 * @return 方案根目录下是否存在方案
	 */
	boolean haveSolutions(File solutionRootDir);

	/**
	 * True when the entry is a solution directory rather than a package file.
	 */
	boolean isSolutionDir(File file);

	boolean isSolutionFile(File file);
}
