/*
 * Parses DataType XML elements into typed entities. newEntity picks the entity class from the type
 * attribute and throws ERPException when the type is unknown. String, Decimal and Component types
 * get their own classes, and every other type becomes a simple data type that records its enum
 * value. parser runs the base parse, sets the common label, help text and display length, and then
 * adds the fields of the concrete kind.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent.DataTypeArrayItem;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString.DataTypeRelation;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString.DataTypeRelation.DataTypeRelationItemFixed;

import java.util.List;

import org.dom4j.Element;

/**
 * 按DataType的type属性解析为字符串、小数、维度或其它数据类型
 */
public class Dom4jDataTypeParser extends Dom4jParserBase<GOT_DataType> {

	@Override
	public boolean supports(Element element) {
		return element != null && "DataType".equals(element.getName());
	}

	@Override
	protected GOT_DataType newEntity(Element element) {
		// A null enum is rejected here so the switch below never receives null, which would throw
		// NullPointerException.
		DravedorDataType dravedorDataType = DravedorDataType.getEnum(element.attributeValue("type"));
		if (dravedorDataType == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型【%s】type属性值无效：%s",
					getIdAttribute(element), element.attributeValue("type")));
		}
		switch (dravedorDataType) {
		case TypeString:
			return new GOT_DataTypeString();
		case TypeDecimal:
			return new GOT_DataTypeDecimal();
		case TypeComponent:
			return new GOT_DataTypeComponent();
		default:
			GOT_DataTypeSimple dataType = new GOT_DataTypeSimple();
			dataType.dravedorDataType = dravedorDataType;
			return dataType;
		}
	}

	@Override
	public GOT_DataType parser(Element element) {
		// The common properties are set on whatever subclass the base parse returned; the
		// instanceof chain then fills only that subclass's fields.
		GOT_DataType dataType = super.parser(element);
		dataType.extends_refid = getExtendsRefEntityId(element);
		dataType.label = getLabelProperty(element);
		dataType.helpText = getHelpTextProperty(element);
		dataType.displayLength = getDisplayLengthProperty(element);
		if (dataType instanceof GOT_DataTypeString) {
			parserString((GOT_DataTypeString) dataType, element);
		} else if (dataType instanceof GOT_DataTypeDecimal) {
			GOT_DataTypeDecimal dataTypeDecimal = (GOT_DataTypeDecimal) dataType;
			dataTypeDecimal.numOfDecimals = getNumOfDecimalsProperty(element);
			// RoundOff falls back to GOT_Property_RoundOff.Empty when the property gives no value.
			dataTypeDecimal.roundOff = getEnumProperty(element, "RoundOff", GOT_Property_RoundOff.class,
					GOT_Property_RoundOff.Empty);
		} else if (dataType instanceof GOT_DataTypeComponent) {
			GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) dataType;
			// Only DataTypeArrayItem elements under a direct DataTypeArray child are read. Each
			// item is made as an inner instance of this component and added in document order.
			List<Element> arrayItemElements = element.selectNodes("./DataTypeArray/DataTypeArrayItem");
			for (Element arrayItemElement : arrayItemElements) {
				DataTypeArrayItem arrayItem = dataTypeComponent.new DataTypeArrayItem();
				arrayItem.id = getIdAttribute(arrayItemElement);
				arrayItem.name = getNameAttribute(arrayItemElement);
				arrayItem.label = getLabelProperty(arrayItemElement);
				arrayItem.refDataType_refid = getPropertyRefEntityId(arrayItemElement, "RefDataType");
				dataTypeComponent.arrayItems.add(arrayItem);
			}
		}
		return dataType;
	}

	private void parserString(GOT_DataTypeString dataType, Element element) {
		dataType.stringSize = getStringSizeProperty(element);
		dataType.trim = getTrimProperty(element);
		dataType.changeCase = getChangeCaseProperty(element);
		// dom4j's element(name) gives only the first DataTypeRelation child, so any further
		// relation elements are ignored; with none, dataTypeRelation is not set.
		Element relationElement = element.element("DataTypeRelation");
		if (relationElement == null) {
			return;
		}
		DataTypeRelation relation = dataType.new DataTypeRelation();
		relation.id = getIdAttribute(relationElement);
		relation.name = getNameAttribute(relationElement);
		relation.table_refid = getPropertyRefEntityId(relationElement, "Table");
		relation.field_refid = getPropertyRefInnerId(relationElement, "Field");
		relation.filterField_refid = getPropertyRefInnerId(relationElement, "FilterField");
		// ValidateDelete and FilterSysActive default to false when absent.
		relation.validateDelete = getBooleanProperty(relationElement, "ValidateDelete", false);
		relation.filterSysActive = getBooleanProperty(relationElement, "FilterSysActive", false);
		List<Element> relationItemElements = relationElement.elements("DataTypeRelationItem");
		for (Element relationItemElement : relationItemElements) {
			// Only relation items whose type attribute is exactly "Fixed" are kept; items of any
			// other type are skipped without error.
			if (!"Fixed".equals(relationItemElement.attributeValue("type"))) {
				continue;
			}
			DataTypeRelationItemFixed relationItem = relation.new DataTypeRelationItemFixed();
			relationItem.id = getIdAttribute(relationItemElement);
			relationItem.name = getNameAttribute(relationItemElement);
			relationItem.field_refid = getPropertyRefInnerId(relationItemElement, "Field");
			relationItem.fixedValue = getPropertyValue(relationItemElement, "Value");
			relation.relationItems.add(relationItem);
		}
		// The relation is attached only after all its fixed items have been collected.
		dataType.dataTypeRelation = relation;
	}
}
