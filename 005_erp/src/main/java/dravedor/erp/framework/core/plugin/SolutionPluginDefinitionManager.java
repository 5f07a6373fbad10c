/*
 * Defines lookup and registration of solution plugin definitions keyed by plugin name, with
 * plugins grouped by the solution they attach to.
 */
package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * 方案插件定义的管理
 */
public interface SolutionPluginDefinitionManager {
	/**
	 * @return 方案插件定义，不存在时返回null
	 */
	SolutionPluginDefinition getSolutionPlugin(String solutionPluginName);

	/**
	 * Returns every registered plugin definition.
	 */
	List<SolutionPluginDefinition> getSolutionPlugins();

	/**
	 * @return 挂在指定方案上的方案插件
	 */
	List<SolutionPluginDefinition> getSolutionPlugins(String solutionName);

	/**
	 * Tells whether a definition is registered under the given plugin name.
	 */
	boolean solutionPluginExists(String solutionPluginName);

	/**
	 * 解析方案插件目录或插件包并登记（替换同名插件）
	 */
	SolutionPluginDefinition resolveSolutionPlugin(File solutionPluginFile);

	/**
	 * 移除挂在指定方案上的方案插件
	 *
	 * @return 被移除的方案插件
	 */
	Collection<SolutionPluginDefinition> removeSolutionPlugins(String solutionName);
}
