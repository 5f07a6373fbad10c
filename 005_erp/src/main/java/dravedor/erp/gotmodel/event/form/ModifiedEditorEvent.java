/*
 * Reports an editor change, keeping the previous value as any object and the client's new value as
 * raw text, next to the form id and command argument.
 */
package dravedor.erp.gotmodel.event.form;

import dravedor.erp.gotmodel.form.remote.CommandArg;

/**
 * 无数据源控件的值修改后，执行modifiedEditor_方法之前
 */
public class ModifiedEditorEvent extends FormEvent {
	private final String editorName;
	private final Object oldValue;
	private final String newValue;

	/**
	 * @param newValue 客户端输入的新值（查询字段为格式化之前的值）
	 */
	public ModifiedEditorEvent(String formId, String editorName, Object oldValue, String newValue, CommandArg commandArg) {
		super(formId, commandArg);
		this.editorName = editorName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getEditorName() {
		return editorName;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public String getNewValue() {
		return newValue;
	}
}
