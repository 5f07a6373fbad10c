/*
 * Builds TypesTable from its model in the sample MariaDB, reads the structure back through
 * Database and checks that it matches the model. It also checks the data measures the merge uses:
 * row count, maximum length, maximum scale and uniqueness. Before each test the table is dropped,
 * a Database is opened, and the dimension types and table model are loaded into an in-memory
 * dictionary. After each test the Database is closed and the table is dropped again.
 */
package info.dravedor.got.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.core.SampleDatabase;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.datadictionary.MemoryDatadictionary;
import info.dravedor.got.merge.MergeDatabase;
import info.dravedor.got.merge.MergeDatabaseFactory;
import info.dravedor.got.merge.ProgressMonitorAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * MySQL/MariaDB数据库结构读取：按模型建立的表读回后与模型一致（各数据类型、Component维度项列、索引），
 * 以及合并所用的数据度量
 */
public class MySqlDatabaseImplTest {
	private final MergeDatabase merge = MergeDatabaseFactory.getInstance();
	private Database database;
	private MemoryDatadictionary datadictionary;

	@Before
	public void open() throws Exception {
		SampleDatabase.execute("DROP TABLE IF EXISTS TypesTable");
		// The pattern matches every table name except TypesTable, which keeps the rest of the
		// sample schema out of view.
		database = SampleDatabase.database(List.of("(?!TypesTable$).*"));
		datadictionary = new MemoryDatadictionary();
		// The dimension data types are registered before the table document, whose Dim_ columns
		// come from the dimension component.
		datadictionary.addDataTypeDocuments(SampleDatabase.resource("/got/Dimension.xml"), SampleDatabase.resource("/got/DimensionCode.xml"));
		datadictionary.addTableDocuments(SampleDatabase.resource("/got/TypesTable.xml"));
	}

	@After
	public void close() throws Exception {
		database.close();
		SampleDatabase.execute("DROP TABLE IF EXISTS TypesTable");
	}

	@Test
	public void tableCreatedFromTheModelReadsBackAsTheModel() {
		// This creates the table from the model, and it is then read back by its lower-case name.
		merge.syncDatabaseTable(datadictionary.readerTable("TypesTable"), database);

		Table table = database.readerTable("typestable");
		// Fields come back in model order, with RecId and RecVersion first and the two dimension
		// columns between Picture and Counter.
		assertEquals(List.of("RecId", "RecVersion", "Code", "Amount", "DocDate", "DocTime", "Stamp", "Active", "Kind", "Memo", "Picture",
				"Dim_Dept", "Dim_Project", "Counter"), table.getTableFields().stream().map(TableField::getFieldName).collect(Collectors.toList()));
		// Kind reads back as Enum, and both Dim_ columns read back as String.
		assertEquals(List.of(GOTDataType.Long, GOTDataType.Long, GOTDataType.String, GOTDataType.Decimal, GOTDataType.Date, GOTDataType.Time,
				GOTDataType.DateTime, GOTDataType.Boolean, GOTDataType.Enum, GOTDataType.Clob, GOTDataType.Blob, GOTDataType.String,
				GOTDataType.String, GOTDataType.Long), table.getTableFields().stream().map(TableField::getDataType).collect(Collectors.toList()));
		// RecId is auto-increment, while Counter, though also a Long, is not.
		assertTrue(table.getTableFieldByName("RecId").isAutoIncrement());
		assertFalse(table.getTableFieldByName("Counter").isAutoIncrement());
		assertEquals(12, table.getTableFieldByName("Code").getMax_length());
		assertEquals(16, table.getTableFieldByName("Dim_Project").getMax_length());
		assertEquals(4, table.getTableFieldByName("Amount").getScale());
		assertFalse(table.getTableFieldByName("DocDate").isAllowNull());
		assertTrue(table.getTableFieldByName("DocTime").isAllowNull());
		assertEquals(List.of("RecId"), table.getPrimaryIndex().getIndexFields());
		TableIndex codeDate = table.getTableIndexByName("CodeDateIdx");
		assertTrue(codeDate.isUnique());
		assertEquals(List.of("Code", "DocDate"), codeDate.getIndexFields());
		assertFalse(table.getTableIndexByName("DimIdx").isUnique());
		assertEquals(List.of("Dim_Dept"), table.getTableIndexByName("DimIdx").getIndexFields());

		// 与模型比较没有差异，再次同步不改变结构
		List<String> worked = Collections.synchronizedList(new ArrayList<>());
		// Validating against the freshly built table must report nothing. Exceptions are added to
		// the same list, so any exception also fails the check.
		merge.validateGotDatabase(datadictionary, database, new ProgressMonitorAdapter() {
			@Override
			public void onWorked(String tableId, String tableName, String message) {
				worked.add(message);
			}

			@Override
			public void onException(Throwable e) {
				worked.add(e.toString());
			}
		});
		assertEquals(Collections.emptyList(), worked);
		List<String> calls = new ArrayList<>();
		// The proxy records each Database method name before delegating. Unwrapping
		// InvocationTargetException rethrows the database's own exception.
		Database recording = (Database) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Database.class },
				(proxy, method, args) -> {
					calls.add(method.getName());
					try {
						return method.invoke(database, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
		merge.syncDatabaseTable(datadictionary.readerTable("TypesTable"), recording);
		// The second sync may read, but it must call no create, change, drop or rename method.
		assertEquals(Collections.emptyList(), calls.stream().filter(call -> call.matches("create.*|change.*|drop.*|rename.*")).collect(Collectors.toList()));
	}

	@Test
	public void dataMeasuresCountCharactersSignificantDecimalsAndDuplicates() throws Exception {
		merge.syncDatabaseTable(datadictionary.readerTable("TypesTable"), database);
		// Three rows go in: codes of 4, 2 and 3 characters, amounts with 2, 0 and 1 significant
		// decimals, and HR appearing twice in Dim_Dept.
		SampleDatabase.execute("INSERT INTO TypesTable (Code, Amount, DocDate, Dim_Dept) VALUES ('中文编码', 1.2500, '2024-01-01', 'HR'),"
				+ " ('AB', 3.0000, '2024-01-02', 'HR'), ('ABC', -7.1000, '2024-01-03', 'IT')");

		assertEquals(3, database.getRowCount("TypesTable"));
		// maximumLength counts characters, not bytes, so 中文编码 counts as 4.
		assertEquals(4, database.maximumLength("TypesTable", "Code"));
		// Trailing zeros do not count, so 1.2500 gives scale 2, which is the highest of the three.
		assertEquals(2, database.maximumScale("TypesTable", "Amount"));
		assertTrue(database.isUniqueColumn("TypesTable", new String[] { "Code" }));
		// HR appears twice, so Dim_Dept is not unique, while the three codes are distinct.
		assertFalse(database.isUniqueColumn("TypesTable", new String[] { "Dim_Dept" }));
	}
}
