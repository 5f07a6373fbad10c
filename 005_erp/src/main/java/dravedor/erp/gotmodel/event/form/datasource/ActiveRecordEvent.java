/*
 * Adds the id of the form data source whose current record changed to the form id and command
 * argument kept by FormEvent.
 */
package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.gotmodel.event.form.FormEvent;
import dravedor.erp.gotmodel.form.remote.CommandArg;

/**
 * 数据源组的当前记录变化，执行activeRecord之前
 */
public class ActiveRecordEvent extends FormEvent {
	private final String formDataSourceId;

	public ActiveRecordEvent(String formId, String formDataSourceId, CommandArg commandArg) {
		super(formId, commandArg);
		this.formDataSourceId = formDataSourceId;
	}

	public String getFormDataSourceId() {
		return formDataSourceId;
	}
}
