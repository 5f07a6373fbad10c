package dravedor.erp.framework.core.plugin;

/**
 * 方案插件的实现类（&lt;插件&gt;.layers.plg.core.ApplicationPlugin）所实现的接口，须有无参构造方法
 */
public interface SolutionPlugin {
	/**
	 * 向对象容器注册插件的托管对象
	 */
	void registerObjects();

	/**
	 * 初始化插件，在注册托管对象之后调用
	 */
	void initialize();

	/**
	 * 销毁插件
	 */
	void destroy();
}
