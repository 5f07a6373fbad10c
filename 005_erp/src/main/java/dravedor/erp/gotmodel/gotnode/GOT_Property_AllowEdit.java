/*
 * Fixed set of three edit modes a table field can declare.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 表字段的编辑控制，值为TableField的AllowEdit属性
 */
public enum GOT_Property_AllowEdit {
	Yes, No, OnCreate
}
