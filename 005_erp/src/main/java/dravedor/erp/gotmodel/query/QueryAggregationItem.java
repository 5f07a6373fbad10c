/*
 * Serializable aggregation column of a query table: the kind of aggregation, the source field, the
 * result key and a constant value.
 */
package dravedor.erp.gotmodel.query;

import java.io.Serializable;

public class QueryAggregationItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public QueryAggregationType aggregationType;
	public String fieldName;
	/** 结果键名，为空时按字段名生成 */
	public String aliasName;
	/** 常量列的值 */
	public long constValue;
}
