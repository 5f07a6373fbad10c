package dravedor.designer.core.plugin;

import java.io.File;

/**
 * 方案插件源码打包
 */
public interface SolutionPluginSourcePacker {
	/**
	 * 把方案插件的服务端源码打成&lt;targetDir&gt;/plg_&lt;插件名&gt;-source.jar
	 */
	void packSolutionPluginSource(String solutionName, String solutionPluginName, File targetDir);
}
