/*
 * Contract for the per-solution extension lifecycle: registration, then initialization, then
 * destruction.
 */
package dravedor.erp.framework.core.extension;

/**
 * 方案扩展实现类（{@link SolutionExtension}）实例的生命周期管理
 */
public interface SolutionExtensionManager {
	/**
	 * 构建方案扩展实现类实例并注册其托管对象
	 */
	void registerObjects(String solutionName);

	void initialize(String solutionName);

	void destroy(String solutionName);
}
