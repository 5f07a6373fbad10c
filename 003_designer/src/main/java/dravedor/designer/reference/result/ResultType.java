package dravedor.designer.reference.result;

/**
 * 引用不一致的类型
 */
public enum ResultType {
	/** 引用的实体类型与引用方不符 */
	ReferenceEntityTypeMismatching,
	/** 属性值与被引用节点的名称不符 */
	PropertyValueMismatching,
	/** StringSize与被引用实体不符 */
	StringSizeMismatching,
	/** NumOfDecimals与被引用实体不符 */
	NumOfDecimalsMismatching,
	/** 引用的内部节点类型与引用方不符 */
	ReferenceEntityInnerNodeTypeMismatching
}
