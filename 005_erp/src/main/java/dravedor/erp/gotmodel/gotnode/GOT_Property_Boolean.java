/*
 * Tri-state flag, so an unset property can be told apart from False.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 三态布尔属性值，Default表示未设置
 */
public enum GOT_Property_Boolean {
	Default, True, False
}
