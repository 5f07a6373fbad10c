/*
 * Gives listeners the form data source id and the QueryTable about to be queried. The table is the
 * caller's own object, so changes a listener makes are made on that same object.
 */
package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.gotmodel.event.form.FormEvent;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.query.QueryTable;

/**
 * 数据源组执行查询之前（在数据源的beforeExecuteQuery之前），监听器可修改查询表
 */
public class BeforeExecuteQueryEvent extends FormEvent {
	private final String formDataSourceId;
	private final QueryTable queryTable;

	public BeforeExecuteQueryEvent(String formId, String formDataSourceId, CommandArg commandArg, QueryTable queryTable) {
		super(formId, commandArg);
		this.formDataSourceId = formDataSourceId;
		this.queryTable = queryTable;
	}

	public String getFormDataSourceId() {
		return formDataSourceId;
	}

	public QueryTable getQueryTable() {
		return queryTable;
	}
}
