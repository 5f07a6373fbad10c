/*
 * Implements Solution with empty lifecycle methods, so registering, initialising and destroying
 * this sample solution do nothing.
 */
package testsol.layers.app.core;

import dravedor.erp.framework.core.solution.Solution;

/**
 * 样例方案testsol的实现类，由测试编译到方案的binary/classes
 */
public class Application implements Solution {
	public void registerObjects() {
	}

	public void initialize() {
	}

	public void destroy() {
	}
}
