/*
 * Publishes the front-end resources of deployed solutions, solution plugins and solution
 * extensions to the client directory.
 */
package dravedor.erp.framework.core;

/**
 * 前端部署：将打包部署的方案、方案插件、方案扩展中的前端资源发布到客户端目录
 */
public interface FrontendDeployer {
	void deployerSolution(String solutionName);

	void deployerSolutionPlugin(String solutionName, String solutionPluginName);

	void deployerSolutionExtension(String solutionName);
}
