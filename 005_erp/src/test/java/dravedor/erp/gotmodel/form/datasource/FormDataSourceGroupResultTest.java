/*
 * Checks how FormDataSourceGroupResult.fillResultByExecuteQuery pages rows and counts the total,
 * using five PAGE customers inserted before the server starts. fill builds HQL from a QueryTable
 * and fills a new result inside a service session. page reduces a result to "[account
 * numbers]/maxCounts" after asserting that recordCounts equals the number of rows returned.
 */
package dravedor.erp.gotmodel.form.datasource;

import static org.junit.Assert.assertEquals;

import dravedor.erp.framework.core.RunningServer;
import dravedor.erp.framework.core.SampleDatabase;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.gotmodel.query.QueryBuilder;
import dravedor.erp.gotmodel.query.QueryField;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryOrderByItem;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 查询结果的分页与总记录数
 */
public class FormDataSourceGroupResultTest {
	/** 本测试自有记录的客户编号前缀 */
	private static final String PREFIX = "PAGE";

	@BeforeClass
	public static void startServer() throws Exception {
		SampleDatabase.createSampleTables();
		SampleDatabase.deleteCustomers(PREFIX);
		// CustType alternates 0,1,0,1,0, giving three rows of type 0, two rows of type 1, and two
		// distinct types for the grouped and DISTINCT counts.
		SampleDatabase.execute("INSERT INTO Customer (AccountNum, Name, CustType) VALUES ('PAGE1', '1', 0), ('PAGE2', '2', 1), "
				+ "('PAGE3', '3', 0), ('PAGE4', '4', 1), ('PAGE5', '5', 0)");
		RunningServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		SampleDatabase.deleteCustomers(PREFIX);
		RunningServer.stop();
	}

	/** 本测试的记录，按客户编号排序 */
	private static QueryTable customers() {
		QueryTable table = new QueryTable();
		table.tableName = "Customer";
		table.aliasName = "c";
		// "PAGE*" matches only this class's rows; the ordering on AccountNum makes page contents
		// predictable.
		table.findOrCreateWhereItem("AccountNum").setValue(PREFIX + "*");
		QueryOrderByItem orderBy = new QueryOrderByItem();
		orderBy.fieldName = "AccountNum";
		table.queryOrderBy.add(orderBy);
		return table;
	}

	private static FormDataSourceGroupResult fill(QueryTable table, int startIndex, int pageSize, boolean fromFirst,
			boolean isDistinct) {
		return ServiceDispatcher.supplyService(RunningServer.DATA_AREA, "test", () -> {
			QueryHqlObject queryObject = QueryBuilder.createQueryHqlObject(table);
			FormDataSourceGroupResult result = new FormDataSourceGroupResult();
			// The arguments after the query object are passed on unchanged: startIndex, pageSize,
			// fromFirst and isDistinct.
			result.fillResultByExecuteQuery(queryObject, true, startIndex, pageSize, fromFirst, isDistinct);
			return result;
		});
	}

	/** 一页的客户编号及总记录数 */
	private static String page(int startIndex, int pageSize, boolean fromFirst) {
		FormDataSourceGroupResult result = fill(customers(), startIndex, pageSize, fromFirst, false);
		List<String> accounts = new ArrayList<>();
		for (Object record : (List<?>) result.dataResult) {
			accounts.add((String) DravedorRecordHelper.getFieldValue((DravedorRecord) record, "AccountNum"));
		}
		// recordCounts counts only the rows in this page, while maxCounts counts every matching
		// row.
		assertEquals(accounts.size(), result.recordCounts);
		return accounts + "/" + result.maxCounts;
	}

	@Test
	public void paging() {
		assertEquals("[PAGE1, PAGE2]/5", page(0, 2, true));
		assertEquals("[PAGE3, PAGE4]/5", page(2, 2, true));
		// Start 4 with size 2 returns only the last row, and a start past the end returns nothing
		// while the total stays 5.
		assertEquals("[PAGE5]/5", page(4, 2, true));
		assertEquals("[]/5", page(6, 2, true));
		// 从最后一行倒数
		assertEquals("[PAGE4, PAGE5]/5", page(0, 2, false));
		assertEquals("[PAGE2, PAGE3]/5", page(2, 2, false));
		assertEquals("[PAGE1]/5", page(4, 2, false));
		assertEquals("[]/5", page(5, 2, false));
	}

	@Test
	public void countOfGroupedAndDistinctQueries() {
		// 分组查询：总记录数为分组数
		QueryTable grouped = customers();
		grouped.createGroupByItem("CustType");
		// Grouping by CustType gives two groups, so maxCounts is 2 rather than the 5 underlying
		// rows; start 1 with size 1 returns the second group alone.
		FormDataSourceGroupResult groups = fill(grouped, 1, 1, true, false);
		assertEquals(2, groups.maxCounts);
		assertEquals(1, groups.recordCounts);
		// DISTINCT查询：总记录数按DISTINCT计数
		QueryTable distinct = customers();
		distinct.queryOrderBy.clear();
		// The DISTINCT expression selects the single field custType with isDistinct true, so
		// dataResult holds plain values [0, 1] instead of records, and the total is 2 rather than
		// 5.
		distinct.queryFields.add(new QueryField("DISTINCT c.CustType", "custType"));
		FormDataSourceGroupResult types = fill(distinct, 0, 10, true, true);
		assertEquals(Arrays.asList(0, 1), types.dataResult);
		assertEquals(2, types.maxCounts);
	}
}
