/*
 * Maps each aggregation kind to its HQL function name. Concat maps to group_concat, and Const has
 * no function, so its getFunction returns null.
 */
package dravedor.erp.gotmodel.query;

/**
 * 聚集方式，Const为常量列（取QueryAggregationItem.constValue）
 */
public enum QueryAggregationType {
	Sum("sum"), Avg("avg"), Count("count"), Max("max"), Min("min"), Concat("group_concat"), Const(null);

	private final String function;

	QueryAggregationType(String function) {
		this.function = function;
	}

	/**
	 * HQL聚集函数名称
	 */
	public String getFunction() {
		return function;
	}
}
