/*
 * Decides whether a plugin may be created on a solution.
 */
package dravedor.designer.core.plugin;

/**
 * 方案插件的创建权限
 */
public interface SolutionPluginAuthorizationManager {
	boolean canCreate(String solutionName, String solutionPluginName);
}
