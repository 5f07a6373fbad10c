package dravedor.designer.core;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * GOT实体ID生成器
 */
public interface GOTIdGenerator {
	/**
	 * 生成编辑层中新实体的ID
	 *
	 * @param layerName 编辑层
	 * @param solutionName 编辑方案（方案层、方案扩展层）
	 * @param solutionPluginName 编辑方案插件（方案插件层）
	 * @param type 实体类型
	 */
	String getId(String layerName, String solutionName, String solutionPluginName, EntityType type);
}
