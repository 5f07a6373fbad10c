/*
 * Sample Solution implementation for the gdtsol solution; its three lifecycle methods have empty
 * bodies.
 */
package gdtsol.layers.app.core;

import dravedor.erp.framework.core.solution.Solution;

/**
 * 样例方案gdtsol的实现类（方案源码，打包时放入源码包）
 */
public class Application implements Solution {
	public void registerObjects() {
	}

	public void initialize() {
	}

	public void destroy() {
	}
}
