/*
 * Exercises DatabaseService against the database reached through SampleDravedorDir. Setup drops
 * the three test tables, writes two table models into the sys layer and only then starts the
 * designer server, so both entities are loaded. Teardown drops the tables again. One test syncs a
 * model onto a missing table and then onto a drifted one, one cleans extra columns and indexes
 * from a table built by hand, and one checks that removing unmodelled tables is refused without a
 * Dev licence.
 */
package dravedor.designer.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.core.SampleDravedorDir;
import dravedor.designer.core.TestEntities;
import dravedor.designer.got.GOTManager;
import dravedor.designer.services.DatabaseService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 按GOT模型整理MariaDB中的表：同步建表并使之与模型一致，删除多余的列和索引；清理拆分表在非Dev许可下被拒绝
 */
public class DatabaseServiceImplTest {
	private static final String SYNCED = "DsgSynced";
	private static final String CLEANED = "DsgCleaned";
	/**
	 * Created only through SQL with no model, as the table cleanSplithTable would target.
	 */
	private static final String STRAY = "DsgStray";
	private static File dir;
	private static DatabaseService databaseService;

	@BeforeClass
	public static void start() throws Exception {
		// Dropping first clears tables left by an earlier aborted run, so the first sync really
		// creates its table.
		for (String table : new String[] { SYNCED, CLEANED, STRAY }) {
			SampleDravedorDir.dropTable(table);
		}
		dir = SampleDravedorDir.create();
		File tables = new File(SampleDravedorDir.sysLayer(dir), "model/got/datadictionary/tables");
		FileUtils.writeStringToFile(new File(tables, SYNCED + ".xml"), TestEntities.table("30000091", SYNCED, "sys"), "UTF-8");
		FileUtils.writeStringToFile(new File(tables, CLEANED + ".xml"), TestEntities.table("30000092", CLEANED, "sys"), "UTF-8");
		DesignerServer.start(dir);
		databaseService = ObjectContainer.getInstance(DatabaseService.class);
	}

	@AfterClass
	public static void clean() throws Exception {
		for (String table : new String[] { SYNCED, CLEANED, STRAY }) {
			SampleDravedorDir.dropTable(table);
		}
		SampleDravedorDir.deleteQuietly(dir);
	}

	@Test
	public void syncTableCreatesTheTableAndBringsItInLine() throws Exception {
		// The first sync creates the table; columns appear in model field order and CodeIdx is the
		// only index reported.
		databaseService.syncTable(ObjectContainer.getInstance(GOTManager.class).getEntity("30000091"));
		assertEquals(Arrays.asList("RecId", "RecVersion", "Code", "Amount"), SampleDravedorDir.columns(SYNCED));
		assertEquals(Collections.singletonList("CodeIdx"), SampleDravedorDir.indexes(SYNCED));

		// Drifts the table in four ways at once: a missing column, a shorter Code, an extra column
		// and an extra index. The second sync must undo all four and restore Code to the model's
		// StringSize of 20.
		SampleDravedorDir.execute("ALTER TABLE `" + SYNCED + "` DROP COLUMN `Amount`, MODIFY `Code` varchar(10) NOT NULL DEFAULT '',"
				+ " ADD COLUMN `Stray` int, ADD INDEX `StrayIdx` (`RecVersion`)");
		databaseService.syncTable(ObjectContainer.getInstance(GOTManager.class).getEntity("30000091"));
		assertEquals(Arrays.asList("RecId", "RecVersion", "Code", "Amount"), SampleDravedorDir.columns(SYNCED));
		assertEquals(Collections.singletonList("CodeIdx"), SampleDravedorDir.indexes(SYNCED));
		assertEquals("20", SampleDravedorDir.columnLength(SYNCED, "Code"));
	}

	@Test
	public void cleanSplithColumnIndexDropsStrayColumnsAndIndexes() throws Exception {
		// Built by hand to match the model plus Stray, Stray_Item and StrayIdx; the cleanup must
		// keep every modelled column and CodeIdx.
		SampleDravedorDir.execute("CREATE TABLE `" + CLEANED + "` (`RecId` bigint NOT NULL AUTO_INCREMENT, `RecVersion` bigint NOT NULL DEFAULT 0,"
				+ " `Code` varchar(20) NOT NULL DEFAULT '', `Amount` decimal(26,2) NOT NULL DEFAULT 0, `Stray` int, `Stray_Item` int,"
				+ " PRIMARY KEY (`RecId`), UNIQUE KEY `CodeIdx` (`Code`), KEY `StrayIdx` (`Amount`))");
		databaseService.cleanSplithColumnIndex(CLEANED);
		assertEquals(Arrays.asList("RecId", "RecVersion", "Code", "Amount"), SampleDravedorDir.columns(CLEANED));
		assertEquals(Collections.singletonList("CodeIdx"), SampleDravedorDir.indexes(CLEANED));
	}

	@Test
	public void cleanSplithTableIsRefusedWithoutADevLicence() throws Exception {
		// A table with no model; both it and the modelled Customer table must survive the refused
		// call.
		SampleDravedorDir.execute("CREATE TABLE `" + STRAY + "` (`RecId` bigint NOT NULL, PRIMARY KEY (`RecId`))");
		try {
			databaseService.cleanSplithTable();
			fail("非开发许可下清除了多余的表");
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("License非开发类型"));
		}
		assertTrue(SampleDravedorDir.tableExists(STRAY));
		assertTrue(SampleDravedorDir.tableExists("Customer"));
	}
}
