/*
 * Contract for an entity being compared: its id and type, plus storing nodes and finding them by
 * unique identifier.
 */
package dravedor.designer.compare.entity;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * 用于比较的实体：按唯一标识保存实体的各节点
 */
public interface IEntity {
	String getId();

	EntityType getEntityType();

	void addNode(Node node);

	/**
	 * @return 唯一标识对应的节点，不存在时返回null
	 */
	Node findNode(String identifier);
}
