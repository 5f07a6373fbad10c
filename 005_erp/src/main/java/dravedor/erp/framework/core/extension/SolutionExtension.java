package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.SolutionLifecycle;

/**
 * 方案扩展的实现类（&lt;方案&gt;.layers.ext.core.Extension）所实现的接口，须有无参构造方法
 */
public interface SolutionExtension extends SolutionLifecycle {
}
