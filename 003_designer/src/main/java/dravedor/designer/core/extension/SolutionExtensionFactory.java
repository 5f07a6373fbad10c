/*
 * Creates a source-deployed extension for a named solution.
 */
package dravedor.designer.core.extension;

/**
 * 方案扩展工厂：为打包部署的方案创建源码形式部署的扩展
 */
public interface SolutionExtensionFactory {
	void createSolutionExtension(String solutionName);
}
