/*
 * Serializable copy of a parent query table's ID, name and alias. The copying constructor reads
 * these three values once, so later changes to the parent do not show here.
 */
package dravedor.erp.gotmodel.query;

import java.io.Serializable;

/**
 * 查询表的父表信息
 */
public class QueryParentProperty implements Serializable {
	private static final long serialVersionUID = 1L;

	public String tableId;
	public String tableName;
	public String aliasName;

	public QueryParentProperty() {
	}

	public QueryParentProperty(QueryTable parent) {
		this.tableId = parent.tableId;
		this.tableName = parent.tableName;
		this.aliasName = parent.aliasName;
	}
}
