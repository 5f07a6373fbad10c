/*
 * Holds one entity's type, id and name, plus its nodes keyed by each node's identifier, so the
 * comparison can pair nodes by identifier.
 */
package dravedor.designer.compare.entity;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.LinkedHashMap;
import java.util.Map;

public class Entity implements IEntity {
	private EntityType entityType;
	private String entityId;
	private String entityName;
	/**
	 * The LinkedHashMap keeps nodes in insertion order. A second node with the same identifier
	 * replaces the earlier value but keeps that entry's original position.
	 */
	private final Map<String, Node> nodes = new LinkedHashMap<>();

	@Override
	public String getId() {
		return entityId;
	}

	@Override
	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	@Override
	public void addNode(Node node) {
		nodes.put(node.getIdentifier(), node);
	}

	@Override
	public Node findNode(String identifier) {
		return nodes.get(identifier);
	}
}
