/*
 * Gives access to data dictionary entries as dom4j elements for tables, enums and data types, and
 * turns table elements into Table structures, either one by name or all at once.
 */
package info.dravedor.got.datadictionary;

import info.dravedor.got.Table;

import java.util.Collection;

import org.dom4j.Element;

/**
 * 数据字典：提供枚举、数据类型、表的GOT实体元素，并解析出表结构
 */
public interface Datadictionary {

	Collection<Table> readerTables();

	/**
	 * @return 表结构，表不存在时返回null
	 */
	Table readerTable(String tableName);

	Table parseTable(Element tableElement);

	Element getTableElement(String tableName);

	Collection<Element> getTableElements();

	Element getEnumElement(String enumName);

	Element getDataTypeElement(String dataTypeName);

	Element getDataTypeElementById(String dataTypeId);
}
