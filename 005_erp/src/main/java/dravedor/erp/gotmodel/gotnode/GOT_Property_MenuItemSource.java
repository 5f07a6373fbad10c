/*
 * Source kinds a menu item can open; Form is the only constant.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 菜单项的来源类型，值为MenuItem的SourceType属性
 */
public enum GOT_Property_MenuItemSource {
	Form
}
