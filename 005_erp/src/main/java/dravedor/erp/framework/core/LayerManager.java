package dravedor.erp.framework.core;

/**
 * 层实例的管理：按层链构建各层的{@link Layer}实例并驱动其生命周期
 */
public interface LayerManager {
	Layer getLayer(String layerName);

	/**
	 * @return 类所在包（*.layers.&lt;层名&gt;.*）对应的层
	 */
	Layer getOwnedLayer(Class<?> gotClass);

	/**
	 * @return 层链最上层
	 */
	Layer getCurrentLayer();

	/**
	 * @return 层链最下层
	 */
	Layer getRootLayer();

	/**
	 * 从下至上注册各层的托管对象
	 */
	void registerObjects();

	/**
	 * 从下至上初始化各层
	 */
	void initLayers();

	/**
	 * 构建并初始化方案层（app）
	 */
	void initSolutionLayer();

	/**
	 * 构建并初始化方案插件层（plg）
	 */
	void initSolutionPluginLayer();

	/**
	 * 构建并初始化方案扩展层（ext）
	 */
	void initSolutionExntensionLayer();

	/**
	 * 从上至下销毁各层
	 */
	void destroyLayers();
}
