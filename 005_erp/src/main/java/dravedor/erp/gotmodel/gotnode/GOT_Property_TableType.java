/*
 * Two table kinds a GOT table definition can declare.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 表类型，值为Table的TableType属性：SingleParm为只允许一条记录的参数表
 */
public enum GOT_Property_TableType {
	Normal, SingleParm
}
