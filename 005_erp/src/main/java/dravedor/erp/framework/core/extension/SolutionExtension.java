package dravedor.erp.framework.core.extension;

/**
 * 方案扩展的实现类（&lt;方案&gt;.layers.ext.core.Extension）所实现的接口，须有无参构造方法
 */
public interface SolutionExtension {
	/**
	 * 向对象容器注册扩展的托管对象
	 */
	void registerObjects();

	/**
	 * 初始化扩展，在注册托管对象之后调用
	 */
	void initialize();

	/**
	 * 销毁扩展
	 */
	void destroy();
}
