package dravedor.erp.framework.core.solution;

/**
 * 表示一个方案对其它层GOT实体的依赖关系
 */
public class SolutionGOTDependency {
}
