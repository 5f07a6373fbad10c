/*
 * Create and recycle permission checks for a solution, each given its name.
 */
package dravedor.designer.core.solution;

/**
 * 方案的创建与回收权限
 */
public interface SolutionAuthorizationManager {
	boolean canCreate(String solutionName);

	boolean canRecycle(String solutionName);
}
