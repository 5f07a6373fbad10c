package dravedor.designer.core.solution;

import java.io.File;

/**
 * 方案源码打包
 */
public interface SolutionSourcePacker {
	/**
	 * 把方案的服务端源码打成&lt;targetDir&gt;/app_&lt;方案名&gt;-source.jar
	 */
	void packSolutionSource(String solutionName, File targetDir);
}
