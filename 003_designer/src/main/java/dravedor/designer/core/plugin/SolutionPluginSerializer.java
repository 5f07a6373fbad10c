/*
 * Packs a source-deployed solution plugin into a versioned .plugin archive.
 */
package dravedor.designer.core.plugin;

/**
 * 方案插件序列化：把源码形式部署的方案插件打成&lt;工启根目录&gt;/BakProject/&lt;插件名&gt;.plugin
 */
public interface SolutionPluginSerializer {
	void packSolutionPlugin(String solutionName, String solutionPluginName, String version);
}
