/*
 * Lifecycle calls for solution implementation instances, keyed by solution name.
 */
package dravedor.erp.framework.core.solution;

/**
 * 方案实现类（{@link Solution}）实例的生命周期管理
 */
public interface SolutionManager {
	/**
	 * 构建方案实现类实例并注册其托管对象
	 */
	void registerObjects(String solutionName);

	void initialize(String solutionName);

	void destroy(String solutionName);
}
