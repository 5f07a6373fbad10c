/*
 * Gives listeners the editor name, the editors' value map and the lookup QueryTable. The fields
 * hold the caller's own objects, so edits to the map or table change those objects directly.
 */
package dravedor.erp.gotmodel.event.form;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.query.QueryTable;

import java.util.Map;

/**
 * 无数据源控件执行下拉查询之前，监听器可修改下拉查询表
 */
public class LookupEditorEvent extends FormEvent {
	private final String editorName;
	private final Map<String, Object> mapEditors;
	private final QueryTable queryTable;

	public LookupEditorEvent(String formId, String editorName, Map<String, Object> mapEditors, QueryTable queryTable,
			CommandArg commandArg) {
		super(formId, commandArg);
		this.editorName = editorName;
		this.mapEditors = mapEditors;
		this.queryTable = queryTable;
	}

	public String getEditorName() {
		return editorName;
	}

	public Map<String, Object> getMapEditors() {
		return mapEditors;
	}

	public QueryTable getQueryTable() {
		return queryTable;
	}
}
