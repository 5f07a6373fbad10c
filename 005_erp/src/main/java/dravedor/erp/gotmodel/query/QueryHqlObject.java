/*
 * Result of building a query: the HQL text, its named parameters, and the result keys and entity
 * aliases in SELECT order.
 */
package dravedor.erp.gotmodel.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查询语句对象：HQL及其命名参数
 */
public class QueryHqlObject {
	/** 无需查询时的HQL */
	public static final String NULL_HQL = "#null#";

	public String hql;
	/** 命名参数，HQL中以“:名称”引用 */
	public Map<String, Object> params = new HashMap<>();
	/** 非实体输出列的结果键名，按SELECT顺序 */
	public List<String> names = new ArrayList<>();
	/**
	 * Reached only through its getter, which returns the live list for callers to append to.
	 */
	private List<String> outEntityAliasNames = new ArrayList<>();

	/**
	 * 按SELECT顺序输出的实体别名
	 */
	public List<String> getOutEntityAliasNames() {
		return outEntityAliasNames;
	}
}
