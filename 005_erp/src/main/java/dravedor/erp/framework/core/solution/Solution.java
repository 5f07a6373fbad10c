package dravedor.erp.framework.core.solution;

/**
 * 方案的实现类（&lt;方案&gt;.layers.app.core.Application）所实现的接口，须有无参构造方法
 */
public interface Solution {
	/**
	 * 向对象容器注册方案的托管对象
	 */
	void registerObjects();

	/**
	 * 初始化方案，在注册托管对象之后调用
	 */
	void initialize();

	/**
	 * 销毁方案
	 */
	void destroy();
}
