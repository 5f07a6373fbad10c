/*
 * Serves the data dictionary's table, enum and data type lookups from the designer's GOT model.
 * The GOTManager is fetched from ObjectContainer on every call rather than cached, so lookups
 * follow whatever instance is currently registered.
 */
package dravedor.designer.core;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import info.dravedor.got.datadictionary.AbstractDatadictionary;

import java.util.Collection;

import org.dom4j.Element;

/**
 * 设计器的数据字典：枚举、数据类型、表取自设计器的GOT模型
 */
public class DesignerDatadictionaryImpl extends AbstractDatadictionary {

	@Override
	public Element getTableElement(String tableName) {
		return getGOTManager().getEntityByName(EntityType.Table, tableName);
	}

	@Override
	public Collection<Element> getTableElements() {
		return getGOTManager().getEntitys(EntityType.Table).values();
	}

	@Override
	public Element getEnumElement(String enumName) {
		return getGOTManager().getEntityByName(EntityType.Enum, enumName);
	}

	@Override
	public Element getDataTypeElement(String dataTypeName) {
		return getGOTManager().getEntityByName(EntityType.DataType, dataTypeName);
	}

	@Override
	public Element getDataTypeElementById(String dataTypeId) {
		// A null id, or an id that the layered entity manager classifies as any type other than
		// DataType, yields null. This keeps a table or enum id from being returned as a data type
		// element.
		if (dataTypeId == null
				|| ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(dataTypeId) != EntityType.DataType) {
			return null;
		}
		return getGOTManager().getEntity(dataTypeId);
	}

	private GOTManager getGOTManager() {
		return ObjectContainer.getInstance(GOTManager.class);
	}
}
