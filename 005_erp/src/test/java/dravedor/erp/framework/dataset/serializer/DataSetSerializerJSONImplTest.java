/*
 * Builds a DataSet holding one general table and one partition table. It serializes the DataSet to
 * JSON with DataSetSerializerJSONImpl, then reads back the id, each table's schema and its first
 * data row. The second test checks the errors DataSet raises for duplicate table or column names
 * and for cells that name an unknown column or section.
 */
package dravedor.erp.framework.dataset.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import dravedor.erp.framework.dataset.DataSet;
import dravedor.erp.framework.dataset.GeneralDataRow;
import dravedor.erp.framework.dataset.GeneralDataTable;
import dravedor.erp.framework.dataset.PartitionDataRow;
import dravedor.erp.framework.dataset.PartitionDataSection;
import dravedor.erp.framework.dataset.PartitionDataTable;
import dravedor.erp.framework.exception.ERPException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class DataSetSerializerJSONImplTest {

	@Test
	public void serializesGeneralAndPartitionTablesWithSchemaAndRows() {
		DataSet dataSet = new DataSet();

		GeneralDataTable customers = dataSet.createSimpleDateTable("Customer");
		customers.createStringDataColumn("name", "名称", 20);
		// This decimal column, at index 1, is the one later expected to carry "Right" alignment in
		// the schema.
		customers.createDecimalDataColumn("credit", "额度", 2);
		customers.createDateDataColumn("since", "日期");
		// A LinkedHashMap keeps insertion order, so "Vip" is the enum item at index 1 in the
		// serialized enumItems.
		Map<String, Integer> levels = new LinkedHashMap<>();
		levels.put("Normal", 0);
		levels.put("Vip", 1);
		customers.createEnumDataColumn("level", "级别", levels);
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("name", "张三");
		// Given in exponent form, with scale -3. BigDecimal.equals compares scale, so reading back
		// a value equal to new BigDecimal("1000") shows the output is the plain number 1000.
		row.put("credit", new BigDecimal("1E+3"));
		row.put("level", 1);
		customers.createDataRow(row);

		PartitionDataTable report = dataSet.createSimplePartitionDataTable("Report");
		PartitionDataSection head = report.createDataSection("head");
		head.createLongDataColumn("qty", "数量");
		head.createBooleanDataColumn("closed", "关闭");
		PartitionDataRow reportRow = report.createDataRow();
		// Only qty is set. The unset Boolean "closed" is expected to come out as false.
		reportRow.setCellValue("head", "qty", 7L);

		JSONObject json = JSONObject.parseObject(new DataSetSerializerJSONImpl().serializer(dataSet, null));

		assertEquals(dataSet.getId(), json.getString("id"));
		JSONArray tables = json.getJSONArray("dataTables");
		// Tables appear in the order they were created: the general table first, then the
		// partition table.
		assertEquals(2, tables.size());

		JSONObject general = tables.getJSONObject(0);
		JSONObject schema = general.getJSONObject("schema");
		assertEquals("General", schema.getString("type"));
		JSONArray columns = schema.getJSONArray("columns");
		assertEquals(4, columns.size());
		assertEquals("String", columns.getJSONObject(0).getString("type"));
		assertEquals(20, columns.getJSONObject(0).getIntValue("stringSize"));
		assertEquals("Right", columns.getJSONObject(1).getString("alignment"));
		assertEquals("Vip", columns.getJSONObject(3).getJSONArray("enumItems").getJSONObject(1).getString("name"));
		JSONObject data = general.getJSONArray("data").getJSONObject(0);
		assertEquals("张三", data.getString("name"));
		assertEquals(new BigDecimal("1000"), data.getBigDecimal("credit"));
		// 未赋值的日期列为空日期，序列化为空字符串
		assertEquals("", data.getString("since"));
		assertEquals(1, data.getIntValue("level"));

		JSONObject partition = tables.getJSONObject(1);
		JSONObject section = partition.getJSONObject("schema").getJSONArray("sections").getJSONObject(0);
		assertEquals("Partition", partition.getJSONObject("schema").getString("type"));
		assertEquals("Boolean", section.getJSONArray("columns").getJSONObject(1).getString("type"));
		JSONObject partitionData = partition.getJSONArray("data").getJSONObject(0);
		// Partition row cells are keyed as section, "$", column. So the qty column in section head
		// is read as "head$qty".
		assertEquals(7L, partitionData.getLongValue("head$qty"));
		assertEquals(false, partitionData.getBoolean("head$closed"));
	}

	@Test
	public void refusesDuplicateTablesAndUnknownColumns() {
		DataSet dataSet = new DataSet();
		GeneralDataTable table = dataSet.createSimpleDateTable("T");
		// Table names must be unique across both kinds of table, so a partition table cannot reuse
		// "T".
		assertThrows(ERPException.class, () -> dataSet.createSimplePartitionDataTable("T"));
		table.createLongDataColumn("a", "A");
		// A column name cannot be reused even when the column type differs.
		assertThrows(ERPException.class, () -> table.createStringDataColumn("a", "A", 10));
		GeneralDataRow row = table.createDataRow();
		assertThrows(ERPException.class, () -> row.setCellValue("missing", 1));

		PartitionDataTable partition = dataSet.createSimplePartitionDataTable("P");
		PartitionDataRow partitionRow = partition.createDataRow();
		// The partition table has no section "head", so setting a cell in it fails.
		assertThrows(ERPException.class, () -> partitionRow.setCellValue("head", "qty", 1));
	}
}
