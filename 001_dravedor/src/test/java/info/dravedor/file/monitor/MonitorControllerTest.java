/*
 * Checks the path from a designer save to the workspace: a SaveEntity command appended through
 * PluginListenerUtils must reach SaveEntityCommandHandlerImpl, which makes the entity's source
 * file visible in the imported layer project. One Eclipse runtime, one imported project and one
 * running monitor are shared by all tests. They are started once in startMonitor and stopped in
 * stopMonitor. The handler's log messages are captured into handled, and the tests wait on that
 * list or on the file to see that a command was dispatched.
 */
package info.dravedor.file.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.designer.utils.PluginListenerUtils;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.EclipseRuntime;
import dravedor.gdt.core.GDTManager;

import info.dravedor.command.impl.SaveEntityCommandHandlerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 设计器保存实体后（PluginListenerUtils）追加到codelistener/PluginListener.xml的SaveEntity命令由MonitorController的监听读取，
 * 经CommandDispatcher到达SaveEntityCommandHandlerImpl，它刷新工作空间中该实体的目录，设计器写下的源文件随之出现在层源码工程中。
 * 在EclipseRuntime中运行：工启根目录为样例，层源码工程LayerProject已导入工作空间
 */
public class MonitorControllerTest {
	/**
	 * Root of the sample Dravedor directory and of the imported layer project; JUnit deletes it
	 * after the class.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Filled by the log appender while the tests read it; copy-on-write iteration never throws
	 * ConcurrentModificationException, so the loop in awaitHandled can read it while messages are
	 * added.
	 */
	private static final List<String> handled = new CopyOnWriteArrayList<String>();

	/**
	 * Layer source project imported into the workspace; file paths in the tests are relative to
	 * it.
	 */
	private static IProject project;

	@BeforeClass
	public static void startMonitor() throws Exception {
		// The runtime must be started and the GDT objects registered before the layer project can
		// be imported.
		EclipseRuntime.start(EclipseRuntime.sampleDravedorDir(folder.getRoot()));
		GDTManager.registerObjects();
		project = EclipseRuntime.importLayerProject(folder.getRoot()).getProject();

		Logger handlerLog = Logger.getLogger(SaveEntityCommandHandlerImpl.class);
		// INFO is set on this logger itself, so the handler's INFO messages reach the appender
		// whatever the root level is.
		handlerLog.setLevel(Level.INFO);
		handlerLog.addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				// Only the rendered message text is kept; the tests match on substrings of it.
				handled.add(event.getRenderedMessage());
			}

			public boolean requiresLayout() {
				return false;
			}

			public void close() {
			}
		});
		// The monitor starts only after the appender is attached, so no handler message can be
		// logged before capture begins.
		assertTrue(MonitorController.startMf());
	}

	@AfterClass
	public static void stopMonitor() throws Exception {
		// Stopping the monitor before the runtime keeps the listener from dispatching into a
		// stopped workspace.
		assertTrue(MonitorController.stopMf());
		EclipseRuntime.stop();
	}

	@Test
	public void savedEntitysSourceAppearsInTheWorkspace() throws Exception {
		// 设计器保存新表Invoice时写下的源文件：工作空间未刷新前看不到它
		File source = new File(ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir("sys"), "tables/Invoice.java");
		// The source is written straight to disk under the sys layer directory, outside Eclipse,
		// so the workspace does not know about it yet.
		FileUtils.writeStringToFile(source, "package dravedor.erp.layers.sys.tables;\n\npublic class Invoice {\n}\n", StandardCharsets.UTF_8);
		IFile file = project.getFile("layer_sys/dravedor/erp/layers/sys/tables/Invoice.java");
		// The file must be absent at this point, so its later presence can only come from the
		// handler's refresh.
		assertFalse(file.exists());

		// Only a command is queued here; nothing in the test refreshes the workspace itself.
		PluginListenerUtils.appendSaveEntityCommand("Table", "Invoice");
		// 监听每2秒检查一次，最多等30秒
		for (long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); !file.exists() && System.nanoTime() < deadline;) {
			// Polls every 100 ms until the file exists or the 30 s deadline on the monotonic
			// nanoTime clock passes.
			Thread.sleep(100);
		}
		// The captured handler log is put into the failure text to show what was dispatched.
		assertTrue("处理器的日志：" + handled, file.exists());
	}

	@Test
	public void dispatchesOnlyNewCommandsAndEachOnce() throws Exception {
		// 监听开始前写入的命令
		File file = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(),
				"designer/tmp/codelistener/PluginListener.xml");
		// Reuses the command file if it exists, otherwise starts a document with a Commands root,
		// so the new command never replaces existing ones.
		Document document = file.isFile() ? FileUtils.readFileToDocument(file) : DocumentHelper.createDocument(DocumentHelper.createElement("Commands"));
		// The Stale command is written straight into the file, not through PluginListenerUtils,
		// with a time of 1; the last assertion expects the handler never to log it.
		document.getRootElement().addElement("Command").addAttribute("type", "SaveEntity").addAttribute("entityType", "Table")
				.addAttribute("entityName", "Stale").addAttribute("time", "1");
		FileIOXML.saveDocument(file.getAbsolutePath(), document);
		// Fresh goes through the normal append path and must be dispatched.
		PluginListenerUtils.appendSaveEntityCommand("Enum", "Fresh");
		awaitHandled("Fresh");

		// Waiting for a second command means the listener has checked again after Fresh was
		// handled, so a repeated dispatch of Fresh would show in the count below.
		PluginListenerUtils.appendSaveEntityCommand("Enum", "Again");
		awaitHandled("Again");
		// Exactly one message for Fresh: a command must not be dispatched again on later checks.
		assertEquals(1, handled.stream().filter(message -> message.contains("实体Fresh")).count());
		assertEquals(0, handled.stream().filter(message -> message.contains("实体Stale")).count());
	}

	/**
	 * @return 处理器对该实体的首条日志，监听每2秒检查一次，最多等30秒
	 */
	private static String awaitHandled(String entityName) throws InterruptedException {
		// Rescans the whole captured log every 100 ms until a match or the 30 s deadline.
		for (long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); System.nanoTime() < deadline; Thread.sleep(100)) {
			for (String message : handled) {
				// The trailing full-width comma ends the name, so waiting for "Fresh" is not
				// satisfied by a longer name that starts with it.
				if (message.contains("实体" + entityName + "，")) {
					return message;
				}
			}
		}
		// fail throws AssertionError, so the return below only satisfies the compiler.
		fail(String.format("处理器未收到实体%s的命令，日志：%s", entityName, handled));
		return null;
	}
}
