/*
 * Starts the sample server against a database table that lacks a column the sys-layer model
 * declares. It then checks that startup logs the difference and leaves the data area
 * uninitialized. The table is created from the old model first. Only after that is the model in a
 * copied web application extended. The logger is attached before the server starts, so that
 * startup errors are recorded.
 */
package dravedor.erp.framework.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.core.LogCapture;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.RunningServer;
import dravedor.erp.framework.core.SampleDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 表的XML新增了字段而数据库表没有该列时，启动报告差异，数据区保持未初始化
 */
public class DataAreaFieldMissingTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Holds the errors logged by DataAreaManagerImpl during startup. The test reads them after
	 * start has run.
	 */
	private static LogCapture log;

	@BeforeClass
	public static void start() throws Exception {
		SampleDatabase.syncCustomer();
		// 数据库表按旧结构（无Note字段）建立
		String xml = SampleDatabase.resource("/got/ExtraTable.xml").replace("30004001", "30004002").replace("\"ExtraTable\"", "\"MissingTable\"");
		SampleDatabase.syncTable(xml, "MissingTable");
		// 样例Web应用的副本，sys层模型中的MissingTable新增了Note字段
		File containerDir = RunningServer.copyWebApp(folder.getRoot());
		// Replacing the closing TableFields tag with this text puts the Note field after the
		// existing fields and then closes the list again.
		String note = "<TableField id=\"5\" name=\"Note\" type=\"String\" createdLayer=\"sys\" modifiedLayer=\"sys\"><Properties>"
				+ "<Property refentityid=\"\"><Name>Extends</Name><Value/></Property><Property><Name>AllowEdit</Name><Value>Yes</Value></Property>"
				+ "<Property><Name>StringSize</Name><Value>30</Value></Property></Properties></TableField></TableFields>";
		Files.write(new File(containerDir, "WEB-INF/layers/sys/model/got/datadictionary/tables/MissingTable.xml").toPath(),
				xml.replace("</TableFields>", note).getBytes(StandardCharsets.UTF_8));

		// Attaching before RunningServer.start is needed, because the missing-column error is
		// raised during startup.
		log = LogCapture.attach(Logger.getLogger(DataAreaManagerImpl.class));
		RunningServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		RunningServer.stop();
		// Drops the table created here once the server is stopped, so later tests can recreate it.
		SampleDatabase.execute("DROP TABLE IF EXISTS MissingTable");
	}

	@Test
	public void startReportsTheMissingColumnAndLeavesDataAreaUninitialized() {
		assertEquals(DataAreaRunningStatus.Uninitialized, ObjectContainer.getInstance(DataAreaManager.class).getDataArea(RunningServer.DATA_AREA).getRunningStatus());
		// The assertion message prints every captured error, so a failure shows what was logged
		// instead.
		assertTrue(log.errors.toString(), log.errors.stream().anyMatch(message -> message != null && message.contains("数据库表【MissingTable】字段【Note】不存在")));
	}
}
