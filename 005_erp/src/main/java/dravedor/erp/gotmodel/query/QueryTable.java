/*
 * Serializable definition of one data source in a query: its relations to the parent, its joined
 * child tables, and its field, where, order-by, group-by and aggregation lists. The helper methods
 * append new items to these lists, and findOrCreateWhereItem reuses an existing where item for the
 * same field.
 */
package dravedor.erp.gotmodel.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.SerializationUtils;

/**
 * 查询表：一个数据源的查询定义，queryJoins为连接的下级查询表
 */
public class QueryTable implements Serializable {
	private static final long serialVersionUID = 1L;

	public String tableId;
	/** 表实体名称 */
	public String tableName;
	/** 别名，即数据源名称 */
	public String aliasName;
	public boolean isTempTable;
	/** 是否输出本表记录 */
	public boolean output = true;
	public QueryTableStatus status = QueryTableStatus.Open;
	public QueryRelationJoinMode relationJoinMode = QueryRelationJoinMode.None;
	public QueryRelation1N relation1N = QueryRelation1N.ManyToOne;
	public QueryParentProperty parentProperty;
	public List<QueryRelationItem> queryRelations = new ArrayList<>();
	public List<QueryTable> queryJoins = new ArrayList<>();
	public List<QueryField> queryFields = new ArrayList<>();
	public List<QueryWhereItem> queryWhere = new ArrayList<>();
	public List<QueryOrderByItem> queryOrderBy = new ArrayList<>();
	public List<QueryGroupByItem> queryGroupBy = new ArrayList<>();
	public List<QueryAggregationItem> queryAggregation = new ArrayList<>();

	/**
	 * 深复制（含连接的下级查询表）
	 */
	public QueryTable copy() {
		// Cloning by serialization copies every nested list and joined table, so this class and
		// every item type it holds must stay Serializable.
		return (QueryTable) SerializationUtils.clone(this);
	}

	public QueryAggregationItem createAggregationItem(QueryAggregationType aggregationType, String fieldName) {
		QueryAggregationItem item = new QueryAggregationItem();
		item.aggregationType = aggregationType;
		item.fieldName = fieldName;
		// Each call appends a new item, so repeated calls add duplicate aggregation columns.
		// aliasName and constValue are left for the caller to set.
		queryAggregation.add(item);
		return item;
	}

	public QueryGroupByItem createGroupByItem(String fieldName) {
		QueryGroupByItem item = new QueryGroupByItem();
		item.fieldName = fieldName;
		queryGroupBy.add(item);
		return item;
	}

	public QueryWhereItem findWhereItem(String fieldName) {
		for (QueryWhereItem item : queryWhere) {
			// Items with a null field name are skipped and the first match wins; a null argument
			// finds nothing.
			if (item.fieldName != null && item.fieldName.equals(fieldName)) {
				return item;
			}
		}
		return null;
	}

	public QueryWhereItem findOrCreateWhereItem(String fieldName) {
		QueryWhereItem item = findWhereItem(fieldName);
		if (item == null) {
			item = new QueryWhereItem();
			// A new where item is stamped with this table's ID and appended, so a second call with
			// the same name returns that same item.
			item.tableId = tableId;
			item.fieldName = fieldName;
			queryWhere.add(item);
		}
		return item;
	}
}
