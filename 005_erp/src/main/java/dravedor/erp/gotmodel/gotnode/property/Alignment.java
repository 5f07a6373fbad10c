/*
 * Horizontal alignment values with three fixed choices.
 */
package dravedor.erp.gotmodel.gotnode.property;

/**
 * 对齐方式
 */
public enum Alignment {
	Left, Center, Right
}
