/*
 * Read access to the resolved layer chain by name, level and position, plus resolveLayers to read
 * the chain again.
 */
package dravedor.erp.framework.core;

/**
 * 框架层级定义的管理
 */
public interface LayerDefinationManager {
	/**
	 * 当前运行时环境所在的层级
	 */
	LayerDefination getCurrentLayer();

	/**
	 * 层链最下层的层级
	 */
	LayerDefination getRootLayer();

	/**
	 * @return 层级定义，层链中不存在时返回null
	 */
	LayerDefination getLayer(String layerName);

	/**
	 * True exactly when getLayer finds the name in the chain.
	 */
	boolean layerExists(String layerName);

	/**
	 * @return 层级在层链中的级别：最下层为0，方案层、方案插件层、方案扩展层固定为4、5、6
	 */
	int getLayerLevel(String layerName);

	/**
	 * 重新解析层部署根目录下的层链
	 */
	void resolveLayers();
}
