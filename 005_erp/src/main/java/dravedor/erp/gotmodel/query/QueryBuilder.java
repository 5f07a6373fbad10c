/*
 * Turns a QueryTable tree into one HQL string plus named parameters, both held in a
 * QueryHqlObject. build writes the root's relation and where items, then appendJoins walks the
 * joins recursively. Inner and left joins go into the same FROM and WHERE; exist joins become
 * subqueries with their own Scope. The root and the output joins are collected in outputs, from
 * which SELECT, GROUP BY and ORDER BY are made. Every value goes through param, which names it
 * qp0, qp1 and so on in the order the text is built, so each query needs a fresh builder.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableField;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

import com.alibaba.fastjson.JSON;

/**
 * 由QueryTable生成HQL：根表及内连接/左连接的输出表构成FROM，存在/不存在连接生成EXISTS子查询，
 * 条件值以命名参数传递。存在分组或聚集时输出分组列、查询列与聚集列，否则输出各输出表的实体（或其查询列）
 */
public class QueryBuilder {
	/**
	 * Aliases and property paths are written into the HQL text as they are, so both are first
	 * checked against these patterns.
	 */
	private static final Pattern ALIAS = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	private static final Pattern PROPERTY_PATH = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
	/**
	 * Two-character operators come before their one-character prefixes, so <=5 is read as <= with
	 * 5 rather than as < with =5.
	 */
	private static final String[] OPERATORS = { "<=", ">=", "<>", "<", ">" };

	/**
	 * 将客户端传入的查询对象（QueryTable、JSON字符串或Map）转换为QueryTable
	 */
	public static QueryTable getQueryTableFromObject(Object queryObject) {
		if (queryObject == null || queryObject instanceof QueryTable) {
			return (QueryTable) queryObject;
		}
		// Any other object, such as a Map, is first turned into JSON, so a single parse path
		// covers every input.
		String json = queryObject instanceof String ? (String) queryObject : JSON.toJSONString(queryObject);
		QueryTable queryTable = JSON.parseObject(json, QueryTable.class);
		// Only tables built from client data are checked here; a QueryTable instance passed in is
		// returned unchecked.
		checkQueryFields(queryTable);
		return queryTable;
	}

	/**
	 * 客户端传入的查询列只能是字段（属性路径），其文字原样写入HQL的SELECT
	 */
	private static void checkQueryFields(QueryTable table) {
		if (table == null) {
			return;
		}
		for (QueryField field : table.queryFields) {
			if (field.fieldName == null || !PROPERTY_PATH.matcher(field.fieldName).matches()) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("查询表【%s】的查询列无效：%s", table.aliasName, field.fieldName));
			}
		}
		for (QueryTable join : table.queryJoins) {
			checkQueryFields(join);
		}
	}

	/**
	 * 生成查询语句；查询表为空、未打开或为临时表时HQL为{@link QueryHqlObject#NULL_HQL}
	 */
	public static QueryHqlObject createQueryHqlObject(QueryTable queryTable) {
		QueryHqlObject queryObject = new QueryHqlObject();
		if (queryTable == null || queryTable.status != QueryTableStatus.Open || queryTable.isTempTable) {
			queryObject.hql = QueryHqlObject.NULL_HQL;
			return queryObject;
		}
		new QueryBuilder(queryObject).build(queryTable);
		return queryObject;
	}

	private final QueryHqlObject queryObject;
	/**
	 * Holds the root plus the inner and left joins marked output that lie outside any exist
	 * subquery, in walk order; this order fixes the column order of SELECT.
	 */
	private final List<QueryTable> outputs = new ArrayList<>();

	private QueryBuilder(QueryHqlObject queryObject) {
		this.queryObject = queryObject;
	}

	/**
	 * FROM text and WHERE conditions of one query level; each exist join gets its own Scope for
	 * its subquery.
	 */
	private static class Scope {
		final StringBuilder from = new StringBuilder();
		final List<String> where = new ArrayList<>();
	}

	private void build(QueryTable root) {
		Scope scope = new Scope();
		scope.from.append(range(root));
		outputs.add(root);
		for (QueryRelationItem item : root.queryRelations) {
			if (isFixed(item)) {
				scope.where.add(property(root, item.fieldName) + " = " + param(cast(item.fieldType, item.fieldValue)));
			} else if (isNormal(item) && root.parentProperty != null) {
				// 父表在其他数据源组，关联值由客户端按父表当前记录给出
				scope.where.add(property(root, item.fieldName) + " = " + param(cast(item.fieldType, item.relatedFieldValue)));
			}
		}
		scope.where.addAll(whereConditions(root));
		appendJoins(root, scope, true);

		List<String> select = new ArrayList<>();
		List<String> groupBy = new ArrayList<>();
		List<String> orderBy = new ArrayList<>();
		boolean aggregate = false;
		for (QueryTable table : outputs) {
			// If any one output table has grouping or aggregation, the whole query switches to
			// grouped mode, so every output table is then selected only through its group, query
			// and aggregation columns.
			aggregate |= !table.queryGroupBy.isEmpty() || !table.queryAggregation.isEmpty();
		}
		for (QueryTable table : outputs) {
			if (aggregate) {
				List<String> groupByFields = new ArrayList<>();
				for (QueryGroupByItem item : table.queryGroupBy) {
					String property = property(table, item.fieldName);
					select.add(property);
					groupBy.add(property);
					groupByFields.add(item.fieldName);
					queryObject.names.add(resultKey(root, table, item.fieldName));
				}
				appendQueryFields(table, select);
				for (QueryAggregationItem item : table.queryAggregation) {
					select.add(aggregation(table, item));
					queryObject.names.add(StringUtils.isNotBlank(item.aliasName) ? item.aliasName
							: resultKey(root, table, item.fieldName));
				}
				for (QueryOrderByItem item : table.queryOrderBy) {
					// In grouped mode only ordering on this table's group-by fields is kept; other
					// order items are dropped.
					if (groupByFields.contains(item.fieldName)) {
						orderBy.add(property(table, item.fieldName) + " " + item.orderBy.name());
					}
				}
			} else {
				// With no query fields, the whole entity is selected by its alias and recorded as
				// an entity output rather than as a named column.
				if (table.queryFields.isEmpty()) {
					select.add(table.aliasName);
					queryObject.getOutEntityAliasNames().add(table.aliasName);
				} else {
					appendQueryFields(table, select);
				}
				for (QueryOrderByItem item : table.queryOrderBy) {
					orderBy.add(property(table, item.fieldName) + " " + item.orderBy.name());
				}
			}
		}
		// The RecId default applies only without grouping and without any order item.
		if (!aggregate && orderBy.isEmpty()) {
			// 保证分页结果稳定
			orderBy.add(root.aliasName + ".RecId ASC");
		}

		// For example, root alias c with one where item Name = A and no joins gives SELECT c FROM
		// <mapped entity name> c WHERE c.Name = :qp0 ORDER BY c.RecId ASC.
		StringBuilder hql = new StringBuilder("SELECT ").append(StringUtils.join(select, ", ")).append(" FROM ")
				.append(scope.from);
		if (!scope.where.isEmpty()) {
			hql.append(" WHERE ").append(and(scope.where));
		}
		if (!groupBy.isEmpty()) {
			hql.append(" GROUP BY ").append(StringUtils.join(groupBy, ", "));
		}
		if (!orderBy.isEmpty()) {
			hql.append(" ORDER BY ").append(StringUtils.join(orderBy, ", "));
		}
		queryObject.hql = hql.toString();
	}

	/**
	 * 处理parent的连接表：内连接为FROM中的表及WHERE关联条件，左连接为LEFT JOIN ... WITH，存在/不存在连接为EXISTS子查询
	 */
	private void appendJoins(QueryTable parent, Scope scope, boolean main) {
		for (QueryTable join : parent.queryJoins) {
			// Relation conditions come first, then the join's own where items. For a left join
			// both go into WITH, so they restrict only the joined rows and keep every parent row.
			List<String> conditions = relationConditions(join, parent);
			conditions.addAll(whereConditions(join));
			switch (join.relationJoinMode) {
			case InnerJoin:
				// An inner join becomes a comma-separated FROM entry whose conditions join the
				// enclosing WHERE.
				scope.from.append(", ").append(range(join));
				scope.where.addAll(conditions);
				break;
			case LeftJoin:
				scope.from.append(" LEFT JOIN ").append(range(join));
				if (!conditions.isEmpty()) {
					scope.from.append(" WITH ").append(and(conditions));
				}
				break;
			case ExistJoin:
			case NotExistJoin:
				Scope subScope = new Scope();
				subScope.from.append(range(join));
				subScope.where.addAll(conditions);
				// main is false inside the subquery, so its nested joins stay in the subquery and
				// never become outputs.
				appendJoins(join, subScope, false);
				// For example, a NotExistJoin with alias o gives NOT EXISTS (SELECT o.RecId FROM
				// <mapped entity name> o WHERE ...).
				StringBuilder subQuery = new StringBuilder(join.relationJoinMode == QueryRelationJoinMode.NotExistJoin ? "NOT " : "")
						.append("EXISTS (SELECT ").append(join.aliasName).append(".RecId FROM ").append(subScope.from);
				if (!subScope.where.isEmpty()) {
					subQuery.append(" WHERE ").append(and(subScope.where));
				}
				scope.where.add(subQuery.append(")").toString());
				// continue skips the output step and the recursion below, since the recursion has
				// already run into the subquery scope.
				continue;
			default:
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("查询表【%s】的连接方式%s无效", join.aliasName, join.relationJoinMode));
			}
			if (main && join.output) {
				outputs.add(join);
			}
			// Joins nested under an inner or left join go into the same FROM and WHERE with the
			// same main flag.
			appendJoins(join, scope, main);
		}
	}

	private List<String> relationConditions(QueryTable join, QueryTable parent) {
		List<String> conditions = new ArrayList<>();
		for (QueryRelationItem item : join.queryRelations) {
			// A normal item ties a join field to a parent field. A fixed item ties a join field to
			// its constant. An item with only relatedFieldName ties a parent field to
			// relatedFieldValue.
			if (isNormal(item)) {
				conditions.add(property(join, item.fieldName) + " = " + property(parent, item.relatedFieldName));
			} else if (isFixed(item)) {
				conditions.add(property(join, item.fieldName) + " = " + param(cast(item.fieldType, item.fieldValue)));
			} else if (StringUtils.isNotBlank(item.relatedFieldName)) {
				conditions.add(property(parent, item.relatedFieldName) + " = "
						+ param(cast(item.fieldType, item.relatedFieldValue)));
			}
		}
		return conditions;
	}

	private static boolean isNormal(QueryRelationItem item) {
		return StringUtils.isNotBlank(item.fieldName) && StringUtils.isNotBlank(item.relatedFieldName);
	}

	private static boolean isFixed(QueryRelationItem item) {
		return StringUtils.isNotBlank(item.fieldName) && StringUtils.isBlank(item.relatedFieldName);
	}

	private List<String> whereConditions(QueryTable table) {
		List<String> conditions = new ArrayList<>();
		for (QueryWhereItem item : table.queryWhere) {
			Object value = item.value;
			// Null and blank strings add no condition.
			if (value == null || (value instanceof String && StringUtils.isBlank((String) value))) {
				continue;
			}
			String property = property(table, item.fieldName);
			// Non-string values are compared for equality as they are, without the range syntax.
			if (!(value instanceof String)) {
				conditions.add(property + " = " + param(value));
				continue;
			}
			// An explicit type wins; otherwise the type comes from the table field. It is null
			// when fieldName matches no table field, and the values then stay strings.
			DravedorDataType fieldType = item.fieldType != null ? item.fieldType : fieldType(table, item.fieldName);
			List<String> any = new ArrayList<>();
			List<String> all = new ArrayList<>();
			// Plain parts are ORed; parts starting with ! are negated and ANDed after them. For
			// example, 1..5,!3 gives ((c.F >= :qp0) AND (c.F <= :qp1)) AND (NOT (c.F = :qp2)) with
			// the cast values of 1, 5 and 3.
			for (String part : ((String) value).split(",")) {
				part = part.trim();
				if (part.startsWith("!")) {
					all.add("NOT (" + rangeCondition(property, fieldType, part.substring(1).trim()) + ")");
				} else if (!part.isEmpty()) {
					any.add(rangeCondition(property, fieldType, part));
				}
			}
			if (!any.isEmpty()) {
				all.add(0, or(any));
			}
			if (!all.isEmpty()) {
				conditions.add(and(all));
			}
		}
		return conditions;
	}

	private String rangeCondition(String property, DravedorDataType fieldType, String expression) {
		// A range is tested before the operators, and either bound may be left out: 5.. gives only
		// >= 5, and .. alone gives the always-true 1 = 1.
		int range = expression.indexOf("..");
		if (range >= 0) {
			List<String> bounds = new ArrayList<>();
			String from = expression.substring(0, range).trim();
			String to = expression.substring(range + 2).trim();
			if (!from.isEmpty()) {
				bounds.add(property + " >= " + param(cast(fieldType, from)));
			}
			if (!to.isEmpty()) {
				bounds.add(property + " <= " + param(cast(fieldType, to)));
			}
			return bounds.isEmpty() ? "1 = 1" : and(bounds);
		}
		for (String operator : OPERATORS) {
			if (expression.startsWith(operator)) {
				return property + " " + operator + " "
						+ param(cast(fieldType, expression.substring(operator.length()).trim()));
			}
		}
		String wildcard = FrameworkEnvironment.getQueryWildcardCharacter();
		// The wildcard turns into LIKE only for string, clob or untyped fields; for other types
		// the text is cast and compared with =.
		if ((fieldType == null || fieldType == DravedorDataType.TypeString || fieldType == DravedorDataType.TypeClob)
				&& expression.contains(wildcard)) {
			return property + " LIKE " + param(expression.replace(wildcard, "%"));
		}
		return property + " = " + param(cast(fieldType, expression));
	}

	private String aggregation(QueryTable table, QueryAggregationItem item) {
		if (item.aggregationType == null) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("查询表【%s】字段【%s】未设置聚集方式", table.aliasName, item.fieldName));
		}
		// A constant goes into SELECT as the literal text of String.valueOf, not as a parameter.
		if (item.aggregationType == QueryAggregationType.Const) {
			return String.valueOf(item.constValue);
		}
		return item.aggregationType.getFunction() + "(" + property(table, item.fieldName) + ")";
	}

	private void appendQueryFields(QueryTable table, List<String> select) {
		for (QueryField field : table.queryFields) {
			// Query field names go in verbatim, without the table alias or property's namespace
			// rewrite; the matching names entry is the field's alias name.
			select.add(field.fieldName);
			queryObject.names.add(field.aliasName);
		}
	}

	private static String resultKey(QueryTable root, QueryTable table, String fieldName) {
		// Root fields use lowerFirst of the field name, while joined fields also carry the
		// aliases; for example, table Order and field Amount give lowerFirst(root
		// alias)_Aggregate_JoinField_Order_Amount.
		if (table == root) {
			return StringHelper.lowerFirst(fieldName);
		}
		return String.format("%s_Aggregate_JoinField_%s_%s", StringHelper.lowerFirst(root.aliasName), table.aliasName,
				fieldName);
	}

	private String range(QueryTable table) {
		if (table.aliasName == null || !ALIAS.matcher(table.aliasName).matches()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("无效的查询表别名：%s", table.aliasName));
		}
		// Called only for its check, so an unknown table fails before any text is written.
		table(table);
		return MappingUtils.getMappingEntityName(table.tableName) + " " + table.aliasName;
	}

	private static GOT_Table table(QueryTable table) {
		GOT_Table tableEntity = table.tableName == null ? null
				: ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, table.tableName);
		if (tableEntity == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("无效的查询表：%s", table.tableName));
		}
		return tableEntity;
	}

	/**
	 * 字段的HQL属性路径；方案字段（名称含命名空间）按映射规则转换为“命名空间_简单名$”形式
	 */
	private static String property(QueryTable table, String fieldName) {
		if (fieldName == null || !PROPERTY_PATH.matcher(fieldName).matches()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("查询表【%s】的字段名称无效：%s", table.aliasName, fieldName));
		}
		String property = fieldName;
		// For example, if ns.sub.Amount is a table field, ns.sub.Amount.value becomes
		// ns_sub$Amount.value; names without a dot, and names that match no field, stay as given.
		int end = tableFieldNameEnd(table, fieldName);
		if (end > 0) {
			String name = fieldName.substring(0, end);
			if (name.contains(".")) {
				property = name.substring(0, name.lastIndexOf('.')).replace('.', '_') + "$"
						+ name.substring(name.lastIndexOf('.') + 1) + fieldName.substring(end);
			}
		}
		return table.aliasName + "." + property;
	}

	/**
	 * fieldName中表字段名称部分的长度（其后为组件项），未找到表字段时为-1
	 */
	private static int tableFieldNameEnd(QueryTable table, String fieldName) {
		GOT_Table tableEntity = table(table);
		// Tries the whole name first and then each shorter prefix ending before a dot, longest
		// first; for a.b.c it checks a.b.c, then a.b, then a.
		for (int end = fieldName.length(); end > 0; end = fieldName.lastIndexOf('.', end - 1)) {
			if (tableEntity.getTableFieldByName(fieldName.substring(0, end)) != null) {
				return end;
			}
		}
		return -1;
	}

	private static DravedorDataType fieldType(QueryTable table, String fieldName) {
		int end = tableFieldNameEnd(table, fieldName);
		if (end < 0) {
			return null;
		}
		TableField tableField = table(table).getTableFieldByName(fieldName.substring(0, end));
		DravedorDataType dataType = tableField.getDravedorDataType();
		// Component fields count as strings, so wildcards and raw text apply to them.
		return dataType == DravedorDataType.TypeComponent ? DravedorDataType.TypeString : dataType;
	}

	private static Object cast(DravedorDataType fieldType, String value) {
		if (fieldType == null || fieldType == DravedorDataType.TypeComponent) {
			return value == null ? "" : value;
		}
		return DataTypeHelper.cast(fieldType, value, true, true);
	}

	private String param(Object value) {
		// The name follows the map's size: with qp0 and qp1 present, the next one is qp2.
		String name = "qp" + queryObject.params.size();
		queryObject.params.put(name, value);
		return ":" + name;
	}

	private static String and(List<String> conditions) {
		return join(conditions, " AND ");
	}

	private static String or(List<String> conditions) {
		return join(conditions, " OR ");
	}

	private static String join(List<String> conditions, String operator) {
		// A single condition is returned bare, while several are each wrapped in parentheses so
		// that mixed AND and OR nesting keeps its meaning. An empty list gives an empty string, so
		// callers check for emptiness first.
		if (conditions.size() == 1) {
			return conditions.get(0);
		}
		StringBuilder builder = new StringBuilder();
		for (String condition : conditions) {
			builder.append(builder.length() == 0 ? "" : operator).append("(").append(condition).append(")");
		}
		return builder.toString();
	}
}
