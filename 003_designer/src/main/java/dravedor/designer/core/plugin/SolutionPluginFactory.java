package dravedor.designer.core.plugin;

/**
 * 方案插件工厂
 */
public interface SolutionPluginFactory {
	/**
	 * 创建源码形式部署的方案插件
	 *
	 * @param solutionName 插件所挂的方案
	 * @param solutionPluginName 插件名（命名空间形式）
	 * @param solutionPluginLabel 插件标题
	 */
	void createSolutionPlugin(String solutionName, String solutionPluginName, String solutionPluginLabel);
}
