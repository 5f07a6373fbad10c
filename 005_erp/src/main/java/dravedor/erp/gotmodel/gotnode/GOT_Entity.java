/*
 * Common state of parsed GOT entities. Dom4jParserBase fills id, name, created and modified layers
 * and the source XML, and each subclass names its EntityType.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * <p>描述：GOT实体基类</p>
 */
public abstract class GOT_Entity {

	protected String id;

	protected String name;

	protected String createdLayer;

	protected String modifiedLayer;

	/**
	 * 实体的XML文本
	 */
	protected String entityXml;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCreatedLayer() {
		return createdLayer;
	}

	public String getModifiedLayer() {
		return modifiedLayer;
	}

	public String getEntityXml() {
		return entityXml;
	}

	public abstract EntityType getEntityType();
}
