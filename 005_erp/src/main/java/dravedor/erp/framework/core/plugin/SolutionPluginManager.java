/*
 * Lifecycle calls for plugin implementation instances, each keyed by plugin name.
 */
package dravedor.erp.framework.core.plugin;

/**
 * 方案插件实现类（{@link SolutionPlugin}）实例的生命周期管理
 */
public interface SolutionPluginManager {
	/**
	 * 构建插件实现类实例并注册其托管对象
	 */
	void registerObjects(String solutionPluginName);

	void initialize(String solutionPluginName);

	void destroy(String solutionPluginName);
}
