/*
 * Serializable holder of one query condition, naming the table and field by id and name, the
 * field's data type, and the value to match; the public fields make the accessors optional.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.io.Serializable;

/**
 * 查询条件项。字符串值为条件表达式：逗号分隔多个可选值，“!”取反，“a..b”区间，
 * “<”“>”“<=”“>=”“<>”比较，字符串字段中的通配符（FrameworkEnvironment.getQueryWildcardCharacter）为模糊匹配；
 * 其他类型的值按相等比较
 */
public class QueryWhereItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String tableId;
	public String fieldId;
	public String fieldName;
	public DravedorDataType fieldType;
	public Object value;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
