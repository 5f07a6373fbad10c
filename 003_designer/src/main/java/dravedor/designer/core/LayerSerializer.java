package dravedor.designer.core;

/**
 * 层序列化：把源码部署的层打成.lyr层包
 */
public interface LayerSerializer {
	/**
	 * 打包层到&lt;工启根目录&gt;/BakProject
	 *
	 * @param layerName 层名称
	 * @param version 层包版本
	 * @param multiLayer 是否同时打包其下源码部署的各层
	 */
	void packLayer(String layerName, String version, boolean multiLayer);
}
