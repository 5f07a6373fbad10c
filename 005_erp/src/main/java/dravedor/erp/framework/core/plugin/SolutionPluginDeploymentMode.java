/*
 * Package mode turns on entity XML caching and frontend deployment.
 */
package dravedor.erp.framework.core.plugin;

/**
 * 方案插件的部署模式：Package为打包部署，Source为源码工程
 */
public enum SolutionPluginDeploymentMode {
	Package, Source
}
