package dravedor.designer.core.solution;

import java.io.File;

/**
 * 方案序列化：把源码形式部署的方案打成.app方案包
 */
public interface SolutionSerializer {
	/**
	 * @param solutionName 方案名
	 * @param version 方案包版本
	 * @param targetDir 输出目录，方案包为&lt;targetDir&gt;/&lt;方案名&gt;.app
	 */
	void packSolution(String solutionName, String version, File targetDir);
}
