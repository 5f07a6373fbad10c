/*
 * Base for reference-consistency checks. Subclasses produce per-entity results, while
 * hasReferenceCorrect compares one referencing node and property with the node it points at and
 * returns the code for the first mismatch. The checks run in a fixed order: node type and data
 * type, then the referenced name, then StringSize and NumOfDecimals.
 */
package dravedor.designer.reference;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.reference.result.ReferenceUniformityResult;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 引用一致性检测：引用方节点的引用属性与被引用节点在节点类型、数据类型、名称、字符串长度及小数位数上应一致
 */
public abstract class AbstractReferenceUniformityHelp {
	/** 引用属性名称对应的被引用节点类型 */
	private static final Map<String, List<String>> REFERENCED_NODE_TYPES = Map.of(
			"Table", Arrays.asList("Table"),
			"Extends", Arrays.asList("DataType", "Enum", "TableField"),
			"RefDataType", Arrays.asList("DataType"),
			"Field", Arrays.asList("TableField"),
			"ParentField", Arrays.asList("TableField"),
			"FieldGroup", Arrays.asList("TableFieldGroup"),
			"DefaultOrderBy", Arrays.asList("TableIndex"),
			"MenuItem", Arrays.asList("MenuItem"));

	/**
	 * @return 各实体中与被引用节点不一致的引用
	 */
	public abstract List<ReferenceUniformityResult> referenceUniformityCheck();

	/**
	 * @param node           引用方节点
	 * @param property       引用属性
	 * @param referencedNode 被引用的实体或内部节点
	 * @return 0一致，1类型不一致，2属性值（被引用节点名称）不一致，3 StringSize不一致，4 NumOfDecimals不一致
	 */
	protected int hasReferenceCorrect(Node node, Property property, Node referencedNode) {
		String value = property.getValue() == null ? "" : property.getValue();
		String referencedName = referencedNode.getAttributeValue("name");
		DravedorDataType dataType = DravedorDataType.getEnum(node.getAttributeValue("type"));
		DravedorDataType referencedDataType = DravedorDataType.getEnum(referencedNode.getAttributeValue("type"));
		// 引用复合类型（Component）的项：属性值为<被引用节点名称>.<项名称>
		boolean componentItem = referencedDataType == DravedorDataType.TypeComponent && referencedName != null
				&& value.startsWith(referencedName + ".");
		// Property names missing from the map skip the node-type check. Data types are compared
		// only when both type attributes resolve to a DravedorDataType.
		List<String> nodeTypes = REFERENCED_NODE_TYPES.get(property.getName());
		if ((nodeTypes != null && !nodeTypes.contains(referencedNode.getNodeType()))
				|| (dataType != null && referencedDataType != null && dataType != referencedDataType && !componentItem)) {
			return 1;
		}
		// A component item passes both the type and name checks: value Address.City referencing a
		// TypeComponent named Address returns neither 1 nor 2.
		if (!value.equals(referencedName) && !componentItem) {
			return 2;
		}
		// 引用实体（如DataType）的节点应与其StringSize、NumOfDecimals一致，Form项与表字段除外
		if (property.getAttribute("refinnerid") == null && !"FormItem".equals(node.getNodeType())
				&& !"TableField".equals(node.getNodeType())) {
			// StringSize is tested before NumOfDecimals, so a node that differs in both returns 3.
			if (isDifferent(node, referencedNode, "StringSize")) {
				return 3;
			}
			if (isDifferent(node, referencedNode, "NumOfDecimals")) {
				return 4;
			}
		}
		return 0;
	}

	private static boolean isDifferent(Node node, Node referencedNode, String propertyName) {
		Property property = node.getProperty(propertyName);
		Property referencedProperty = referencedNode.getProperty(propertyName);
		// A difference is reported only when both nodes have the property and the referencing
		// value is non-null. A null referenced value then counts as different, for example
		// StringSize 30 against an empty one.
		return property != null && referencedProperty != null && property.getValue() != null
				&& !property.getValue().equals(referencedProperty.getValue());
	}
}
