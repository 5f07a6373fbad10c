/*
 * Two kinds of plugin form item a form definition can declare.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 插件FormItem的类型，值为PluginType属性
 */
public enum GOT_Property_PluginType {
	Radio, Custom
}
