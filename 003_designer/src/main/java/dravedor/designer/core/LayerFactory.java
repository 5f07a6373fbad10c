package dravedor.designer.core;

/**
 * 层工厂：创建与回收（销毁）层
 */
public interface LayerFactory {
	/**
	 * 在层链最上层（方案层之下）创建新层
	 *
	 * @param layerNamespace 层命名空间
	 * @param layerName 层名称（三位小写字母）
	 * @param layerLabel 层标签
	 * @param enableSpec 是否支持框架级层级特性
	 */
	void createLayer(String layerNamespace, String layerName, String layerLabel, boolean enableSpec);

	/**
	 * 回收层：删除层的数据表、模型、源码与二进制目录
	 *
	 * @return 被删除的数据表名称
	 */
	Object recycleLayer(String layerName);
}
