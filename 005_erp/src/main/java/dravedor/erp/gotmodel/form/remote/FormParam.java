/*
 * Records how a form was opened: from a menu item, from another form or from a field.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 打开Form时的调用方信息
 */
public class FormParam implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum CallerType {
		/** 由菜单项打开 */
		MenuItem,
		/** 由其他Form打开 */
		Form,
		/** 由字段进入主表打开 */
		MainForm
	}

	public CallerType callerType;
}
