/*
 * Carries one client operation on a data source group: the group's alias, the number of records
 * and the records themselves.
 */
package dravedor.erp.gotmodel.form.datasource;

import java.io.Serializable;

/**
 * 客户端对数据源组的操作参数
 */
public class FormDataSourceGroupArg implements Serializable {
	private static final long serialVersionUID = 1L;

	public String groupAlias;
	/** arg中的记录数 */
	public int recordCounts;
	/** 记录（Map形式）的集合，通常为Map&lt;String, Object&gt; */
	public Object arg;
}
