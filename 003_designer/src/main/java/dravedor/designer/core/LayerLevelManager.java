package dravedor.designer.core;

/**
 * 层级管理
 */
public interface LayerLevelManager {
	/**
	 * @return 层在层链中的级别：最下层为0，方案层、方案插件层、方案扩展层为4、5、6
	 */
	int getLayerLevel(String layerName);
}
