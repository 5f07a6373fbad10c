/*
 * Enumerates the two forms a resolved layer can take; a .lyr file resolves as Package.
 */
package dravedor.erp.framework.core;

/**
 * 层级的部署模式：Package为打包部署，Source为源码工程
 */
public enum LayerDeploymentMode {
	Package, Source
}
