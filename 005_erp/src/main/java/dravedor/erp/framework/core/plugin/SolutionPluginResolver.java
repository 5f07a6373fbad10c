/*
 * Turns plugin directories and packages into definitions. The two predicates let callers such as
 * the locator tell which entries under a solution's directory are plugins.
 */
package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 方案插件解析器：插件定义文件ApplicationPlugin.xml（name、solutionName）位于插件目录或其model目录（model目录下的.got包）中
 */
public interface SolutionPluginResolver {
	/**
	 * 解析方案插件根目录（其下按方案分目录）中的全部插件
	 */
	List<SolutionPluginDefinition> resolveSolutionPlugins(String solutionPluginsPath) throws IOException;

	/**
	 * 解析一个插件目录或插件包
	 */
	SolutionPluginDefinition resolveSolutionPlugin(File solutionPluginFile) throws IOException;

	/**
	 * True when the entry is a plugin directory. The locator checks this only after
	 * isSolutionPluginFile returns false.
	 */
	boolean isSolutionPluginDir(File file);

	boolean isSolutionPluginFile(File file);
}
