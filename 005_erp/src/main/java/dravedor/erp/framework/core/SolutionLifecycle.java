package dravedor.erp.framework.core;

/**
 * 方案、方案插件与方案扩展的实现类共同的生命周期，实现类须有无参构造方法
 */
public interface SolutionLifecycle {
	/**
	 * 向对象容器注册托管对象
	 */
	void registerObjects();

	/**
	 * 初始化，在注册托管对象之后调用
	 */
	void initialize();

	/**
	 * 销毁
	 */
	void destroy();
}
