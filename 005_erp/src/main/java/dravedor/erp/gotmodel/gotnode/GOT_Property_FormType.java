/*
 * Three kinds of form a GOT form definition can declare.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 表单类型，值为Form的FormType属性
 */
public enum GOT_Property_FormType {
	Normal, Dialog, WorkFlow
}
