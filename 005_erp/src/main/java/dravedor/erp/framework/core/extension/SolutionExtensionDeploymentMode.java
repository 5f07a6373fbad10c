/*
 * Tells packed extensions apart from directory-based ones; when both exist for one solution, the
 * resolver's scan keeps the Package one.
 */
package dravedor.erp.framework.core.extension;

/**
 * 方案扩展的部署模式：Package为打包部署，Source为源码工程
 */
public enum SolutionExtensionDeploymentMode {
	Package, Source
}
