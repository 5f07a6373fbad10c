/*
 * Builds Table models from Table entity XML: each TableField element becomes a TableField, with
 * String length and Decimal scale taken from the field or from the chain of data types it extends,
 * and a Component field is expanded into array items typed by their RefDataType. Every table gets
 * a PRIMARY index on RecId, and only the field named RecId is auto-increment. TableIndex elements
 * become secondary indexes whose items refer to fields by id. Elements are found through
 * getTableElements, getTableElement, getDataTypeElementById and getDataTypeElement.
 */
package info.dravedor.got.datadictionary;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.utils.GOTPropertyUtils;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 数据字典基类：由Table实体XML解析表结构，字段的字符串长度、小数位数及维度项取自继承的数据类型
 */
public abstract class AbstractDatadictionary implements Datadictionary {

	private static final String REC_ID = "RecId";

	@Override
	public Collection<Table> readerTables() {
		// Tables are parsed concurrently, so parseTable and the lookups it calls must allow
		// concurrent calls; for an ordered source the list keeps its order.
		return getTableElements().parallelStream().map(this::parseTable).collect(Collectors.toList());
	}

	@Override
	public Table readerTable(String tableName) {
		Element tableElement = getTableElement(tableName);
		return tableElement == null ? null : parseTable(tableElement);
	}

	@Override
	public Table parseTable(Element tableElement) {
		if (tableElement == null) {
			return null;
		}
		Table table = new Table(tableElement.attributeValue("id"), tableElement.attributeValue("name"));
		List<Element> fieldElements = tableElement.selectNodes("./TableFields/TableField");
		for (Element fieldElement : fieldElements) {
			// valueOf throws IllegalArgumentException for a type name that is not a GOTDataType.
			GOTDataType dataType = GOTDataType.valueOf(fieldElement.attributeValue("type"));
			String fieldName = fieldElement.attributeValue("name");
			// A value that is not an integer fails with NumberFormatException.
			int maxLength = dataType == GOTDataType.String ? Integer.parseInt(getInheritedPropertyValue(fieldElement, "StringSize")) : 0;
			int scale = dataType == GOTDataType.Decimal ? Integer.parseInt(getInheritedPropertyValue(fieldElement, "NumOfDecimals")) : 0;
			// Clob and Blob are always nullable, Date, Time and DateTime are nullable unless
			// NotNull is true, and all other types are not nullable.
			boolean allowNull = dataType == GOTDataType.Clob || dataType == GOTDataType.Blob
					|| (dataType == GOTDataType.Date || dataType == GOTDataType.Time || dataType == GOTDataType.DateTime)
							&& !Boolean.parseBoolean(GOTPropertyUtils.getPropertyValue(fieldElement, "NotNull"));
			TableField tableField = new TableField(table, fieldElement.attributeValue("id"), fieldName, dataType, maxLength, scale,
					allowNull, REC_ID.equals(fieldName));
			if (dataType == GOTDataType.Component) {
				Element componentDataType = getExtendsDataType(fieldElement);
				if (componentDataType == null) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("表【%s】字段【%s】继承的组件数据类型不存在", table.getTableName(), fieldName));
				}
				List<Element> itemElements = componentDataType.selectNodes("./DataTypeArray/DataTypeArrayItem");
				for (Element itemElement : itemElements) {
					Element refDataType = getDataTypeElementById(GOTPropertyUtils.getPropertyAttributeValue(itemElement, "RefDataType", "refentityid"));
					if (refDataType == null) {
						throw new ERPException(ERPExceptionType.ERROR, String.format("表【%s】字段【%s】维度项【%s】的数据类型不存在",
								table.getTableName(), fieldName, itemElement.attributeValue("name")));
					}
					GOTDataType itemDataType = GOTDataType.valueOf(refDataType.attributeValue("type"));
					tableField.addArrayItem(itemElement.attributeValue("id"), itemElement.attributeValue("name"), itemDataType,
							itemDataType == GOTDataType.String ? Integer.parseInt(getInheritedPropertyValue(refDataType, "StringSize")) : 0,
							itemDataType == GOTDataType.Decimal ? Integer.parseInt(getInheritedPropertyValue(refDataType, "NumOfDecimals")) : 0);
				}
			}
			table.getTableFields().add(tableField);
		}

		// The primary key is RecId whatever the XML says, even when the table has no RecId field.
		TableIndex primaryIndex = new TableIndex(table.getTableName(), null, TableIndex.PRIMARY, true);
		primaryIndex.addIndexField(REC_ID);
		table.setPrimaryIndex(primaryIndex);
		List<Element> indexElements = tableElement.selectNodes("./TableIndexes/TableIndex");
		for (Element indexElement : indexElements) {
			TableIndex tableIndex = new TableIndex(table.getTableName(), indexElement.attributeValue("id"), indexElement.attributeValue("name"),
					Boolean.parseBoolean(GOTPropertyUtils.getPropertyValue(indexElement, "Unique")));
			List<Element> itemElements = indexElement.elements("TableIndexItem");
			for (Element itemElement : itemElements) {
				Element fieldProperty = GOTPropertyUtils.getProperty(itemElement, "Field");
				// innerid is used when present; refinnerid is the fallback when innerid is empty.
				String fieldId = fieldProperty == null ? null
						: StringUtils.defaultIfEmpty(fieldProperty.attributeValue("innerid"), fieldProperty.attributeValue("refinnerid"));
				TableField tableField = table.getTableFieldById(fieldId);
				if (tableField == null) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("表【%s】索引【%s】的索引列字段不存在", table.getTableName(), tableIndex.getIndexName()));
				}
				String arrayItem = GOTPropertyUtils.getPropertyValue(itemElement, "ArrayItem");
				// An ArrayItem on a field that is not a Component is ignored and the whole field
				// is indexed.
				if (tableField.getDataType() == GOTDataType.Component && StringUtils.isNotBlank(arrayItem)) {
					tableIndex.addIndexField(tableField.getFieldName(), arrayItem);
				} else {
					tableIndex.addIndexField(tableField.getFieldName());
				}
			}
			table.getTableIndexs().add(tableIndex);
		}
		return table;
	}

	/**
	 * 取字段或数据类型的属性值，为空时沿继承（Extends）的数据类型向上查找
	 */
	private String getInheritedPropertyValue(Element element, String propertyName) {
		// A field without StringSize that extends a type whose own StringSize is 50 yields 50; the
		// walk ends when no Extends resolves, and then the exception below is thrown.
		for (Element current = element; current != null; current = getExtendsDataType(current)) {
			String value = GOTPropertyUtils.getPropertyValue(current, propertyName);
			if (StringUtils.isNotBlank(value)) {
				return value;
			}
		}
		throw new ERPException(ERPExceptionType.ERROR, String.format("【%s】及其继承的数据类型均未设置%s", element.attributeValue("name"), propertyName));
	}

	/**
	 * @return 继承的数据类型元素，未继承或继承的是枚举时返回null
	 */
	private Element getExtendsDataType(Element element) {
		// The refentityid reference is tried first; when it is blank or finds no data type, the
		// plain Extends value is looked up as a data type name.
		String refEntityId = GOTPropertyUtils.getPropertyAttributeValue(element, "Extends", "refentityid");
		if (StringUtils.isNotBlank(refEntityId)) {
			Element dataType = getDataTypeElementById(refEntityId);
			if (dataType != null) {
				return dataType;
			}
		}
		String extendsName = GOTPropertyUtils.getPropertyValue(element, "Extends");
		return StringUtils.isBlank(extendsName) ? null : getDataTypeElement(extendsName);
	}
}
