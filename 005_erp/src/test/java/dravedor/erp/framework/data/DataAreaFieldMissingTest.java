package dravedor.erp.framework.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.TomcatLauncher;
import dravedor.erp.framework.util.FileUtils;

import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.MemoryDatadictionary;
import info.dravedor.got.merge.MergeDatabaseFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E4：表的XML新增了字段而数据库表没有该列时，启动报告差异，数据区保持未初始化
 */
public class DataAreaFieldMissingTest {
	private static Tomcat tomcat;
	private static File dravedorDir;
	private static final List<String> errors = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		SampleDatabase.syncCustomer();
		// 数据库表按旧结构（无Note字段）建立
		String xml = SampleDatabase.resource("/got/T4Extra.xml").replace("30004001", "30004002").replace("\"T4Extra\"", "\"T4Missing\"");
		MemoryDatadictionary datadictionary = new MemoryDatadictionary();
		datadictionary.addTableDocuments(xml);
		Database database = SampleDatabase.database();
		try {
			MergeDatabaseFactory.getInstance().syncDatabaseTable(datadictionary.readerTable("T4Missing"), database);
		} finally {
			database.close();
		}
		// 样例Web应用的副本，sys层模型中的T4Missing新增了Note字段
		dravedorDir = Files.createTempDirectory("e4-missing").toFile();
		FileUtils.copyDirectory(new File(System.getProperty("g3.dir")), dravedorDir);
		String note = "<TableField id=\"5\" name=\"Note\" type=\"String\" createdLayer=\"sys\" modifiedLayer=\"sys\"><Properties>"
				+ "<Property refentityid=\"\"><Name>Extends</Name><Value/></Property><Property><Name>AllowEdit</Name><Value>Yes</Value></Property>"
				+ "<Property><Name>StringSize</Name><Value>30</Value></Property></Properties></TableField></TableFields>";
		Files.write(new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers/sys/model/got/datadictionary/tables/T4Missing.xml").toPath(),
				xml.replace("</TableFields>", note).getBytes(StandardCharsets.UTF_8));
		System.setProperty("g3.dir", dravedorDir.getAbsolutePath());

		Logger.getLogger(DataAreaManagerImpl.class).addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				if (event.getThrowableInformation() != null) {
					for (Throwable e = event.getThrowableInformation().getThrowable(); e != null; e = e.getCause()) {
						errors.add(e.getMessage());
					}
				}
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		});
		tomcat = TomcatLauncher.start(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (tomcat != null) {
			tomcat.stop();
			tomcat.destroy();
		}
		SampleDatabase.execute("DROP TABLE IF EXISTS T4Missing");
		FileUtils.deleteDirectory(dravedorDir);
	}

	@Test
	public void startReportsTheMissingColumnAndLeavesDataAreaUninitialized() {
		assertEquals(DataAreaRunningStatus.Uninitialized, ObjectContainer.getInstance(DataAreaManager.class).getDataArea("dev").getRunningStatus());
		assertTrue(errors.toString(), errors.stream().anyMatch(message -> message != null && message.contains("数据库表【T4Missing】字段【Note】不存在")));
	}
}
