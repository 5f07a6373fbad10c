/*
 * Package mode makes SolutionLayer deploy the solution's frontend.
 */
package dravedor.erp.framework.core.solution;

/**
 * 方案的部署模式：Package为打包部署，Source为源码工程
 */
public enum SolutionDeploymentMode {
	Package, Source
}
