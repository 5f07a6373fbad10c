/*
 * Writes the plugin definition file into a plugin root folder.
 */
package dravedor.designer.core.plugin;

import java.io.File;

/**
 * 方案插件定义器：输出插件定义文件ApplicationPlugin.xml
 */
public interface SolutionPluginDefiner {
	void defineSolutionPlugin(File solutionPluginRootDir, String solutionName, String solutionPluginName, String solutionPluginLabel);
}
