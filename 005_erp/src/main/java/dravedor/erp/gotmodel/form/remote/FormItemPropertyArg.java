/*
 * Names one property of one form control and the value to set on it.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 控件属性设置
 */
public class FormItemPropertyArg implements Serializable {
	private static final long serialVersionUID = 1L;

	public String formItemName;
	public String propertyName;
	public Object value;
}
