package dravedor.designer.core.extension;

import java.io.File;

/**
 * 方案扩展源码打包
 */
public interface SolutionExtensionSourcePacker {
	/**
	 * 把方案扩展的服务端源码打成&lt;targetDir&gt;/ext_&lt;方案名&gt;-source.jar
	 */
	void packSolutionExtensionSource(String solutionName, File targetDir);
}
