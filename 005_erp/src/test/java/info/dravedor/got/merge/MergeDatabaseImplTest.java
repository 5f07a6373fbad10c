/*
 * Runs the merge service's validate, sync, compare, data-check and migrate operations on
 * MergeTable in the sample MariaDB, moving between model versions v1 and v2. Before each test the
 * table is dropped and rebuilt from v1; after each test the Database is closed and the table
 * dropped. One monitor puts progress messages into a sorted set and exceptions into a list, so
 * tests can compare exact message sets whatever order the messages arrive in. The expected
 * messages show that v2 shortens Code from 20 to 10 and Name from 30 to 20, and adds Note.
 */
package info.dravedor.got.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.core.SampleDatabase;
import dravedor.erp.framework.exception.ERPException;

import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.MemoryDatadictionary;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 006的MergeDatabaseImpl在MariaDB上校验、同步、比较和迁移测试表MergeTable（test resources got/MergeTable.v1/v2.xml）
 */
public class MergeDatabaseImplTest {
	/**
	 * This is MergeTable's id in the model, passed to modifyDatabase to choose which tables to
	 * migrate.
	 */
	private static final String TABLE_ID = "30004003";

	private final MergeDatabase merge = MergeDatabaseFactory.getInstance();
	private Database database;
	private MemoryDatadictionary v1;
	private MemoryDatadictionary v2;
	/**
	 * The TreeSet sorts messages and drops duplicates, so assertions compare against set().
	 */
	private final Set<String> worked = Collections.synchronizedSet(new TreeSet<>());
	private final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<>());
	private final ProgressMonitor monitor = new ProgressMonitorAdapter() {
		@Override
		public void onWorked(String tableId, String tableName, String message) {
			worked.add(message);
		}

		@Override
		public void onException(Throwable e) {
			exceptions.add(e);
		}
	};

	private static MemoryDatadictionary dictionary(String version) throws Exception {
		MemoryDatadictionary datadictionary = new MemoryDatadictionary();
		// Loads the model for one version, for example v2 loads /got/MergeTable.v2.xml.
		datadictionary.addTableDocuments(SampleDatabase.resource("/got/MergeTable." + version + ".xml"));
		return datadictionary;
	}

	@Before
	public void createVersion1() throws Exception {
		SampleDatabase.execute("DROP TABLE IF EXISTS MergeTable");
		// 只看本测试的表，忽略库中其他表
		database = SampleDatabase.database(List.of("(?!MergeTable$).*"));
		v1 = dictionary("v1");
		v2 = dictionary("v2");
		// Every test starts from the v1 structure.
		merge.syncDatabaseTable(v1.readerTable("MergeTable"), database);
	}

	@After
	public void dropTable() throws Exception {
		database.close();
		SampleDatabase.execute("DROP TABLE IF EXISTS MergeTable");
	}

	private static void insertRow(String code, String name) throws Exception {
		// Qty is always 1.5, and only Code and Name vary.
		SampleDatabase.execute(String.format("INSERT INTO MergeTable (Code, Name, Qty) VALUES ('%s', '%s', 1.5)", code, name));
	}

	private static Set<String> set(String... messages) {
		return new TreeSet<>(List.of(messages));
	}

	private List<String> columns() {
		return database.readerTable("MergeTable").getTableFields().stream().map(TableField::getFieldName).collect(Collectors.toList());
	}

	/**
	 * The proxy records each Database method name in calls and then delegates to the real
	 * database. It rethrows the underlying exception instead of the reflection wrapper.
	 */
	private Database recording(List<String> calls) {
		return (Database) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Database.class }, (proxy, method, args) -> {
			calls.add(method.getName());
			try {
				return method.invoke(database, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	@Test
	public void validateGotDatabaseListsTheDifferences() {
		// Comparing v2 with the v1 table reports two length differences and the missing Note
		// column, and nothing else.
		merge.validateGotDatabase(v2, database, monitor);

		assertEquals(Collections.emptyList(), exceptions);
		assertEquals(set("【MergeTable】表【Code】字段长度不一致", "【MergeTable】表【Name】字段长度不一致", "数据库【MergeTable】表不存在【Note】字段"), worked);
	}

	@Test
	public void syncDatabaseTableAddsTheMissingColumnAndKeepsTheRows() throws Exception {
		insertRow("A1", "甲");

		// Syncing to v2 adds Note and shortens Code to 10, and the single row survives because
		// "A1" fits.
		merge.syncDatabaseTable(v2.readerTable("MergeTable"), database);

		assertEquals(List.of("RecId", "RecVersion", "Code", "Name", "Qty", "Note"), columns());
		Table table = database.readerTable("MergeTable");
		assertEquals(10, table.getTableFieldByName("Code").getMax_length());
		assertEquals(15, table.getTableFieldByName("Note").getMax_length());
		assertEquals(1, database.getRowCount("MergeTable"));
	}

	@Test
	public void syncDatabaseTableDropsAnIndexTheTableNoLongerHas() throws Exception {
		// An index created outside the model is dropped when syncing to v1, which leaves only
		// CodeIdx.
		SampleDatabase.execute("CREATE INDEX NameIdx ON MergeTable (Name)");

		merge.syncDatabaseTable(v1.readerTable("MergeTable"), database);

		assertEquals(List.of("CodeIdx"),
				database.readerTable("MergeTable").getTableIndexs().stream().map(TableIndex::getIndexName).collect(Collectors.toList()));
	}

	@Test
	public void validateDatabaseDataReportsOnlyTheNarrowedFieldThatOverflows() throws Exception {
		// The 15-character code fits v1's limit of 20 but not v2's limit of 10. The name 甲 fits
		// both limits, so only Code is reported.
		insertRow("A23456789012345", "甲");

		merge.validateDatabaseData(v1, v2, database, monitor);

		assertEquals(Collections.emptyList(), exceptions);
		assertEquals(set("【MergeTable】表【Code】字段长度改小【20-->10】，存在数据溢出"), worked);
	}

	@Test
	public void compareGotDatabaseListsTheModelChanges() {
		// This compares the two models only, without touching the database.
		merge.compareGotDatabase(v1, v2, monitor);

		assertEquals(Collections.emptyList(), exceptions);
		assertEquals(set("【MergeTable】表【Code】字段长度改变【20-->10】", "【MergeTable】表【Name】字段长度改变【30-->20】", "【MergeTable】表新增【Note】字段"), worked);
	}

	@Test
	public void modifyDatabaseMigratesInsideATransaction() throws Exception {
		insertRow("A1", "甲");
		List<String> calls = new ArrayList<>();

		// Migration runs in one transaction: the first recorded call must be beginTransaction and
		// the last must be commitTransaction.
		merge.modifyDatabase(List.of(TABLE_ID), v1, v2, recording(calls), monitor);

		assertEquals(Collections.emptyList(), exceptions);
		assertEquals("beginTransaction", calls.get(0));
		assertEquals("commitTransaction", calls.get(calls.size() - 1));
		// Note is added through createColumn, and the length changes go through changeColumn.
		assertTrue(calls.toString(), calls.contains("createColumn") && calls.contains("changeColumn"));
		assertEquals(set("【MergeTable】表新增【Note】字段", "【MergeTable】表【Code】字段长度调整【20-->10】", "【MergeTable】表【Name】字段长度调整【30-->20】"), worked);
		assertEquals(List.of("RecId", "RecVersion", "Code", "Name", "Qty", "Note"), columns());
		assertEquals(10, database.readerTable("MergeTable").getTableFieldByName("Code").getMax_length());
		assertEquals(1, database.getRowCount("MergeTable"));
	}

	@Test
	public void syncDatabaseTableRefusesToNarrowAColumnWhoseDataIsLonger() throws Exception {
		insertRow("A23456789012345", "甲");

		// Sync checks the stored data before narrowing and throws, so Code keeps its length of 20.
		ERPException e = assertThrows(ERPException.class, () -> merge.syncDatabaseTable(v2.readerTable("MergeTable"), database));

		assertEquals("表【MergeTable】字段【Code】数据库数据长度大于10导致数据溢出，无法同步", e.getMessage());
		assertEquals(20, database.readerTable("MergeTable").getTableFieldByName("Code").getMax_length());
	}

	@Test
	public void modifyDatabaseRollsBackAndReportsWhenAFieldChangesItsType() throws Exception {
		MemoryDatadictionary changedType = new MemoryDatadictionary();
		// This is v2 with Qty changed from Decimal to Long. The replace must match the XML
		// attribute text exactly, or the document stays unchanged and this test no longer covers a
		// type change.
		changedType.addTableDocuments(SampleDatabase.resource("/got/MergeTable.v2.xml").replace("name=\"Qty\" type=\"Decimal\"", "name=\"Qty\" type=\"Long\""));
		List<String> calls = new ArrayList<>();

		// The type change is reported through onException rather than thrown. The transaction ends
		// with rollbackTransaction and no commit.
		merge.modifyDatabase(List.of(TABLE_ID), v1, changedType, recording(calls), monitor);

		assertEquals(1, exceptions.size());
		assertEquals("【MergeTable】表【Qty】字段数据类型不一致【Decimal-->Long】", exceptions.get(0).getMessage());
		assertEquals("beginTransaction", calls.get(0));
		assertEquals("rollbackTransaction", calls.get(calls.size() - 1));
		assertFalse(calls.contains("commitTransaction"));
		// The columns are still v1's, since Note was not added.
		assertEquals(List.of("RecId", "RecVersion", "Code", "Name", "Qty"), columns());
	}
}
