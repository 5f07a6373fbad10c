package dravedor.erp.framework.core;

/**
 * 运行时加载、卸载方案（连同其方案插件和方案扩展）
 */
public interface SolutionLoader {
	/**
	 * 解析并加载方案：类库、GOT模型、前端、托管对象，然后初始化
	 */
	void loadSolution(String solutionName);

	/**
	 * 销毁并卸载方案：托管对象、GOT模型、类库和定义
	 */
	void unloadSolution(String solutionName);
}
