package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.SolutionLifecycle;

/**
 * 方案插件的实现类（&lt;插件&gt;.layers.plg.core.ApplicationPlugin）所实现的接口，须有无参构造方法
 */
public interface SolutionPlugin extends SolutionLifecycle {
}
