package dravedor.erp.framework.core.extension;

/**
 * 方案扩展的实现类（&lt;方案&gt;.layers.ext.core.Extension）所实现的接口
 */
public interface SolutionExtension {
}
