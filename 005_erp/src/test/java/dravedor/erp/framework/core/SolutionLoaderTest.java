/*
 * Copies the sample web app, creates the sample tables and starts the server on the copy once for
 * the class. The test then adds a solution directory under layers/app, compiles its Application
 * class into binary/classes, and loads the solution. It checks that the solution's enum is
 * registered under names and ids prefixed by the solution name. Finally it unloads the solution
 * and checks that those entries are gone while the sample layer's enum is still there.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;

import java.io.File;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 运行中放到WEB-INF/layers/app下的方案目录由SolutionLoader加载，其GOT实体进入GOTManager，卸载后移除。
 * 在样例Web应用的副本上运行；方案层目录app须在启动时存在，样例Web应用带有该目录
 */
public class SolutionLoaderTest {
	/**
	 * The folder is a class rule, so the copied web app lasts from class setup to class teardown.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File containerDir;

	@BeforeClass
	public static void startTomcat() throws Exception {
		// The copy is made before start, so the server runs on files the test can change.
		containerDir = RunningServer.copyWebApp(folder.getRoot());
		SampleDatabase.createSampleTables();
		RunningServer.start();
	}

	@AfterClass
	public static void stopTomcat() throws Exception {
		RunningServer.stop();
	}

	@Test
	public void loadsAndUnloadsSolutionWhileRunning() throws Exception {
		File solutionDir = new File(containerDir, "WEB-INF/layers/app/testsol");
		FileUtils.copyDirectory(new File(getClass().getResource("/solutions/testsol").toURI()), solutionDir);
		File source = new File(getClass().getResource("/solutions/src/testsol/layers/app/core/Application.java").toURI());
		// The source is compiled against the code location of Solution; a return value of 0 means
		// compilation succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
				new File(solutionDir, "binary/classes").getAbsolutePath(), "-classpath",
				new File(Solution.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath(),
				source.getAbsolutePath()));

		SolutionLoader solutionLoader = ObjectContainer.getInstance(SolutionLoader.class);
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		// loadSolution runs only after the resources and compiled classes are in place.
		solutionLoader.loadSolution("testsol");

		GOT_Enum priority = gotManager.getEntityByName(GOT_Enum.class, "testsol.Priority");
		assertNotNull(priority);
		// The solution's id and name are prefixed with "testsol.", which keeps them apart from the
		// sample layer's id of the same number.
		assertEquals("testsol.10000001", priority.getId());
		assertEquals(1, priority.getEnumItem("2").getValue());
		assertTrue(ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists("testsol"));

		solutionLoader.unloadSolution("testsol");

		assertNull(gotManager.getEntityByName(GOT_Enum.class, "testsol.Priority"));
		assertNull(gotManager.getEnum("testsol.10000001"));
		assertFalse(ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists("testsol"));
		// Unloading removes only the solution's entries, and the sample enum is still found.
		assertNotNull(gotManager.getEnum("10000001"));
	}
}
