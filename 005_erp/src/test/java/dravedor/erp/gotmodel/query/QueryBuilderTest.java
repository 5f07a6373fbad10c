/*
 * Runs the HQL that QueryBuilder builds from QueryTable objects against the sample Customer table
 * and checks which rows come back. It covers where-item expressions, sort order, inner, exists and
 * not-exists joins, and group-by aggregation. Four QUERY rows are inserted before the server
 * starts and removed after it stops. Every query table starts from customers(), whose prefix
 * condition keeps other rows out. list runs the built HQL through the data area's DAO in a service
 * session and returns at most the first 100 rows.
 */
package dravedor.erp.gotmodel.query;

import static org.junit.Assert.assertEquals;

import dravedor.erp.framework.core.RunningServer;
import dravedor.erp.framework.core.SampleDatabase;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * QueryBuilder由QueryTable生成的HQL在MariaDB上的查询结果：条件表达式、排序、连接、分组聚集
 */
public class QueryBuilderTest {
	/** 本测试自有记录的客户编号前缀 */
	private static final String PREFIX = "QUERY";

	@BeforeClass
	public static void startServer() throws Exception {
		SampleDatabase.createSampleTables();
		SampleDatabase.deleteCustomers(PREFIX);
		// 插入顺序（RecId）与客户编号顺序不同
		SampleDatabase.execute("INSERT INTO Customer (AccountNum, Name, CustType, CreditLimit, OpenDate, Blocked) VALUES "
				+ "('QUERY002', '乙', 1, 200.00, '2024-03-15', 0), ('QUERY001', '甲', 0, 100.00, '2024-01-10', 0), "
				+ "('QUERY004', '丁', 0, 450.00, '2024-09-05', 0), ('QUERY003', '丙', 1, 300.00, '2024-06-20', 1)");
		RunningServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		SampleDatabase.deleteCustomers(PREFIX);
		RunningServer.stop();
	}

	/** 本测试记录上的查询表（其他条件项与客户编号前缀的条件项同时成立） */
	private static QueryTable customers(String alias) {
		// The prefix condition is a where item of its own, and any further item, even on
		// AccountNum, must hold together with it.
		QueryTable table = new QueryTable();
		table.tableName = "Customer";
		table.aliasName = alias;
		where(table, "AccountNum", PREFIX + "*");
		return table;
	}

	/**
	 * Returns the same table so that conditions, orderings and joins can be chained.
	 */
	private static QueryTable where(QueryTable table, String fieldName, Object value) {
		QueryWhereItem item = new QueryWhereItem();
		item.fieldName = fieldName;
		item.value = value;
		table.queryWhere.add(item);
		return table;
	}

	private static QueryTable orderBy(QueryTable table, String fieldName, QueryOrderByType type) {
		QueryOrderByItem item = new QueryOrderByItem();
		item.fieldName = fieldName;
		item.orderBy = type;
		table.queryOrderBy.add(item);
		return table;
	}

	private static QueryTable join(QueryTable parent, String alias, QueryRelationJoinMode mode, String fieldName) {
		// The joined side is also Customer under its own alias, limited by the same prefix
		// condition and related on the same field name on both sides; the join is returned so its
		// conditions can be set.
		QueryTable join = customers(alias);
		join.relationJoinMode = mode;
		QueryRelationItem relation = new QueryRelationItem();
		relation.fieldName = fieldName;
		relation.relatedFieldName = fieldName;
		join.queryRelations.add(relation);
		parent.queryJoins.add(join);
		return join;
	}

	private static List<?> list(QueryTable table) {
		return ServiceDispatcher.supplyService(RunningServer.DATA_AREA, "test", () -> {
			QueryHqlObject queryObject = QueryBuilder.createQueryHqlObject(table);
			// The rows start at offset 0 and are capped at 100, well above the four rows this
			// class uses.
			return DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class).getList(queryObject.hql,
					queryObject.params, 0, 100);
		});
	}

	private static String account(Object record) {
		return (String) DravedorRecordHelper.getFieldValue((DravedorRecord) record, "AccountNum");
	}

	private static List<String> accounts(QueryTable table) {
		List<String> accounts = new ArrayList<>();
		for (Object record : list(table)) {
			accounts.add(account(record));
		}
		return accounts;
	}

	private static List<String> accounts(String fieldName, Object value) {
		// Filters on one field and then sorts by AccountNum ascending, so each expected list has a
		// fixed order.
		return accounts(orderBy(where(customers("c"), fieldName, value), "AccountNum", QueryOrderByType.ASC));
	}

	@Test
	public void whereItemExpressions() {
		// ".." is an inclusive range and an open upper bound when nothing follows it, and a comma
		// joins values as alternatives.
		assertEquals(Arrays.asList("QUERY002", "QUERY003"), accounts("AccountNum", "QUERY002..QUERY003"));
		assertEquals(Arrays.asList("QUERY003", "QUERY004"), accounts("AccountNum", "QUERY003.."));
		assertEquals(Arrays.asList("QUERY001", "QUERY004"), accounts("AccountNum", "QUERY001, QUERY004"));
		// Each "!" item removes matching rows from the result: "QUERY*,!QUERY002" leaves the other
		// three, and "!QUERY002,!QUERY003" removes both; "<QUERY002,>QUERY002" matches every row
		// except QUERY002.
		assertEquals(Arrays.asList("QUERY001", "QUERY003", "QUERY004"), accounts("AccountNum", "QUERY*,!QUERY002"));
		assertEquals(Arrays.asList("QUERY001", "QUERY004"), accounts("AccountNum", "!QUERY002,!QUERY003"));
		assertEquals(Arrays.asList("QUERY001", "QUERY003", "QUERY004"), accounts("AccountNum", "<QUERY002,>QUERY002"));
		// 按字段类型转换条件值
		assertEquals(Arrays.asList("QUERY002", "QUERY003"), accounts("CustType", "1"));
		assertEquals(Arrays.asList("QUERY002", "QUERY003"), accounts("CustType", 1));
		assertEquals(Arrays.asList("QUERY003", "QUERY004"), accounts("CreditLimit", ">=300"));
		// The date range holds March 15 and June 20; January 10 and September 5 fall outside it.
		assertEquals(Arrays.asList("QUERY002", "QUERY003"), accounts("OpenDate", "2024-03-01..2024-06-30"));
		assertEquals(Arrays.asList("QUERY003"), accounts("Blocked", "1"));
		// 通配符仅用于字符串字段
		assertEquals(Arrays.asList("QUERY002"), accounts("Name", "乙*"));
	}

	@Test
	public void orderBy() {
		// Descending by CreditLimit, 450, 300, 200, 100, reverses the AccountNum order.
		assertEquals(Arrays.asList("QUERY004", "QUERY003", "QUERY002", "QUERY001"),
				accounts(orderBy(customers("c"), "CreditLimit", QueryOrderByType.DESC)));
		// 未指定排序时按RecId
		assertEquals(Arrays.asList("QUERY002", "QUERY001", "QUERY004", "QUERY003"), accounts(customers("c")));
	}

	@Test
	public void relationJoins() {
		// Each row is an Object[] with the main record first and the joined one second. The only
		// peer with a limit above 400 is QUERY004 (type 0), so the type-0 rows QUERY001 and
		// QUERY004 pair with it, including QUERY004 with itself.
		QueryTable inner = orderBy(customers("c"), "AccountNum", QueryOrderByType.ASC);
		where(join(inner, "peer", QueryRelationJoinMode.InnerJoin, "CustType"), "CreditLimit", ">400");
		List<String> pairs = new ArrayList<>();
		for (Object row : list(inner)) {
			pairs.add(account(((Object[]) row)[0]) + "-" + account(((Object[]) row)[1]));
		}
		assertEquals(Arrays.asList("QUERY001-QUERY004", "QUERY004-QUERY004"), pairs);

		// The exists join keeps rows that share a CustType with a blocked row. Only QUERY003 (type
		// 1) is blocked, so QUERY002 and QUERY003 remain, and the not-exists join returns the
		// complementary type-0 rows.
		QueryTable exists = orderBy(customers("c"), "AccountNum", QueryOrderByType.ASC);
		where(join(exists, "other", QueryRelationJoinMode.ExistJoin, "CustType"), "Blocked", "1");
		assertEquals(Arrays.asList("QUERY002", "QUERY003"), accounts(exists));
		QueryTable notExists = orderBy(customers("c"), "AccountNum", QueryOrderByType.ASC);
		where(join(notExists, "other", QueryRelationJoinMode.NotExistJoin, "CustType"), "Blocked", "1");
		assertEquals(Arrays.asList("QUERY001", "QUERY004"), accounts(notExists));
	}

	@Test
	public void aggregationGroupBy() {
		QueryTable table = customers("c");
		// Groups by CustType and computes the sum of CreditLimit, the count of AccountNum, the
		// highest RecId as recId, and a constant 1 as recVersion.
		table.createGroupByItem("CustType");
		table.createAggregationItem(QueryAggregationType.Sum, "CreditLimit");
		table.createAggregationItem(QueryAggregationType.Count, "AccountNum");
		table.createAggregationItem(QueryAggregationType.Max, "RecId").aliasName = "recId";
		QueryAggregationItem recVersion = table.createAggregationItem(QueryAggregationType.Const, "RecVersion");
		recVersion.constValue = 1L;
		recVersion.aliasName = "recVersion";
		orderBy(table, "CustType", QueryOrderByType.DESC);
		// 非分组字段的排序不用于分组查询
		orderBy(table, "CreditLimit", QueryOrderByType.ASC);

		QueryHqlObject queryObject = QueryBuilder.createQueryHqlObject(table);
		// The names list the group field first and then the aggregates in creation order, each
		// under its given alias or else the lower-camel field name.
		assertEquals(Arrays.asList("custType", "creditLimit", "accountNum", "recId", "recVersion"), queryObject.names);
		List<?> rows = list(table);
		// Two groups come back in descending CustType order. Type 1 sums 200 + 300 = 500 over 2
		// rows, and type 0 sums 100 + 450 = 550; compareTo is used so the check does not depend on
		// the scale of the sum.
		assertEquals(2, rows.size());
		Object[] company = (Object[]) rows.get(0);
		assertEquals(1, ((Number) company[0]).intValue());
		assertEquals(0, new BigDecimal("500.00").compareTo((BigDecimal) company[1]));
		assertEquals(2L, ((Number) company[2]).longValue());
		assertEquals(1L, ((Number) company[4]).longValue());
		Object[] person = (Object[]) rows.get(1);
		assertEquals(0, ((Number) person[0]).intValue());
		assertEquals(0, new BigDecimal("550.00").compareTo((BigDecimal) person[1]));
	}
}
