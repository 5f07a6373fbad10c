/*
 * Serializable output column pairing an expression with its result key; the no-argument
 * constructor leaves both null.
 */
package dravedor.erp.gotmodel.query;

import java.io.Serializable;

/**
 * 查询输出列：HQL表达式及其结果键名
 */
public class QueryField implements Serializable {
	private static final long serialVersionUID = 1L;

	public String fieldName;
	public String aliasName;

	public QueryField() {
	}

	public QueryField(String fieldName, String aliasName) {
		this.fieldName = fieldName;
		this.aliasName = aliasName;
	}
}
