/*
 * Enumerates FormItem type attribute values, from button and layout kinds to the editor data types
 * String through Enum.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * FormItem的类型，值为FormItem的type属性
 */
public enum FormItemType {
	Button, ButtonGroup, ButtonMenu, MenuItemButton, DataGrid, DividedBox, FieldGroup, Group, Image, Plugin, Tab, TabPage,
	Text, String, Long, Decimal, Date, Time, DateTime, Boolean, Enum
}
