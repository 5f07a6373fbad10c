/*
 * Decides whether an extension may be created for a solution.
 */
package dravedor.designer.core.extension;

/**
 * 方案扩展的创建权限
 */
public interface SolutionExtensionAuthorizationManager {
	boolean canCreate(String solutionName);
}
