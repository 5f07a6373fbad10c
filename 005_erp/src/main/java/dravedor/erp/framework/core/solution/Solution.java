package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.SolutionLifecycle;

/**
 * 方案的实现类（&lt;方案&gt;.layers.app.core.Application）所实现的接口，须有无参构造方法
 */
public interface Solution extends SolutionLifecycle {
}
