/*
 * Names four kinds of entity operation as plain enum constants.
 */
package dravedor.designer.got;

/**
 * 实体操作：保存（含提升、单独更新）、删除（含回退）、同步、读取
 */
public enum EntityOperation {
	Save, Delete, Sync, Get
}
