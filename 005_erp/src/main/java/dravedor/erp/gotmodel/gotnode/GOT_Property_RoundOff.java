/*
 * Rounding modes a decimal table field keeps in its roundOff field.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 小数字段的舍入方式，值为RoundOff属性，Empty表示未设置
 */
public enum GOT_Property_RoundOff {
	Empty, HalfUp, Up, Down
}
