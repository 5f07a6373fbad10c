package dravedor.erp.framework.core.plugin;

import java.util.List;

/**
 * 方案插件定义的管理
 */
public interface SolutionPluginDefinitionManager {
	List<SolutionPluginDefinition> getSolutionPlugins();

	boolean solutionPluginExists(String solutionPluginName);
}
