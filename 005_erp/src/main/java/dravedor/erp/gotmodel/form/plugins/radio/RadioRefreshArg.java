/*
 * Carries one refresh of a Radio plugin: opr names the operation, SET_DATA or SELECT_ITEM, and arg
 * holds the option list or the option number.
 */
package dravedor.erp.gotmodel.form.plugins.radio;

import java.io.Serializable;

/**
 * Radio插件的刷新参数
 */
public class RadioRefreshArg implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 设置选项，arg为选项列表 */
	public static final String SET_DATA = "SET_DATA";
	/** 选中选项，arg为选项编号 */
	public static final String SELECT_ITEM = "SELECT_ITEM";

	public String opr;
	public Object arg;
}
