package dravedor.designer.core;

import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Element;

/**
 * 分层实体管理：查找实体在当前修改层之下的版本
 */
public interface LayeredEntityManager {
	/**
	 * @return 实体修改层之下最近的定义了该实体的层，没有时返回{@link dravedor.erp.framework.core.LayerConstants#NO_MORE_LAYER}
	 */
	String getEntityUnderlyingLayer(EntityType entityType, String entityId);

	/**
	 * @return 实体回退后的版本（修改层之下最近一层中的实体），没有时返回null
	 */
	Element getRevertalbeEntity(EntityType entityType, String entityId);
}
