/*
 * Two ways an enum field can obtain its set of values.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 枚举字段的来源，值为TableField的Source属性：直接引用枚举或引用枚举数据类型
 */
public enum GOT_Property_EnumSource {
	Enum, DataType
}
