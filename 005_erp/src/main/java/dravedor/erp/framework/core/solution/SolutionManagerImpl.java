/*
 * Supplies the solution-specific parts to the shared lifecycle support. It builds instances from
 * the solution's class loader and its definition's class name, and finds the class loader for
 * calls.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SolutionLifecycleManagerSupport;
import dravedor.erp.framework.util.ClassUtils;

/**
 * 方案实现类实例的生命周期管理，调用实例时以方案的类加载器为线程上下文类加载器
 */
public class SolutionManagerImpl extends SolutionLifecycleManagerSupport<Solution> implements SolutionManager {
	public SolutionManagerImpl() {
		super("方案", Solution.class);
	}

	protected Solution newInstance(String solutionName) {
		// The solution must be registered. For an unknown name getSolution returns null and the
		// next line throws NullPointerException.
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(solutionName);
		return newInstance(solutionName, ClassUtils.getSolutionClassLoader(solutionName), solutionDefinition.getSolutionClass());
	}

	protected ClassLoader getClassLoader(String solutionName, Solution solution) {
		return loaded(solutionName, ClassUtils.getSolutionClassLoader(solutionName));
	}
}
